/*
 * Builds and queries a tree of menu nodes for installed diagnostic packages, rooted at a node
 * whose text is "/". upsertNode walks a package's install path, creating folder nodes keyed by
 * their accumulated path, and turns the last node into an app node carrying the package info and
 * its display text. findNodeFromRoot walks the same tree by node text instead, and
 * findDiagnosticPackage searches it depth first by application id. toSimplifyObjects turns a
 * subtree into nested maps without parent links, which toShortString then serializes.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import json.JsonUtil;

public class DiagnosticPackageMenuNode implements Serializable {
    public final static byte NODE_FOLDER = 0;
    public final static byte NODE_APP = 1;
    private String text;
    private String path;
    private int upgc;
    /**
     * Back-link set by upsertFolderNode; toSimplifyObjects leaves it out, so the map output stays
     * a tree.
     */
    private DiagnosticPackageMenuNode parent;
    private ArrayList<DiagnosticPackageMenuNode> children;
    private byte type;
    private int rts;
    private DiagnosticPackageInfo packageInfo;

    /**
     * An empty path returns root without any check; any other path requires root text "/".
     * Example: "Vehicles/BMW/" becomes "/Vehicles/BMW", and the segments "Vehicles" and "BMW" are
     * matched one level at a time against child text, taking the first equal child.
     */
    public static DiagnosticPackageMenuNode findNodeFromRoot(DiagnosticPackageMenuNode root, String path)
    {
        if (TextUtils.isEmpty(path)) {
            return root;
        }

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (!root.getText().equals("/")) {
            return null;
        }

        if (path.equals("/")) {
            return root;
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length()-1);
        }

        path = path.substring(1);
        String[] nodes = path.split("/");

        DiagnosticPackageMenuNode curMenuNode = root;
        for (int i = 0; i < nodes.length; i++) {
            ArrayList<DiagnosticPackageMenuNode> children = curMenuNode.getChildren();
            if (children == null || children.size() == 0) {
                return null;
            }

            // 未匹配到的层级返回 null
            DiagnosticPackageMenuNode matchedNode = null;
            // Matching is by text, so an app node is found by its package text, not by the folder
            // name in its install path.
            for (DiagnosticPackageMenuNode child : children) {
                if (child.getText().equals(nodes[i])) {
                    matchedNode = child;
                    break;
                }
            }
            if (matchedNode == null) {
                return null;
            }
            curMenuNode = matchedNode;
        }

        return curMenuNode;
    }

    /**
     * Expects path to start with "/", since the first character is dropped unconditionally.
     * Example: "/Vehicles/BMW/v1.0" finds or creates children with paths "/Vehicles",
     * "/Vehicles/BMW" and "/Vehicles/BMW/v1.0" under root and returns the last one.
     */
    public static DiagnosticPackageMenuNode upsertFolderNode(DiagnosticPackageMenuNode root, String path)
    {
        DiagnosticPackageMenuNode curMenuNode = root;
        if (path.endsWith("/")) {
            path = path.substring(0, path.length()-1);
        }

        path = path.substring(1);
        String[] nodes = path.split("/");

        String nodePath = "";
        for (int i = 0; i < nodes.length; i++) {
            nodePath += "/" + nodes[i];

            ArrayList<DiagnosticPackageMenuNode> children = curMenuNode.getChildren();
            DiagnosticPackageMenuNode matchedNode = null;
            if (children != null) {
                for (DiagnosticPackageMenuNode child : children) {
                    // Matching by path rather than text still finds a node after upsertNode has
                    // replaced its text with the package text.
                    if (child.getPath().equals(nodePath)) {
                        matchedNode = child;
                        break;
                    }
                }
            }

            if (matchedNode == null) {
                DiagnosticPackageMenuNode childMenuNode = new DiagnosticPackageMenuNode();
                // New folders get an empty child list, so later walks and toSimplifyObjects see an
                // empty list rather than null.
                childMenuNode.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                childMenuNode.setType(NODE_FOLDER);
                childMenuNode.setText(nodes[i]);
                childMenuNode.setPath(nodePath);
                childMenuNode.setPackageInfo(null);
                childMenuNode.setParent(curMenuNode);

                // Creates the list on a node that has null children before appending to it.
                if (children == null) {
                    curMenuNode.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                }
                curMenuNode.children.add(childMenuNode);

                curMenuNode = childMenuNode;
            }
            else {
                curMenuNode = matchedNode;
            }
        }

        return curMenuNode;
    }

    /**
     * Pre-order depth-first search in which the first match in child-list order wins. A node
     * matches when its application id equals the prefix ignoring case, or does so after "PRG" is
     * appended; for example, id "Scan" matches "scan" and "SCANPRG".
     */
    public static DiagnosticPackageInfo findDiagnosticPackage(DiagnosticPackageMenuNode root, String packagePrefixName)
    {
        if (TextUtils.isEmpty(packagePrefixName) || root == null) {
            return null;
        }

        if (root.packageInfo != null && root.packageInfo.getApplicationId() != null) {
            if (root.packageInfo.getApplicationId().toLowerCase(Locale.ENGLISH).equals(packagePrefixName.toLowerCase(Locale.ENGLISH))
                    || (root.packageInfo.getApplicationId() + "PRG").toLowerCase(Locale.ENGLISH).equals(packagePrefixName.toLowerCase(Locale.ENGLISH))) {
                return root.packageInfo;
            }
        }

        if (root.getChildren() == null || root.getChildren().size() == 0) {
            return null;
        }

        DiagnosticPackageInfo info = null;
        for (DiagnosticPackageMenuNode child : root.getChildren()) {
            info = findDiagnosticPackage(child, packagePrefixName);
            if (info != null) {
                break;
            }
        }
        return info;
    }

    /**
     * Returns the text of each direct child in list order, or an empty array for a null node or
     * one without children.
     */
    public static String[] getFirstLevelSubMenus(DiagnosticPackageMenuNode node) {
        if (node == null  || node.getChildren() == null || node.getChildren().size() == 0) {
            return new String[0];
        }

        int len = node.getChildren().size();
        String[] names = new String[len];
        for (int i = 0; i < len; i++) {
            names[i] = node.getChildren().get(i).getText();
        }

        return names;
    }

    public static DiagnosticPackageMenuNode parseJSON(String json) {
        return JSON.parseObject(json, DiagnosticPackageMenuNode.class);
    }

    /**
     * Puts the package on the node for its install path, replacing the folder text with the
     * package text and marking it NODE_APP; calling again with the same install path updates that
     * same node.
     */
    public static DiagnosticPackageMenuNode upsertNode(DiagnosticPackageMenuNode root, DiagnosticPackageInfo packageInfo) {
        String path = packageInfo.getInstallPath();

        DiagnosticPackageMenuNode node = DiagnosticPackageMenuNode.upsertFolderNode(root, path);
        if (node != null) {
            node.setPackageInfo(packageInfo);
            node.setText(packageInfo.getText());
            node.setType(NODE_APP);
        }

        return node;
    }

    public DiagnosticPackageMenuNode findNodeFromRoot(String path)
    {
        return DiagnosticPackageMenuNode.findNodeFromRoot(this, path);
    }

    public ArrayList<DiagnosticPackageMenuNode> getChildren() {
        return children;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public DiagnosticPackageMenuNode getParent() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    public int getRts() {
        return rts;
    }

    public String getText() {
        return text;
    }

    public String[] getTopMenus() {
        if (this.children == null || this.children.size() == 0) {
            return new String[0];
        }

        int len = this.children.size();
        String[] names = new String[len];
        for (int i = 0; i < len; i++) {
            names[i] = this.children.get(i).getText();
        }

        return names;
    }

    public byte getType() {
        return type;
    }

    public int getUpgc() {
        return upgc;
    }

    /**
     * vehiclePath is resolved by node text from this node, which must be the "/" root; an
     * unmatched path yields an empty array.
     */
    public String[] getVehicleFirstLevelSubMenus(String vehiclePath)
    {
        DiagnosticPackageMenuNode root = findNodeFromRoot(vehiclePath);
        return getFirstLevelSubMenus(root);
    }

    /**
     * Decided by path alone, not text; upsertFolderNode sets paths only on the nodes it creates,
     * never on root.
     */
    public boolean isRootNode()
    {
        return this.path.equals("/");
    }

    public void setChildren(ArrayList<DiagnosticPackageMenuNode> children) {
        this.children = children;
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public void setParent(DiagnosticPackageMenuNode parent) {
        this.parent = parent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRts(int rts) {
        this.rts = rts;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setUpgc(int upgc) {
        this.upgc = upgc;
    }

    public String toJSON() {
        return JSON.toJSONString(this);
    }

    /**
     * Starts the recursion with an empty parent text, so an app node directly under this node gets
     * an empty region.
     */
    public String toShortString() {
        Map<String, Object> references = toSimplifyObjects("");
        return JsonUtil.toJSONString(references);
    }

    /*
     * {
     *   text: "xxx",
     *   path: string // 仅 "Vehicles" 节点
     *   type: number // 0 文件夹， 1 程序
     *   packageInfo: {},
     *   children: [
     *   {
     *
     *   }
     *   ],
     *   region: string // 程序节点所在父文件夹的名称
     *   rts: number,
     *   upgc: number
     * }
     */
    public Map<String, Object> toSimplifyObjects(String parentText)
    {
        // Each child receives this node's text as parentText, which becomes "region" on app nodes.
        HashMap<String, Object> references = new HashMap<>();
        references.put("text", this.text);
        // Only nodes named exactly "Vehicles" expose their path.
        if (!TextUtils.isEmpty(text) && this.text.equals("Vehicles")) {
            references.put("path", this.path);
        }
        references.put("type", this.type);

        if (this.packageInfo == null) {
            references.put("packageInfo", null);
        }
        else {
            references.put("packageInfo", this.packageInfo.toSimplifyObjects());
        }

        if (this.children == null) {
            references.put("children", null);
        }
        else {
            ArrayList<Map<String, Object>> children = new ArrayList<>();
            for (DiagnosticPackageMenuNode node : this.children) {
                children.add(node.toSimplifyObjects(this.text));
            }
            references.put("children", children);
        }

        // 1 is NODE_APP.
        if (this.type == 1) {
            references.put("region", parentText);
        }
        references.put("rts", this.rts);
        references.put("upgc", this.upgc);

        return references;
    }
}
