/*
 * Client for a diagnostic package service, plus static helpers that work on a package menu tree.
 * The constructor stores the context and callbacks, then connects a PackageServiceClient. Requests
 * go out through call() with "draronex.dpack.*" action strings. Replies come back through the
 * IServiceClientNotify methods, which drop everything once released is true and otherwise route by
 * service name to IDiagnosticPackageManagerCallbacks. The static helpers find packages by
 * application id in a tree whose nodes are type 0 (directory) or type 1 (package). For packages
 * that have dependencies, they read link.txt or link.json from the newest "v<number>" version
 * directory to build dependency summaries.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ICultureObject;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.framework.SimplePackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;

import rennemex.PackageServiceClient;
import app.archive.FileUtils;
import app.service.client.ServiceClientBase;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 诊断包管理服务客户端
 * 继承类：ICultureObject,IServiceClientNotify
 */
public final class DiagnosticPackageManager
  implements ICultureObject, IServiceClientNotify
{
  //为true时不再分发服务回调
  public AtomicBoolean released = new AtomicBoolean(false);
  //diagnostic.permission.WRITE_STORAGE
  public static final String PERMISSION_WRITE_STORAGE = "diagnostic.permission.WRITE_STORAGE";
  //diagnostic.permission.ACCESS_NETWORK
  public static final String PERMISSION_ACCESS_NETWORK = "diagnostic.permission.ACCESS_NETWORK";
  
  //服务接口回调
  public IDiagnosticPackageManagerCallbacks callbacks;
  //地区名称
  public String culture;
  //诊断包管理服务客户端接口
  public PackageServiceClient serviceClient;
  
  /**
   * Used only to build the service client, so it must be set before connectClient runs.
   */
  public Context context;
  
  /// <summary>
  /// 初始化一个 <see cref="DiagnosticPackageManager"/> 类的新实例。
  /// </summary>
  /// <param name="context">应用程序上下文。</param>
  /// <param name="callbacks">诊断包管理服务回调接口.</param>
  public DiagnosticPackageManager(Context context, IDiagnosticPackageManagerCallbacks callbacks)
  {
    // The context and callbacks are assigned before connectClient, because the client is built
    // from the context and service events may reach the callbacks.
    this.context = context;
    this.callbacks = callbacks;
    connectClient();
  }
  /**
   * Reuses an existing client but always re-reads its id from application metadata and calls
   * connect again, so a later call reconnects the same client object.
   */
  public final void connectClient()
  {
    if(this.serviceClient==null)
    {
      this.serviceClient=new PackageServiceClient(this.context,this);
    }
    this.serviceClient.setId(
      this.serviceClient
      .getApplicationLongMetadata("diagnostic_package_manager_client_id"));
    this.serviceClient.connect();
  }

  //诊断包的结构版本
  public static final String PACKAGE_SCHEMA_V1 = "SchemaV1";
  /**
   * The tree walk in appendDependencySummary(node, root) compares against the literal "SchemaV1",
   * so only V1 packages ever get dependency summaries.
   */
  public static final String PACKAGE_SCHEMA_V2 = "SchemaV2";
  
  /// <summary>
  /// 添加所有依赖项到菜单树。
  /// </summary>
  /// <param name="root">菜单节点根。</param>
  /// <param name="pack">诊断包信息。</param>
  public static void appendDependencySummary(DiagnosticPackageMenuNode root, DiagnosticPackageInfo pack)
  {
    // getLinkInfo returns only null, TEXT or JSON, so in practice this runs only for packages
    // whose newest version directory holds link.json and no link.txt.
    LinkInfo linkInfo = DiagnosticPackageManager.getLinkInfo(pack);
    if (linkInfo != null && linkInfo.type != LinkType.TEXT) {
      appendDependencySummaryLow(root, pack);
    }
  }
  
  /**
   * Describes the link file found for a package: its absolute path and whether it is the text or
   * the JSON form.
   */
  public static final class LinkInfo {
    public String path;
    public  LinkType type;
  }
  
  /// <summary>
  /// 链接类型。
  /// </summary>
  public static enum LinkType
  {
    /**
     * Returned by getLinkType when no link file applies; getLinkInfo returns null in that case
     * instead.
     */
    NONE,
    TEXT,
    JSON;
    private LinkType(){
      
    }
  }
  
  /**
   * link.txt takes precedence over link.json. For example, with install path /p holding
   * directories V1.2 and V2.0, only /p/V2.0/link.txt is checked, then /p/V2.0/link.json. Returns
   * null for a package without dependencies, without a version directory, or with neither file.
   */
  public static LinkInfo getLinkInfo(DiagnosticPackageInfo pack)
  {
    if (!isLinkPackage(pack)) {
      return null;
    }
    File newestDir = getNewestPackageVersionDir(pack.getInstallPath());
    if (newestDir == null) {
      return null;
    }
    String pathStr = newestDir.getPath();
    LinkType type = LinkType.NONE;
    File infoFile = null;
    File linkFile = new File(pathStr+"/link.txt");
    if ((linkFile.exists()) && (linkFile.isFile())) {
      type = LinkType.TEXT;
      infoFile = linkFile;
    } else {
      linkFile = new File(pathStr+"/link.json");
      if ((linkFile.exists()) && (linkFile.isFile())) {
        type = LinkType.JSON;
        infoFile = linkFile;
      } else {
        return null;
      }
    }
    LinkInfo info = new LinkInfo();
    info.path = infoFile.getAbsolutePath();
    info.type = type;
    
    return info;
  }
  
  /**
   * Resolves the package's dependency ids against the tree, builds one summary per found
   * dependency and filters or relabels them using the JSON link entries. If no dependency is
   * found, it returns early and leaves any existing summaries untouched.
   */
  public static void appendDependencySummaryLow(DiagnosticPackageMenuNode root, DiagnosticPackageInfo pack)
  {
    ArrayList<DiagnosticPackageInfo.DependencySummary> summaryList = new ArrayList<DiagnosticPackageInfo.DependencySummary>();
    DiagnosticPackageInfo[] dependencies = getPackagesFromNode(root, pack.getDependencies());
    if ((dependencies == null) || (dependencies.length == 0)) {
      return;
    }
    JSONArray jsonArray = null;
    LinkInfo linkInfo = getLinkInfo(pack);
    if ((linkInfo != null) && (linkInfo.type == LinkType.JSON)) {
      String checkFilePath = linkInfo.path;
      if ((checkFilePath != null) && (checkFilePath.length() != 0)) {
        checkFilePath=checkFilePath+ File.separator;
      }
      // The charset comes from the package's selected culture, so link.json must be encoded to
      // match it.
      String checkFileString = FileUtils.readAllText(new File(checkFilePath), CommonUtils.cultureToCharsetName(pack.getSelectedCulture()));
      try
      {
        if (!TextUtils.isEmpty(checkFileString))
        {
          // Only a JSON array is used; an object or unparsable text leaves jsonArray null, and
          // then every dependency is appended unfiltered.
          if (checkFileString.trim().startsWith("["))
          {
            jsonArray = new JSONArray(checkFileString);
          }
          else
          {
            // 只支持JSON数组，JSON对象在此失败
            new JSONObject(checkFileString);
            throw new JSONException("JSON array expected");
          }
        }
      }catch (JSONException e) {
        e.printStackTrace();
        jsonArray = null;
      }
    }
    // These lists are shared across all dependencies, so each distinct vehicle or showmenu value
    // is given to at most one dependency: the first whose id matches.
    List<String> vehicles = null;
    List<String> menus = null;
    for (DiagnosticPackageInfo d : dependencies)
    {
      DiagnosticPackageInfo.DependencySummary summary = new DiagnosticPackageInfo.DependencySummary();
      summary.id = d.getApplicationId();
      summary.version = d.getVersionName();
      summary.text = d.getText();
      summary.iconPath = d.getIconPath();
      summary.keywords = d.getKeywords();
      summary.funcPdfPath = d.getFuncPdfPath();
      String pkgInstallPath = d.getInstallPath();
      summary.installTime = d.getInstallTime();
      
      summary.storeSize = d.getStoreSize();
      if (!TextUtils.isEmpty(pkgInstallPath)) {
        // The region is the name of the install directory's parent; for example, /data/pkgs/EU/ABC
        // gives "EU".
        summary.region = new File(pkgInstallPath).getParentFile().getName();
      }
      // A dependency is kept unless a versioned entry with its name sets this to false.
      boolean append = true;
      if (jsonArray != null)
      {
        for (int k = 0; k < jsonArray.length(); k++)
        {
          JSONObject jsobj = null;
          try
          {
            jsobj = jsonArray.getJSONObject(k);
            // An entry with "path" and no "ver" maps a dependency to a vehicle or menu. It matches
            // when the path ends with "/" plus the id; for example, "cars/ABC" matches id "ABC".
            if ((!jsobj.isNull("path")) && (jsobj.isNull("ver")))
            {
              String connectedPath = jsobj.getString("path");
              if (vehicles == null) {
                vehicles = new ArrayList();
              }
              if ((connectedPath.endsWith("/" + summary.id)) && (!jsobj.isNull("vehicle")))
              {
                String connectedVehicle = jsobj.getString("vehicle");
                if (!vehicles.contains(connectedVehicle))
                {
                  summary.vehicle = connectedVehicle;
                  vehicles.add(connectedVehicle);
                  // When the entry has no showmenu key, scanning for this dependency stops once a
                  // new vehicle is assigned. Otherwise the same entry is also checked for showmenu
                  // below.
                  if(!jsobj.has("showmenu"))break;
                }
              }
              if ((connectedPath.endsWith("/" + summary.id)) && (!jsobj.isNull("showmenu")))
              {
                String showmenu = jsobj.getString("showmenu");
                if (menus == null) {
                  menus = new ArrayList();
                }
                if (!menus.contains(showmenu))
                {
                  // A showmenu entry relabels the summary: its text becomes the menu label, its
                  // PDF path is cleared and it takes the parent package's version.
                  summary.text = showmenu;
                  summary.funcPdfPath="";
                  summary.version = pack.getVersionName();
                  summary.menu = (jsobj.isNull("menu") ? "" : jsobj.getString("menu"));
                  menus.add(showmenu);
                  break;
                }
              }
            }
            else if ((!jsobj.isNull("ver")) && (!jsobj.isNull("name")))
            {
              // An entry with "ver" and "name" decides whether this dependency is kept. There is
              // no break, so the last matching entry decides.
              if (d.getApplicationId().equals(jsobj.getString("name")))
              {
                //比较版本号
                String linkVersion = jsobj.getString("ver");
                String currentVersion = d.getVersionName();
                if ((!TextUtils.isEmpty(currentVersion)) &&
                    ((currentVersion.startsWith("V")) || (currentVersion.startsWith("v")))) {
                  // A leading V or v is dropped so that "V2.1" compares as "2.1" against the link
                  // version.
                  currentVersion = currentVersion.substring(1);
                }
                // Kept only if the installed version is longer or sorts after the link version as
                // a string. "10.2" against "9.9" is kept because it is longer; "2.0" against "2.0"
                // is dropped; "1.5" against "1.10" is kept because '5' sorts after '1'.
                if ((currentVersion.length() > linkVersion.length()) || 
                (currentVersion.compareTo(linkVersion) > 0)) {
                  append = true;
                } 
                else {
                  append = false;
                }
              }
            }
          }
          catch (JSONException jsException)
          {
            // A malformed entry is skipped and the scan continues with the next one.
            jsException.printStackTrace();
          }
        }
      }
      if (append) {
        summaryList.add(summary);
      }
    }
    DiagnosticPackageInfo.DependencySummary[] summaries = new DiagnosticPackageInfo.DependencySummary[summaryList.size()];
    summaryList.toArray(summaries);
    
    if (pack.getDependencySummaries() != null) {
      // Existing summaries are cleared first, so a return at the link.txt check below leaves the
      // package with none.
      pack.setDependencySummaries(null);
    }
    // This path uses the directory named by the version name, not the newest v-directory. For
    // example, /p/V2.0/link.txt when the version name is "V2.0"; if that file exists, no summaries
    // are set.
    String checkFile =
                         pack.getInstallPath() + File.separator + pack.getVersionName() + File.separator + "link.txt";
    if (FileUtils.fileExists(checkFile)) {
      return;
    }
    pack.setDependencySummaries(summaries);
  }
  
  /**
   * Picks, among the subdirectories whose name is "v" or "V" followed by something that parses as
   * a float, the one with the largest value. For example, V1.5, V10.0 and V2.0 give V10.0, while
   * "V1.10" counts as 1.1. Returns null when there is no such directory or the path cannot be
   * listed.
   */
  public static File getNewestPackageVersionDir(String pkgInstallPath)
  {
    File pkgInstallDir = new File(pkgInstallPath);
    File[] files = pkgInstallDir.listFiles(new FileFilter(){
      @Override
      public boolean accept(File pathname) {
        boolean rs = pathname.isDirectory() && pathname.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
        if (rs) {
          try {
            Float.parseFloat(pathname.getName().substring(1));
          } catch (Exception e) {
            e.printStackTrace();
            rs = false;
          }
        }
        return rs;
      }
    });
    if ((files == null) || (files.length == 0)) {
      return null;
    }
    if (files.length > 1) {
      // Sorts in descending numeric order so that files[0] is the newest; equal values are ordered
      // as greater and never as 0.
      Arrays.sort(files, new Comparator(){
        @Override
        public int compare(Object lhs, Object rhs) {
          File o1 = (File) lhs;
          File o2 = (File) rhs;
          boolean o1_bigger;
          try {
            o1_bigger = Float.parseFloat(o1.getName().substring(1)) > Float.parseFloat(o2.getName().substring(1));
          } catch (Exception ex) {
            return -1;
          }
          if (o1_bigger) {
            return -1;
          }
          return 1;
        }
      });
    }
    return files[0];
  }
  
  /// <summary>
  /// 将诊断包信息附加到菜单树。
  /// </summary>
  /// <param name="node">要遍历的菜单节点。</param>
  /// <param name="root">包含依赖包的根节点。</param>
  public static void appendDependencySummary(DiagnosticPackageMenuNode node, DiagnosticPackageMenuNode root)
  {
    if ((node == null) || (root == null)) {
      return;
    }
    // 类型 0: 含子节点的目录节点, 1: 诊断包节点
    if (node.getType() == 0)
    {
      if ((node.getChildren() == null) || (node.getChildren().size() == 0)) {
        return;
      }
      for (DiagnosticPackageMenuNode n : node.getChildren()) {
        appendDependencySummary(n, root);
      }
    }
    else
    {
      // Node types other than 0 and 1 are ignored.
      if (node.getType() != 1) {
        return;
      }
      if (node.getPackageInfo() == null) {
        return;
      }
      if (!node.getPackageInfo().getSchema().equals("SchemaV1")) {
        return;
      }
      appendDependencySummary(root, node.getPackageInfo());
    }
  }
  
  /// <summary>
  /// 获取诊断包信息。
  /// </summary>
  /// <param name="node">包含包信息的根节点。</param>
  /// <param name="packageId">包的应用程序id。</param>
  /// <returns>诊断软件包信息。</returns>
  public static DiagnosticPackageInfo getPackageFromNode(DiagnosticPackageMenuNode node, String packageId)
  {
    if (TextUtils.isEmpty(packageId)) {
      return null;
    }
    if (node == null) {
      return null;
    }
    if (node.getType() == 0)
    {
      if ((node.getChildren() == null) || (node.getChildren().size() == 0)) {
        return null;
      }
      for (DiagnosticPackageMenuNode n : node.getChildren())
      {
        DiagnosticPackageInfo pack = getPackageFromNode(n, packageId);
        if (pack != null) {
          return pack;
        }
      }
      return null;
    }
    if (packageId.equals(node.getPackageInfo().getApplicationId())) {
      return node.getPackageInfo();
    }
    
    return null;
  }
  
  /**
   * Same search as getPackageFromNode, but returns the matching node instead of its package info.
   */
  public static DiagnosticPackageMenuNode getPackageNodeFromNode(DiagnosticPackageMenuNode node, String packageId)
  {
    if (TextUtils.isEmpty(packageId)) {
      return null;
    }
    if (node == null) {
      return null;
    }
    if (node.getType() == 0)
    {
      if ((node.getChildren() == null) || (node.getChildren().size() == 0)) {
        return null;
      }
      for (DiagnosticPackageMenuNode n : node.getChildren())
      {
        DiagnosticPackageMenuNode pack = getPackageNodeFromNode(n, packageId);
        if (pack != null) {
          return pack;
        }
      }
      return null;
    }
    if (packageId.equals(node.getPackageInfo().getApplicationId())) {
      return node;
    }
    
    return null;
  }
  
  /**
   * Results follow the order of packageIds. Ids not found are skipped, and a duplicate id yields a
   * duplicate entry. Returns null instead of an empty array when nothing is found.
   */
  public static DiagnosticPackageInfo[] getPackagesFromNode(DiagnosticPackageMenuNode node, String[] packageIds)
  {
    if ((packageIds == null) || (packageIds.length == 0)) {
      return null;
    }
    if (node == null) {
      return null;
    }
    ArrayList<DiagnosticPackageInfo> packs = new ArrayList<DiagnosticPackageInfo>();
    for (String id : packageIds)
    {
      DiagnosticPackageInfo pack = getPackageFromNode(node, id);
      if (pack != null) {
        packs.add(pack);
      }
    }
    if (packs.size() == 0) {
      return null;
    }
    DiagnosticPackageInfo[] rs = new DiagnosticPackageInfo[packs.size()];
    packs.toArray(rs);
    packs.clear();
    return rs;
  }
  
  /**
   * List variant of the lookup above; returns null when nothing matches.
   */
  public static List<DiagnosticPackageInfo> getPackagesFromNode(DiagnosticPackageMenuNode node, List<String> packageIds)
  {
    if ((packageIds == null) || (packageIds.size() == 0)) {
      return null;
    }
    if (node == null) {
      return null;
    }
    ArrayList<DiagnosticPackageInfo> packs = new ArrayList<DiagnosticPackageInfo>();
    for (String id : packageIds)
    {
      DiagnosticPackageInfo pack = getPackageFromNode(node, id);
      if (pack != null) {
        packs.add(pack);
      }
    }
    if (packs.size() == 0) {
      return null;
    }
    return packs;
  }
  
  /**
   * Checks the newest v-directory, as getLinkInfo does, not the version-name directory used at the
   * end of appendDependencySummaryLow.
   */
  public static boolean hasLinkTxtFile(DiagnosticPackageInfo pack)
  {
    if (!isLinkPackage(pack)) {
      return false;
    }
    File newestDir = getNewestPackageVersionDir(pack.getInstallPath());
    if (newestDir == null) {
      return false;
    }
    String pathStr = newestDir.getPath();
    File linkFile = new File(pathStr+"/link.txt");
    return (linkFile.exists()) && (linkFile.isFile());
  }
  
  /**
   * A package counts as a link package when it has a non-empty dependency id array.
   */
  public static boolean isLinkPackage(DiagnosticPackageInfo pack)
  {
    if (pack == null) {
      return false;
    }
    return (pack.getDependencies() != null) && (pack.getDependencies().length != 0);
  }
  
  /**
   * Same checks and the same link.txt-first precedence as getLinkInfo, but it reports NONE instead
   * of returning null.
   */
  public static LinkType getLinkType(DiagnosticPackageInfo pack)
  {
    if (!isLinkPackage(pack)) {
      return LinkType.NONE;
    }
    File newestDir = getNewestPackageVersionDir(pack.getInstallPath());
    if (newestDir == null) {
      return LinkType.NONE;
    }
    String pathStr = newestDir.getPath();
    File linkFile = new File(pathStr+"/link.txt");
    if ((linkFile.exists()) && (linkFile.isFile()))
    {
     
      return LinkType.TEXT;
    }
    linkFile = new File(pathStr+"/link.json");
    if ((linkFile.exists()) && (linkFile.isFile())) {
      return LinkType.JSON;
    }
    return LinkType.NONE;
  }
  
  /**
   * Pre-order depth-first search for the first node whose text is exactly "Vehicles",
   * case-sensitive.
   */
  public static DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode node)
  {
    if (node == null) {
      return null;
    }
    if (node.getText().equals("Vehicles")) {
      return node;
    }
    if ((node.getChildren()==null) || (node.getChildren().size() == 0)) {
      return null;
    }
   
    for (DiagnosticPackageMenuNode child : node.getChildren())
    {
      String title = child.getText();
      if (title.equals("Vehicles")) {
        return child;
      }
      DiagnosticPackageMenuNode valueNode = getVehiclesNode(child);
      if (valueNode != null) {
        return valueNode;
      }
    }
    return null;
  }


  
  /**
   * Returns false without contacting the service when appId is empty. The package info arrives
   * later through onServiceResult as "draronex.dpack.getpackage", which is passed to
   * onPMGetPackageInfo.
   */
  public final synchronized boolean requestPackage(String appId, String culture) {
    PackageServiceClient pkgClient=this.serviceClient;
    boolean flag = false;
    if (!TextUtils.isEmpty(appId)) {
      flag = pkgClient.call("draronex.dpack.getpackage", appId, culture);
    }
    return flag;
  }
  
  /**
   * Both arguments must be non-empty; the lookup goes to the client directly, without going
   * through the service callback.
   */
  public final SimplePackageInfo findPackage(String appId, String culture) {
    if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(culture))) {
      return null;
    }
    return this.serviceClient.filterByCulture(appId,culture);
  }
  
  /// <summary>
  /// 安装诊断数据包。
  /// </summary>
  /// <param name="applicationId">软件的应用程序ID安装。</param>
  /// <param name="culture">此诊断包的文化(准备，本地化和升级，本地除外)。</param>
  /// <param name="updating">安装类型；true: 包升级，false: 包安装。</param>
  /// <param name="userdata">附加信息的用户数据。</param>
  /// <returns>true，如果安装程序的包可以启动，其他都错了。</returns>
  public final boolean installPackage(final String applicationId, final String culture, final boolean updating, Object userdata)
  {
    PackageServiceClient pkgClient=this.serviceClient;
    // The argument is "appId,culture,1|0,payload", where the payload is the Base64 of
    // userdata.toString(). For example, an update of "ABC" in "en" without userdata sends
    // "ABC,en,1,"; an empty culture gives "ABC,,1,".
    String arg = applicationId + "," + (TextUtils.isEmpty(culture) ? "" : culture) + "," + (updating ? "1" : "0");
    String args = "";
    if (userdata != null)
    {
      String jsonContent = userdata.toString();
      if (!TextUtils.isEmpty(jsonContent)) {
        args = arg + "," + CommonUtils.stringToBase64(jsonContent);
      } else {
        args = arg + ",";
      }
    }
    else
    {
      args = arg + ",";
    }
    // The outcome is reported later through onServiceResult under "draronex.dpack.install".
    boolean flag=pkgClient.call("draronex.dpack.install", args, "");
    return flag;
  }
  

  
  @Override
  public final String getCulture() {
    return this.culture;
  }

  @Override
  public final void setCulture(String culture)
  {
    // The culture is stored even when it is empty, but the service is told only about a non-empty
    // culture.
    this.culture = culture;
    PackageServiceClient pkgClient=this.serviceClient;
    if (!TextUtils.isEmpty(culture)) {
      pkgClient.call("draronex.dpack.setculture", culture, "");
    }
  }
  
  @Override
  public final void onServiceConnected(ServiceClientBase<?,?> sender){
    // After release, connection events are dropped before they reach the callbacks.
    if (this.released.get()) {
      return;
    }
    if(this.callbacks!=null)
     this.callbacks.onPMReady();
  }

  @Override
  public final void onServiceDisconnected(ServiceClientBase<?,?> sender){
    if (this.released.get()) {
      return;
    }
    if(this.callbacks!=null)
    this.callbacks.onPMDisconnect();
  }

  @Override
  public final void onServiceResult(ServiceClientBase<?,?> sender, ServiceInvokeNotification notification)
  {
   
    if (this.released.get()) {
      return;
    }
    // The cast requires every notification from this client to be a
    // DiagnosticPackageServiceNotification; any other type throws ClassCastException.
    DiagnosticPackageServiceNotification dpNoti=(DiagnosticPackageServiceNotification)notification;
    if (dpNoti == null) {
      return;
    }
    String action = dpNoti.getServiceName();
    switch (action) {
    case "draronex.dpack.getpackage":
      if(this.callbacks!=null)
      this.callbacks.onPMGetPackageInfo(dpNoti.getPackageInfo(), dpNoti);
      break;
    case "draronex.dpack.loading.finish":
      if(this.callbacks!=null)
      this.callbacks.onPMGetPackageloadComplete();
      break;
    case "draronex.dpack.getpackagetree":
      if(this.callbacks!=null)
      this.callbacks.onPMGetPackageTree(dpNoti.getTree(), dpNoti);
      break;
    // Install and uninstall results share one branch and are told apart by the action inside the
    // event arguments.
    case "draronex.dpack.uninstall":
    case "draronex.dpack.install":
    {
      DiagnosticPackageInstallerEventArguments args = dpNoti.getEventArguments();
      if ((this.callbacks != null) && (args != null))
      {
        String appId = args.getAppId();
        boolean isPartialUpdate = args.isPartialUpdate();
        // Any action other than "Install" is reported as a completed uninstall.
        if (args.getAction().equals("Install")) {
          if (args.getActionStatus().equals("COMPLETED"))
          {
            // Completions whose category is neither INSTALL_LOCAL nor INSTALL_NORMAL are treated
            // as batch installs.
            if ((!args.getActionCategory().equals("INSTALL_LOCAL")) && (!args.getActionCategory().equals("INSTALL_NORMAL")))
            {
              this.callbacks.onPMBatchInstallCompleted(args);
            }
            else
            {
              
              // Success is reported when the error code is 0; an install with any other status is
              // ignored.
              this.callbacks.onPMInstallCompleted(appId, args.getUri(), isPartialUpdate, args.getErrorCode().intValue() == 0, args.getErrorCode(), args.getErrorText());
            }
          }
          else if (args.getActionStatus().equals("PREPARING")) {
            this.callbacks.onPMBatchInstallPreparing(args);
          } else if (args.getActionStatus().equals("PROGRESS")) {
            this.callbacks.onPMBatchInstallProgress(args);
          }
        }
        else {
          this.callbacks.onPMUninstallCompleted(args.getAppId(), args.getErrorCode().intValue() == 0, args.getErrorCode(), args.getErrorText());
        }
      }
      break;
    }
    default:
      // Unrecognised service names are ignored.
      return;
    }
}



}
