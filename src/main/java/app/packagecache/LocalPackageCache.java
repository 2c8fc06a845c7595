/*
 * Keeps an in-memory copy of the diagnostic package menu tree and patches it on a dedicated
 * handler thread as package-service messages arrive. requestTree sends an asynchronous tree
 * request. The whole-tree notification is handled by onTreeNotification, which prunes packages the
 * local config marks for deletion, hiding or expiry, rebuilds the dependency index and TPMS
 * configs, swaps in the new root under treeLock and notifies listeners. Single-package upsert and
 * removal messages edit the current tree in place and clear spinLock, which getTree spins on
 * before reading rootNode. culture and refreshedCulture let a tree fetched for an earlier culture
 * be discarded.
 */
package app.packagecache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.MatchPredicate2;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.model.X2.UITemplateID;

import app.context.DraroNexContext;
import diagnostic.parser.DiagnosticPackageParserV1;
import diagnostic.parser.VersionDirFilter;
import diag.log.DiagLog;
import app.archive.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle comes from BaseMachine: onStart must run before messages can be handled, and
 * setCulture, reset and requestTree do nothing unless isRunning reports true.
 */
public final class LocalPackageCache extends BaseMachine {
    public DraroNexContext host;
    public DiagnosticPackageMenuNode rootNode;
    /**
     * Short-string form of the Vehicles node, recomputed under treeLock after every tree change;
     * null when the tree has no Vehicles node.
     */
    public String selectedNodeSummary;
    /**
     * Guards rootNode and selectedNodeSummary together, so a reader never sees a new root paired
     * with an old summary.
     */
    public Object treeLock;
    public HandlerThread worker;
    public PackageCacheHandler handler;
    /**
     * culture is the culture callers want; refreshedCulture is the one last sent to the service,
     * and a mismatch marks any in-flight tree as stale.
     */
    public String culture;
    public String refreshedCulture;
    /**
     * True from the moment a tree request is sent until its notification is handled (or dropped),
     * so requestTree does not send a second request for the same culture.
     */
    public AtomicBoolean refreshing;
    /**
     * Call and hit counters used only by logHitRate.
     */
    public AtomicInteger getTreeCount;
    public AtomicInteger getTreeHitCount;
    public ArrayList listeners;
    public Object listenerLock;
    /**
     * getTree busy-waits while this is true; the handler clears it after upsert and removal
     * messages and after any exception.
     */
    public AtomicBoolean spinLock;
    /**
     * Cleared and rebuilt from the vehicle subtree on every full tree, then extended by
     * single-package upserts.
     */
    public DependencyIndex dependencyIndex;
    /**
     * Matched case-insensitively against application ids; only these packages have their car JSON
     * loaded into tpmsConfigs.
     */
    public static final String[] tpmsPackageIds = {"PS_TPMS", "PS_TPMSEU", "PS_TPMSUS", "PS_TPMSJP", "PS_TPMSKR", "PS_TPMSAU"};
    /**
     * One parsed car JSON per application id; a later load for the same id replaces the earlier
     * one.
     */
    public HashMap<String, JSONObject> tpmsConfigs = new HashMap<>();

    public interface CacheUpdateListener {
        void onLocalPackageCacheUpdated();
    }

    /**
     * All tree mutations run here, one message at a time on the worker looper, so they never
     * overlap with each other.
     */
    public final class PackageCacheHandler extends Handler {
        public static final int NO_MESSAGE = 0;

        public PackageCacheHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Every exception is swallowed so the looper keeps processing, and spinLock is cleared
            // so a waiting getTree cannot spin forever.
            try {
                switch (msg.what) {
                    // Asks the package manager for the single package named by msg.obj, tagging
                    // the request with this cache's name.
                    case 1989: {
                        host.packageManager.requestPackage(msg.obj.toString(), "LocalPackageCache");
                    }
                    break;
                    case 1987: {
                        DiagnosticPackageServiceNotification notif = (DiagnosticPackageServiceNotification) msg.obj;
                        onTreeNotification(notif);
                    }
                    break;
                    // Single-package update: the node is inserted or replaced, but listeners are
                    // not notified for this message.
                    case 1990: {
                        DiagnosticPackageServiceNotification notif = (DiagnosticPackageServiceNotification) msg.obj;
                        upsertPackage(notif.getPackageInfo());
                        spinLock.set(false);
                    }
                    break;
                    // msg.obj is a comma-separated id list; listeners are notified only when
                    // removePackages returns true, which it does for any non-empty token.
                    case 1988: {
                        boolean removed = removePackages(msg.obj.toString());
                        spinLock.set(false);
                        if (removed) {
                            notifyListeners();
                        }
                    }
                    break;
                    case 1991: {
                        notifyListeners();
                    }
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                spinLock.set(false);
            }
        }

