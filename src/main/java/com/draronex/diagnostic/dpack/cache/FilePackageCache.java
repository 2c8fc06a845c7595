/*
 * Fills the package map by walking a directory tree for versioned package folders and parsing
 * them. Resource packages are kept as one JSON map in a FileCache under KEY_RESOURCE_PACKAGE.
 * startLoad hands a LoadTask to AsyncExecutor. loadCache reads the stored resource map, scans
 * rootPath, fills entry assemblies from dependencies for scanned packages that lack one, and then
 * adds stored resource packages whose id no scanned package took; it rewrites the store if any
 * were dropped. The loaded flag and the optional listener mark the start and end of a load.
 */
package com.draronex.diagnostic.dpack.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson2.reader.o_2;
import com.peldatix.executor.FileSelectFilter;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.AsyncExecutor;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.FileCache;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import diag.log.DiagConfig;
import diag.log.DiagLog;
import diagnostic.parser.DiagnosticPackageParserV1;
import app.archive.FileUtils;
import netutils.LoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class FilePackageCache extends BasePackageCache {
   /**
    * Scan root, and also the folder where unzip markers are looked up.
    */
   public String rootPath;
   /**
    * Null until the store holds JSON or a first resource package is saved.
    */
   public HashMap<String, DiagnosticPackageInfo> resourcePackages = null;
   public FileCache store = null;
   /**
    * False while loadCache runs, true once it finishes.
    */
   public AtomicBoolean loaded = new AtomicBoolean(false);
   /**
    * Passed to every package parser.
    */
   public String deviceModel = DeviceInfo.getModel(AppContext.getContext());
   public static final String vehiclesDir;
   /**
    * Optional. It is called from inside loadCache, on whichever thread runs it.
    */
   public LoadListener listener;

   public static void loadCache(FilePackageCache cache) {
      DiagLog.verbose("%s loading file start...", "FPCacheEx");
      cache.loaded.set(false);
      if (cache.listener != null) {
         cache.listener.onLoadStart();
      }

      // The stored map replaces resourcePackages only when the stored JSON is non-empty; otherwise
      // the previous value stays.
      String json = cache.store.getAsString("KEY_RESOURCE_PACKAGE");
      if (!TextUtils.isEmpty(json)) {
         cache.resourcePackages = (HashMap<String, DiagnosticPackageInfo>)JSON.parseObject(json, new TypeReference<HashMap<String, DiagnosticPackageInfo>>() {
         });
      }

      String scanRoot = cache.rootPath;
      ArrayList<DiagnosticPackageInfo> found = new ArrayList<>();
      DiagLog.verbose("Package cache loading start...\ud83d\ude80\ud83d\ude80\ud83d\ude80");
      cache.scanPackageDirs(scanRoot, found);
      if (found.size() > 0) {
         // Dependencies are looked up in packages, which at this point holds the scanned entries
         // that already had an entry assembly plus anything cached before. Culture support is
         // tested by exact containment of the cache culture, not by matchCulture.
         for (DiagnosticPackageInfo info : found) {
            // take the entry assembly from the first dependency that supports the current culture
            if (info.getDependencies() != null && info.getDependencies().length > 0) {
               for (String dependency : info.getDependencies()) {
                  if (cache.packages.containsKey(dependency)) {
                     String[] cultures = cache.packages.get(dependency).getCultures();
                     if (!ArrayUtil.isNullOrEmpty(cultures) && ArrayUtil.contains(cultures, cache.culture)) {
                        info.setEntryAssembly(cache.packages.get(dependency).getEntryAssembly());
                        break;
                     }
                  }
               }
            }

            // Replaces any entry already cached under the same id.
            cache.packages.put(info.getApplicationId(), info);
         }
      }

      if (cache.resourcePackages != null && cache.resourcePackages.size() > 0) {
         Iterator<Map.Entry<String, DiagnosticPackageInfo>> iterator = cache.resourcePackages.entrySet().iterator();
         boolean removed = false;

         while(iterator.hasNext()) {
            Map.Entry<String, DiagnosticPackageInfo> entry = iterator.next();
            // Only ids still free are filled from the stored resource map.
            if (!cache.packages.containsKey(entry.getKey())) {
               cache.packages.put(entry.getKey(), entry.getValue());
            } else {
               // an installed package takes the place of the stored resource package
               iterator.remove();
               Log.e("FPCacheEx", ">>>>>>>>>>>>>>>>>>remove resource package:" + entry.getKey());
               removed = true;
            }
         }

         // The store is rewritten only if at least one stored resource package was dropped.
         if (removed) {
            String updated = JSON.toJSONString(cache.resourcePackages);
            cache.store.putAsString("KEY_RESOURCE_PACKAGE", updated);
         }
      }

      found.clear();
      DiagLog.verbose("Package cache loading end...\ud83d\ude80\ud83d\ude80\ud83d\ude80");
      cache.loaded.set(true);
      DiagLog.verbose("%s loading file end...%d", "FPCacheEx", cache.packages.size());
      if (cache.listener != null) {
         cache.listener.onLoadComplete();
      }

   }

   /**
    * Recursive walk. An entry under a "/Vehicles/" path whose name matches V<digits>.<digits>,
    * ignoring case (for example ".../Vehicles/ABC/V1.20"), is treated as a version folder of the
    * package in its parent directory. Every other entry the filter returns is scanned recursively.
    * Once a package at one level is parsed, the method returns and the remaining entries at that
    * level are not visited.
    */
   public final void scanPackageDirs(String dir, ArrayList<DiagnosticPackageInfo> found) {
      File[] files = new File(dir).listFiles(FileSelectFilter.dpackCacheFilter);
      if (files == null) {
         return;
      }

      int length = files.length;
      // Sorting happens only when the first name looks like a version folder. The sorted order
      // decides which version folder the candidate loop below picks first.
      if (length > 1) {
         String firstName = files[0].getName();
         if (Pattern.compile("(?i)V(\\d+\\.\\d+)").matcher(firstName).find()) {
            Arrays.sort(files, DiagnosticPackageInfo::compareVersionFolders);
         }
      }

      String currentCulture = this.culture;

      for(int index = 0; index < length; ++index) {
         File file = files[index];
         String name = file.getName();
         String path = file.getPath();
         if (Pattern.compile("/Vehicles/").matcher(path).find() && Pattern.compile("(?i)V(\\d+\\.\\d+)").matcher(name).find()) {
            String parent = file.getParent();
            String versionDirName = file.getName();
            // Picks the first folder at this level that holds "<reversed culture>_DATA.MDB". If
            // none does, the current folder's name is used.
            if (length > 1) {
               // prefer the version directory that holds data for the current culture
               for (File candidate : files) {
                  if (FileUtils.fileExists(candidate.getPath() + File.separator + CommonUtils.reverseCulture(currentCulture) + "_DATA.MDB")) {
                     versionDirName = candidate.getName();
                     break;
                  }
               }
            }

            // a partial marker points to an unfinished download that is discarded
            String partialMarker = parent + File.separator + "Draronex.partial";
            if (FileUtils.fileExists(partialMarker)) {
               String partialTarget = FileUtils.readAllText(partialMarker);
               if (FileUtils.fileExists(partialTarget)) {
                  FileUtils.deleteDirectory(partialTarget);
                  FileUtils.deleteFile(partialMarker);
                  continue;
               }
            }

            // an unzip marker points to an unfinished extraction that is discarded
            String packageDirName = file.getParentFile().getName();
            // The marker sits in rootPath, not in the parent directory, and is named after the
            // package directory.
            String unzipMarker = this.rootPath + File.separator + packageDirName + "_UNZIP.temp";
            boolean parse;
            if (new File(unzipMarker).exists()) {
               String markerText = FileUtils.readAllText(unzipMarker);
               // An empty marker removes the whole package directory. The marker is deleted only
               // if that directory deletion succeeded.
               if (TextUtils.isEmpty(markerText)) {
                  if (FileUtils.deleteDirectory(file.getParentFile().getPath())) {
                     FileUtils.deleteFile(unzipMarker);
                  }
                  parse = false;
               } else {
                  // A two-part "key=value" text names a subfolder of the package directory. For
                  // example, "x=V1.20" targets "<package>/V1.20", which is deleted if it exists,
                  // and the entry is skipped. Any other shape, or a missing target, lets parsing
                  // go ahead.
                  String[] parts = markerText.split("=");
                  if (ArrayUtil.isNullOrEmpty(parts)) {
                     parse = true;
                  } else if (parts.length != 2) {
                     parse = true;
                  } else {
                     String unzipTarget = file.getParent() + File.separator + parts[1];
                     if (!new File(unzipTarget).exists()) {
                        parse = true;
                     } else {
                        if (FileUtils.deleteDirectory(unzipTarget)) {
                           FileUtils.deleteFile(unzipMarker);
                        }
                        parse = false;
                     }
                  }
               }
            } else {
               parse = true;
            }

            if (parse) {
               DiagnosticPackageInfo info = new DiagnosticPackageParserV1(parent, this.deviceModel, currentCulture, versionDirName, 0).parsePackage();
               if (info != null) {
                  if (DiagLog.showLog()) {
                     DiagLog.verbose("%s|%s|%s|%s", info.getApplicationId(), info.getText(), info.getInstallPath(), info.getVersionName());
                  }

                  // A package whose text looks garbled is noted as "id=installPath" in
                  // errorPack.txt under the diagnosis directory, but it is still loaded.
                  if (CommonUtils.isGarbled(info.getText(), "UTF-8")) {
                     FileUtils.writeFile(DiagConfig.getInstance().getDiagnosisDir() + File.separator + "errorPack.txt", info.getApplicationId() + "=" + info.getInstallPath() + "\n", false, "");
                  }

                  // A package with its own entry assembly goes straight into the map. Others go to
                  // found so loadCache can fill the assembly from a dependency.
                  if (!TextUtils.isEmpty(info.getEntryAssembly())) {
                     this.packages.put(info.getApplicationId(), info);
                     return;
                  }

                  found.add(info);
                  return;
               }
            }
         } else {
            this.scanPackageDirs(file.getAbsolutePath(), found);
         }
      }
   }

   /**
    * Only stores settings and opens the FileCache. Nothing is loaded until startLoad or loadCache
    * runs.
    */
   public FilePackageCache(String culture, String rootPath) {
      Pattern.compile("[0-9]*\\.?[0-9]+");
      Context context = AppContext.getContext();
      this.rootPath = rootPath;
      AppUtils.getPackageName(context);
      this.store = FileCache.get(AppContext.getContext());
      this.culture = culture;
      this.loaded.set(false);
   }

   @Override
   public final void startLoad() {
      // Returns at once; the load runs on AsyncExecutor with an exception handler attached.
      AsyncExecutor.runAsync(new LoadTask(this, 25)).exceptionally(new o_2(this, 2));
   }

   @Override
   public final void saveResourcePackage(DiagnosticPackageInfo info) {
      // Non-resource packages are ignored. Each save reserializes the whole resource map into the
      // store.
      if (info != null && info.isResourcePackage()) {
         if (this.resourcePackages == null) {
            this.resourcePackages = new HashMap<String, DiagnosticPackageInfo>();
         }

         this.resourcePackages.put(info.getApplicationId(), info);
         String json = JSON.toJSONString(this.resourcePackages);
         this.store.putAsString("KEY_RESOURCE_PACKAGE", json);
      }

   }

   static {
      vehiclesDir = File.separator + "Vehicles";
   }
}