        /**
         * Does nothing until a tree with children is loaded. Packages with a JSON link type get
         * their own dependency summary appended and their SchemaV1 dependencies indexed; any other
         * package instead refreshes the summaries of the packages that depend on it.
         */
        public final void upsertPackage(DiagnosticPackageInfo updated) {
            DiagnosticPackageMenuNode vehicleNode;
            DiagnosticPackageMenuNode upsertedNode;
            if (updated == null) {
                return;
            }
            if (rootNode == null || rootNode.getChildren() == null) {
                return;
            }
            upsertedNode = DiagnosticPackageMenuNode.upsertNode(rootNode, updated);
            vehicleNode = findVehiclesNode(rootNode);
            // A missing UI profile counts as not using the TP template, so no car JSON is loaded.
            boolean isTPTemplate = host.getUIProfile() == null ? false : (host.getUIProfile().isTargetUITemplate(UITemplateID.TEMP_TP));
            if (isTPTemplate && ArrayUtil.containsIgnoreCase(tpmsPackageIds, updated.getApplicationId())) {
                loadCarJson(updated);
            }

            if (DiagnosticPackageManager.getLinkType(updated) == DiagnosticPackageManager.LinkType.JSON) {
                DiagnosticPackageManager.appendDependencySummary(upsertedNode, vehicleNode);
                if (updated.getSchema().equals("SchemaV1")) {
                    String[] dependencies = updated.getDependencies();
                    if (dependencies != null && dependencies.length != 0) {
                        for (String dep : dependencies) {
                            dependencyIndex.addDependency(dep, updated.getApplicationId());
                        }
                    }
                }
            } else {
                // Direct dependents are looked up first; only when there are none does the code
                // scan dependencyLinks through IndirectDependentCollector to gather indirect ones
                // into a fresh list.
                List<String> list;
                synchronized (dependencyIndex.dependents) {
                    if (dependencyIndex.dependents.containsKey(updated.getApplicationId())) {
                        list = (List) dependencyIndex.dependents.get(updated.getApplicationId());
                    } else {
                        list = null;
                    }
                }
                if (ArrayUtil.isNullOrEmpty(list)) {
                    synchronized (dependencyIndex.dependencyLinks) {
                        list = new ArrayList<>();
                        dependencyIndex.dependencyLinks.forEach(
                                new IndirectDependentCollector(dependencyIndex, updated.getApplicationId(), list));
                    }
                }

                if (list != null && list.size() > 0) {
                    for (String thePkgId : list) {
                        // Dependents that are not found under the Vehicles node are skipped.
                        DiagnosticPackageInfo thePkg = DiagnosticPackageManager.getPackageFromNode(vehicleNode, thePkgId);
                        if (thePkg != null) {
                            DiagnosticPackageManager.appendDependencySummaryLow(vehicleNode, thePkg);
                        }
                    }
                    list.clear();
                }
            }

            synchronized (treeLock) {
                selectedNodeSummary = null;
                selectedNodeSummary = vehicleNode == null ? null : vehicleNode.toShortString();
            }
        }

        /**
         * Example: token "A,B" becomes ["A","B"]. Each id found in the tree is detached from its
         * parent, the parent is detached from its own parent once it is emptied (one level only),
         * and summaries naming that id are stripped. Ids not in the tree are skipped.
         */
        public final boolean removePackages(String token) {
            if (TextUtils.isEmpty(token)) {
                return false;
            }

            DiagnosticPackageMenuNode vehicleParentNode;
            String[] pkgIds;
            if (token.contains(",")) {
                pkgIds = token.split(",");
            } else {
                pkgIds = new String[1];
                pkgIds[0] = token;
            }
            for (int i = 0; i < pkgIds.length; i++) {
                DiagnosticPackageMenuNode pkgNode = DiagnosticPackageManager.getPackageNodeFromNode(rootNode, pkgIds[i]);
                if (pkgNode == null) {
                    continue;
                }
                vehicleParentNode = pkgNode.getParent();
                if (vehicleParentNode == null) {
                    continue;
                }
                vehicleParentNode.getChildren().remove(pkgNode);
                if (vehicleParentNode.getChildren().size() == 0) {
                    // An emptied parent may itself be the root, which has no parent; the resulting
                    // exception is caught and the loop goes on.
                    try {
                        vehicleParentNode.getParent().getChildren().remove(vehicleParentNode);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                removeDependencySummaries(rootNode, pkgIds[i]);
            }
            vehicleParentNode = findVehiclesNode(rootNode);
            synchronized (treeLock) {
                selectedNodeSummary = null;
                selectedNodeSummary = vehicleParentNode == null ? null : vehicleParentNode.toShortString();
            }
            return true;
        }

        /**
         * Depth-first walk. A node whose summaries pass the MatchPredicate2 test with argument 1
         * has its summary array rewritten to those passing the test with argument 2, and its
         * children are then not visited. Other nodes are descended into.
         */
        public final void removeDependencySummaries(DiagnosticPackageMenuNode node, String pkgId) {
            if (node.getChildren() == null) {
                return;
            }
            for (DiagnosticPackageMenuNode e : node.getChildren()) {
                boolean isHandled = false;
                DiagnosticPackageInfo pi = e.getPackageInfo();
                if (pi == null || pi.getDependencySummaries() == null) {
                    isHandled = false;
                } else {
                    DiagnosticPackageInfo.DependencySummary[] ds = pi.getDependencySummaries();
                    boolean hasDependent = Arrays.stream(ds).anyMatch(new MatchPredicate2(pkgId, 1));
                    if (hasDependent) {
                        Stream<DiagnosticPackageInfo.DependencySummary> stream =
                                Arrays.stream(pi.getDependencySummaries())
                                        .filter(new MatchPredicate2(pkgId, 2));
                        DiagnosticPackageInfo.DependencySummary[] summaries = stream.toArray(DiagnosticPackageInfo.DependencySummary[]::new);
                        // An empty result is stored as null, matching the null check callers make
                        // before reading summaries.
                        pi.setDependencySummaries(summaries.length > 0 ? summaries : null);
                        isHandled = true;
                    }
                }

                if (isHandled) {
                    continue;
                }
                removeDependencySummaries(e, pkgId);
            }
        }

        /**
         * A tree that arrives after the culture changed is dropped; clearing refreshing lets the
         * next getTree send a request for the new culture.
         */
        public final void onTreeNotification(DiagnosticPackageServiceNotification notif) {
            if (!culture.equals(refreshedCulture)) {
                refreshing.set(false);
                return;
            }
            DiagnosticPackageMenuNode packageTreeRoot = notif.getTree();
            DiagnosticPackageMenuNode vehicleParentNode = findVehiclesNode(packageTreeRoot);

            List<String> removePkgIds = null;
            if (vehicleParentNode != null) {
                // The local package config maps package ids to operation strings for this culture;
                // ids whose operation is delete, hide or expire are pruned from the fresh tree.
                Map<String, String> cfg = ClientConfigStorage.getLocalPkgConfig(culture);
                removePkgIds = new ArrayList<String>();
                if (!ArrayUtil.isNullOrEmpty(cfg)) {
                    for (Map.Entry<String, String> e : cfg.entrySet()) {
                        if (ClientConfigStorage.isDeleteOper(e.getValue())
                                || ClientConfigStorage.isHideOper(e.getValue())
                                || ClientConfigStorage.isExpireOper(e.getValue())) {
                            removePkgIds.add(e.getKey());
                        }
                    }
                    DiagLog.verbose("Rebuild vehicle node required pkgIds: %s", JSON.toJSON(removePkgIds));
                } else {
                    // An empty config leaves nothing to prune.
                    removePkgIds = null;
                }

                if (!ArrayUtil.isNullOrEmpty(removePkgIds)) {
                    for (String removePkgId : removePkgIds) {
                        // Pruned ids are searched only within the Vehicles subtree.
                        DiagnosticPackageMenuNode pkgNode = DiagnosticPackageManager.getPackageNodeFromNode(vehicleParentNode, removePkgId);
                        if (pkgNode == null) {
                            continue;
                        }
                        DiagnosticPackageMenuNode myParent = pkgNode.getParent();
                        if (myParent == null) {
                            continue;
                        }
                        myParent.getChildren().remove(pkgNode);
                        if (myParent.getChildren().size() == 0) {
                            try {
                                myParent.getParent().getChildren().remove(myParent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    removePkgIds.clear();
                }
            }

            // Function PDF paths are filled in only on app builds whose version code is below
            // 4003.
            if (vehicleParentNode != null && AppUtils.getVersionCode(host.context) < 4003) {
                resolveFuncPdfPaths(vehicleParentNode);
            }
            DiagnosticPackageManager.appendDependencySummary(vehicleParentNode, vehicleParentNode);
            // The index is rebuilt from scratch, so dependency links from packages that are no
            // longer in the tree do not survive.
            dependencyIndex.clear();
            registerDependencies(vehicleParentNode);
            if (host.getUIProfile() != null && host.getUIProfile().isTargetUITemplate(UITemplateID.TEMP_TP)) {
                // TPMS configs are reloaded from the whole new tree, not just the Vehicles
                // subtree.
                tpmsConfigs.clear();
                loadTpmsPackages(packageTreeRoot);
            }

            // Checked again because setCulture can run on another thread while this handler works;
            // in that case the tree is discarded, and refreshing is still cleared below.
            if (culture.equals(refreshedCulture)) {
                synchronized (treeLock) {
                    rootNode = null;
                    rootNode = packageTreeRoot;
                    selectedNodeSummary = null;
                    selectedNodeSummary = vehicleParentNode == null ? null : vehicleParentNode.toShortString();
                }
                notifyListeners();
            }

            // Asks the VM to collect the previous tree, which is now unreferenced.
            System.gc();

            refreshing.set(false);
        }
    }

    /**
     * Type 0 nodes are descended into, and type 1 nodes are treated as packages. A SchemaV1
     * package with no function PDF path gets the first file found under the first version
     * directory that VersionDirFilter accepts, using the name from pdfFileName; listFiles order is
     * unspecified, so "first" is whichever directory the listing returns first.
     */
    public final void resolveFuncPdfPaths(DiagnosticPackageMenuNode parentNode) {
        DiagnosticPackageMenuNode vehicleNode = parentNode;
        if (vehicleNode == null) {
            return;
        }
        if (vehicleNode.getType() == 0) {
            if (vehicleNode.getChildren() == null || vehicleNode.getChildren().size() == 0) {
                return;
            }
            for (DiagnosticPackageMenuNode theNode : vehicleNode.getChildren()) {
                resolveFuncPdfPaths(theNode);
            }
        } else if (vehicleNode.getType() == 1) {
            if (vehicleNode.getPackageInfo() == null) {
                return;
            }
            if (!vehicleNode.getPackageInfo().getSchema().equals("SchemaV1")) {
                return;
            }
            if (!TextUtils.isEmpty(vehicleNode.getPackageInfo().getFuncPdfPath())) {
                return;
            }

            File installPathFile = new File(vehicleNode.getPackageInfo().getInstallPath());
            // This local shadows the field and holds the package's own selected culture after
            // reverseCulture, not the cache's culture.
            String culture = CommonUtils.reverseCulture(vehicleNode.getPackageInfo().getSelectedCulture());
            File[] vers = installPathFile.listFiles(new VersionDirFilter());
            File verFolder = vers != null && vers.length > 0 ? vers[0] : null;
            File pdfFile = null;
            if (verFolder != null) {
                String pdfFileName = DiagnosticPackageParserV1.pdfFileName(culture, 0);
                if (!TextUtils.isEmpty(pdfFileName)) {
                    File[] files = FileUtils.findFiles(verFolder.getAbsolutePath(), pdfFileName, "");
                    if (files != null && files.length > 0) {
                        if (files[0] != null) {
                            pdfFile = files[0];
                        }
                    }
                }
            }

            if (pdfFile != null) {
                vehicleNode.getPackageInfo().setFuncPdfPath(pdfFile.getAbsolutePath());
            }
        }
    }

    /**
     * Uses the same type 0 and type 1 walk as resolveFuncPdfPaths, indexing every dependency of
     * each SchemaV1 package against that package's application id.
     */
    public final void registerDependencies(DiagnosticPackageMenuNode parentNode) {
        DiagnosticPackageMenuNode vehicleNode = parentNode;
        if (vehicleNode == null) {
            return;
        }
        if (vehicleNode.getType() == 0) {
            if (vehicleNode.getChildren() == null || vehicleNode.getChildren().size() == 0) {
                return;
            }
            for (DiagnosticPackageMenuNode theNode : vehicleNode.getChildren()) {
                registerDependencies(theNode);
            }
        } else if (vehicleNode.getType() == 1) {
            if (vehicleNode.getPackageInfo() == null) {
                return;
            }
            if (!vehicleNode.getPackageInfo().getSchema().equals("SchemaV1")) {
                return;
            }
            String[] dependencies = vehicleNode.getPackageInfo().getDependencies();
            if (dependencies != null && dependencies.length != 0) {
                for (String dep : dependencies) {
                    dependencyIndex.addDependency(dep, vehicleNode.getPackageInfo().getApplicationId());
                }
            }
        }
    }

    @Override
    public final void onStart() {
        // A fresh worker thread and handler are made on each start, and the hit-rate counters
        // restart from zero.
        worker = new HandlerThread("packcache$1");
        worker.start();
        handler = new PackageCacheHandler(worker.getLooper());
        getTreeCount.set(0);
        getTreeHitCount.set(0);
        // A tree request dropped by the previous stop is no longer outstanding.
        refreshing.set(false);
    }

    /**
     * quit discards messages still queued, so pending updates are lost; the cached tree is kept,
     * but the dependency index is emptied.
     */
    @Override
    public final void onStop() {
        if (worker != null) {
            worker.quit();
            worker = null;
        }
        handler = null;
        dependencyIndex.clear();
    }

    public LocalPackageCache(DraroNexContext DraroNexHost) {
        host = DraroNexHost;
        refreshing = new AtomicBoolean(false);
        getTreeCount = new AtomicInteger(0);
        getTreeHitCount = new AtomicInteger(0);
        listeners = new ArrayList<CacheUpdateListener>();
        listenerLock = new Object();
        spinLock = new AtomicBoolean(false);
        // With no user profile, the culture falls back to the default locale's language code.
        culture = host.getUserProfile() == null ? Locale.getDefault().getLanguage() : host.getUserProfile().getCulture();
        // The two cultures start out equal, so whether the first requestTree sends anything
        // depends only on the refreshing flag.
        refreshedCulture = culture;
        dependencyIndex = new DependencyIndex();
        treeLock = new Object();
    }

    /**
     * Adding the same listener more than once has no effect.
     */
    public final void addListener(CacheUpdateListener listener) {
        synchronized (listenerLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Runs on the caller's thread, which is the worker thread for handler paths; an exception from
     * one listener is printed and the others still run.
     */
    public final void notifyListeners() {
        synchronized (listenerLock) {
            for (CacheUpdateListener uis : (ArrayList<CacheUpdateListener>) listeners) {
                try {
                    uis.onLocalPackageCacheUpdated();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Ignores empty or unchanged cultures. Clearing the tree makes the next getTree request a tree
     * in the new culture, and a tree already in flight for the old culture is discarded by the
     * culture check in onTreeNotification.
     */
    public final synchronized void setCulture(String culture) {
        if (!this.isRunning()) {
            return;
        }

        if (!TextUtils.isEmpty(culture)) {
            if (!culture.equals(this.culture)) {
                clearTree();
                this.culture = culture;
            }
        }
    }

    public final synchronized void reset() {
        if (!this.isRunning()) {
            return;
        }

        clearTree();
    }

    /**
     * Returns the cached root, or null after triggering a request; callers learn the tree is ready
     * through onLocalPackageCacheUpdated. A call counts as a hit only when rootNode is already
     * set.
     */
    public final synchronized DiagnosticPackageMenuNode getTree() {
        getTreeCount.incrementAndGet();
        // busy-wait while an update or removal holds the tree
        while (spinLock.get()) {
        }

        synchronized (treeLock) {
            if (rootNode == null) {
                requestTree();
            } else {
                getTreeHitCount.incrementAndGet();
            }
            logHitRate();

            return rootNode;
        }
    }

    public final void clearTree() {
        synchronized (treeLock) {
            this.rootNode = null;
            this.selectedNodeSummary = null;
        }
    }

    /**
     * A request is sent only when the culture changed since the last request or none is
     * outstanding. Example: with "en" pending, a repeat call sends nothing; after
     * setCulture("de"), culture differs from refreshedCulture, so a new request goes out and
     * refreshedCulture becomes "de". If the call fails to send, refreshing is cleared so a later
     * call can retry.
     */
    public final synchronized void requestTree() {
        if (!this.isRunning()) {
            return;
        }

        if (!culture.equals(refreshedCulture) || !refreshing.get()) {
            refreshing.set(true);
            refreshedCulture = culture;
            DiagnosticPackageManager versel;
            boolean reqSent;
            // The service call is serialized with any other code that locks the shared package
            // manager.
            synchronized (host.packageManager) {
                versel = host.packageManager;
                reqSent = versel.serviceClient.call("draronex.dpack.getpackagetree", "", "LocalPackageCache");
            }
            if (!reqSent) {
                refreshing.set(false);
            }
        }
    }

    public final void logHitRate() {
        // Example: 3 calls with 2 hits gives 2 / 3f * 100, about 66.67%. getTree increments the
        // call count first, so the count is never zero on that path.
        DiagLog.infoAlways("LocalPackageCache hit rate: %s", getTreeHitCount.get() / (float) getTreeCount.get() * 100.0F + "%");
    }

    /**
     * Pre-order depth-first search: the node itself is checked, then each child in order along
     * with its whole subtree, and the first node whose text is "Vehicles" wins.
     */
    public final DiagnosticPackageMenuNode findVehiclesNode(DiagnosticPackageMenuNode parent) {
        if (parent == null) {
            return null;
        }
        if (parent.getText().equals("Vehicles")) {
            return parent;
        }
        if (parent.getChildren() == null || parent.getChildren().size() == 0) {
            return null;
        }

        DiagnosticPackageMenuNode vehiclesNode = null;
        for (DiagnosticPackageMenuNode e : parent.getChildren()) {
            if (e.getText().equals("Vehicles")) {
                vehiclesNode = e;
                break;
            }

            vehiclesNode = findVehiclesNode(e);
            if (vehiclesNode != null) {
                break;
            }
        }
        return vehiclesNode;
    }

    /**
     * Returns "[]" when no configs are loaded; otherwise a JSON array of the parsed objects in
     * HashMap iteration order, which is unspecified.
     */
    public final String buildTpmsJson() {
        String json = "[]";
        if (tpmsConfigs.size() > 0) {
            JSONArray tpmsModelArray = new JSONArray();
            Set<Map.Entry<String, JSONObject>> entries = tpmsConfigs.entrySet();
            for (Map.Entry<String, JSONObject> e : entries) {
                tpmsModelArray.put(e.getValue());
            }
            json = tpmsModelArray.toString();
        }
        return json;
    }

    /**
     * Nodes without package info are descended into; package nodes are matched against
     * tpmsPackageIds and their children are not visited.
     */
    public final void loadTpmsPackages(DiagnosticPackageMenuNode parent) {
        if (parent == null) {
            return;
        }
        if (parent.getChildren() == null || parent.getChildren().size() == 0) {
            return;
        }
        for (DiagnosticPackageMenuNode e : parent.getChildren()) {
            if (e.getPackageInfo() == null) {
                loadTpmsPackages(e);
            } else {
                if (ArrayUtil.containsIgnoreCase(tpmsPackageIds, e.getPackageInfo().getApplicationId())) {
                    loadCarJson(e.getPackageInfo());
                }
            }
        }
    }

    public final void loadCarJson(DiagnosticPackageInfo pack) {
        String cref = CommonUtils.reverseCulture(refreshedCulture);
        // Path is installPath/versionName/<lower-cased reversed culture>_car.json; if
        // reverseCulture returned "EN", install "/p" with version "1.0" gives
        // "/p/1.0/en_car.json". refreshedCulture is used here, not the package's own culture.
        String json = pack.getInstallPath() + File.separator + pack.getVersionName() + File.separator + cref.toLowerCase(Locale.ENGLISH) + "_car.json";
        File jsonFile = new File(json);
        if (jsonFile.exists()) {
            String jsonContent = FileUtils.readAllText(jsonFile, CommonUtils.cultureToCharsetName(refreshedCulture));
            // A missing file, empty content or invalid JSON leaves any existing entry for this
            // package unchanged.
            if (TextUtils.isEmpty(jsonContent)) {
                return;
            }

            JSONObject json_run = null;
            try {
                json_run = new JSONObject(jsonContent);
                tpmsConfigs.put(pack.getApplicationId(), json_run);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
