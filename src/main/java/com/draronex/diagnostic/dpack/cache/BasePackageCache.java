/*
 * Keeps an in-memory map of diagnostic packages keyed by application id, filters it by culture and
 * turns the result into a menu tree. Subclasses supply loading through startLoad and persistence
 * through saveResourcePackage, which add2 and mergeInfo call after an entry is added or changed.
 * add2 and remove take the shared lock object while they update the map. buildMenu calls
 * filterByCulture, which can call startLoad when the map is empty, and then passes the result to
 * addInfosToMenu to build folder and leaf nodes under a new root. setCulture rewrites each entry's
 * localized fields from its matching culture record before it stores the new culture.
 */
package com.draronex.diagnostic.dpack.cache;

import android.text.TextUtils;

import com.peldatix.executor.FileSelectFilter;
import com.draronex.appcore.diagnosis.MatchPredicate2;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ICultureObject;
import com.draronex.diagnostic.framework.StorePackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import app.packageinstall.PackageInstaller;
import app.storage.DiagnosisDirs;
import diag.log.DiagLog;
import app.archive.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BasePackageCache implements ICultureObject {
   /**
    * Culture applied to the cached entries. setCulture changes it only after relocalizing them,
    * and findPackage, remove and the store lookups in filterByCulture read it.
    */
   public String culture;
   /**
    * Keyed by application id. ConcurrentHashMap lets the finders read without the lock, but it
    * rejects null keys and values, so a package with a null application id cannot be stored.
    */
   public ConcurrentHashMap<String, DiagnosticPackageInfo> packages = new ConcurrentHashMap<>();
   /**
    * Monitor for add2 and remove. It is separate from the instance monitor taken by buildMenu and
    * setCulture, so those two methods do not exclude add2 or remove.
    */
   public Object lock = new Object();

   /**
    * For each package, picks the first culture record matching the given culture and adds a leaf
    * under the folder chain named by that record's top menu path. Packages with no matching record
    * are skipped. Example: top menu path "/Engine/ECU" under an empty root creates folders
    * "/Engine" and "/Engine/ECU", then a leaf "/Engine/ECU/<applicationId>".
    */
   public final void addInfosToMenu(DiagnosticPackageMenuNode root, DiagnosticPackageInfo[] infos, String culture) {
      for (DiagnosticPackageInfo info : infos) {
         DiagnosticPackageCultureInfo cultureInfo = null;
         // For-each over a null culture list throws NullPointerException, so every package passed
         // in must carry a list.
         for (DiagnosticPackageCultureInfo candidate : info.getCultureInformationList()) {
            if (CommonUtils.matchCulture(candidate.getCulture(), culture)) {
               cultureInfo = candidate;
               break;
            }
         }

         if (cultureInfo != null) {
            String topMenuPath = cultureInfo.getTopMenuPath();
            DiagnosticPackageMenuNode parent;
            // A bare "/" puts the leaf directly under root.
            if (topMenuPath.equals("/")) {
               parent = root;
            } else {
               // Stripping the leading slash keeps the first split segment from being empty. Empty
               // segments from doubled or trailing slashes are skipped by the check below.
               if (topMenuPath.startsWith("/")) {
                  topMenuPath = topMenuPath.substring(1);
               }

               String[] segments = topMenuPath.split("/");
               // Grows as "/A", then "/A/B", so each folder's path has the same form as the menu
               // path prefix.
               String path = "";
               parent = root;

               // walk down the menu path, creating missing folder nodes
               for(int index = 0; index < segments.length; ++index) {
                  if (!TextUtils.isEmpty(segments[index])) {
                     path = path + "/" + segments[index];
                     DiagnosticPackageMenuNode child = null;
                     if (parent.getChildren() != null && parent.getChildren().size() != 0) {
                        for (DiagnosticPackageMenuNode candidate : parent.getChildren()) {
                           // The lookup ignores case, so "/engine" and "/Engine" share one folder,
                           // which keeps the spelling seen first.
                           if (candidate.getPath().toLowerCase().equals(path.toLowerCase())) {
                              child = candidate;
                              break;
                           }
                        }
                     }

                     if (child == null) {
                        DiagnosticPackageMenuNode folder = new DiagnosticPackageMenuNode();
                        folder.setPath(path);
                        folder.setChildren(new ArrayList<>());
                        // Type 0 marks folders, like the root built in buildMenu; leaves use type
                        // 1.
                        folder.setType((byte)0);
                        folder.setText(segments[index]);
                        folder.setParent(parent);
                        folder.setPackageInfo(null);
                        // Folders always get a list here, so a later add under them works. The
                        // root passed in must also have a non-null children list.
                        parent.getChildren().add(folder);
                        parent = folder;
                     } else {
                        parent = child;
                     }
                  }
               }
            }

            DiagnosticPackageMenuNode leaf = new DiagnosticPackageMenuNode();
            // Uses the record's unstripped path, so a top menu path of "/" gives the leaf path
            // "//<applicationId>".
            leaf.setPath(cultureInfo.getTopMenuPath() + "/" + info.getApplicationId());
            leaf.setChildren(null);
            leaf.setType((byte)1);
            leaf.setText(cultureInfo.getText());
            leaf.setParent(parent);
            // The leaf gets a new info object rather than the cached instance. It combines
            // package-wide fields with the matched record's text, PDF path and culture.
            DiagnosticPackageInfo leafInfo = new DiagnosticPackageInfo();
            leafInfo.setIconPath(info.getIconPath());
            leafInfo.setEntryAssembly(info.getEntryAssembly());
            leafInfo.setApplicationId(info.getApplicationId());
            leafInfo.setFuncPdfPath(cultureInfo.getFuncPdfPath());
            leafInfo.setSelectedCulture(cultureInfo.getCulture());
            leafInfo.setDependencies(info.getDependencies());
            leafInfo.setInstallPath(info.getInstallPath());
            leafInfo.setLaunchedTimes(info.getLaunchedTimes());
            leafInfo.setRunning(info.isRunning());
            leafInfo.setSchema(info.getSchema());
            leafInfo.setText(cultureInfo.getText());
            // The top menu path comes from the package, while the text above comes from the
            // culture record.
            leafInfo.setTopMenuPath(info.getTopMenuPath());
            leafInfo.setVersionCode(info.getVersionCode());
            leafInfo.setVersionName(info.getVersionName());
            leafInfo.setInstallTime(info.getInstallTime());
            leafInfo.setStoreSize(info.getStoreSize());
            leaf.setPackageInfo(leafInfo);
            parent.getChildren().add(leaf);
         }
      }

   }

   /**
    * An empty culture returns every cached package, with no filtering or store refresh. Otherwise
    * a package is kept if it is a resource package. A non-resource package is kept only if it has
    * text, lists cultures, has a store record under the cache's own culture, matches the requested
    * culture, and has an entry assembly or a dependency. Kept entries are updated in place along
    * the way.
    */
   public final DiagnosticPackageInfo[] filterByCulture(String culture) {
      DiagLog.infoAlways("%s filter, culture: %s, size: %d", "PkgCache", culture, this.packages.size());
      DiagnosticPackageInfo[] result;
      if (TextUtils.isEmpty(culture)) {
         result = new DiagnosticPackageInfo[this.packages.size()];
         this.packages.values().toArray(result);
      } else {
         // An empty map leads to a one-second pause and a call to startLoad. The loop below then
         // reads whatever the map holds at that point.
         if (ArrayUtil.isNullOrEmpty(this.packages)) {
            DiagLog.errorAlways("%s filter, database is empty, load...", "PkgCache");
            CommonUtils.sleep(1000L);
            this.startLoad();
         }

         ArrayList<DiagnosticPackageInfo> matched = new ArrayList<>();

         for (DiagnosticPackageInfo info : this.packages.values()) {
            String[] cultures = info.getCultures();
            if (info.isResourcePackage()) {
               matched.add(info);
            } else if (TextUtils.isEmpty(info.getText())) {
               DiagLog.infoAlways("%s filter, text empty: %s", "PkgCache", info.getInstallPath());
            } else if (!ArrayUtil.isNullOrEmpty(cultures)) {
               // The store record is looked up under this.culture, not under the culture argument.
               StorePackageInfo storeInfo = this.readStorePackageInfo(info.getApplicationId(), this.culture);
               if (storeInfo != null) {
                  // The store's version replaces the cached one. Because the comparison ignores
                  // case, a value that differs only in case is left alone.
                  if (info.getVersionName() == null || !info.getVersionName().equalsIgnoreCase(storeInfo.version)) {
                     info.setVersionName(storeInfo.version);
                  }

                  // A store size of zero triggers filling the store details from the store record.
                  if (info.getStoreSize() == 0L) {
                     PackageInstaller.fillStoreInfo(info, storeInfo, this.culture);
                  }

                  // A package without its own entry assembly borrows one from its first
                  // dependency, if that dependency is cached. This changes the cached entry
                  // itself.
                  if (TextUtils.isEmpty(info.getEntryAssembly()) && !ArrayUtil.isNullOrEmpty(info.getDependencies())) {
                     String dependency = info.getDependencies()[0];
                     DiagnosticPackageInfo dependencyInfo = this.packages.get(dependency);
                     if (dependencyInfo != null) {
                        info.setEntryAssembly(dependencyInfo.getEntryAssembly());
                     }
                  }

                  for (String packageCulture : cultures) {
                     // Stops at the first culture that matches, so a package is added at most
                     // once.
                     if (CommonUtils.matchCulture(culture, packageCulture) && (!TextUtils.isEmpty(info.getEntryAssembly()) || !ArrayUtil.isNullOrEmpty(info.getDependencies()))) {
                        matched.add(info);
                        break;
                     }
                  }
               }
            }
         }

         DiagLog.infoAlways("%s filter, result: %s", "PkgCache", matched.size());
         // Returns an empty array, never null, when nothing matches.
         if (matched.size() == 0) {
            result = new DiagnosticPackageInfo[0];
         } else {
            result = new DiagnosticPackageInfo[matched.size()];
            matched.toArray(result);
         }
      }

      return result;
   }

   /**
    * Looks for a file named by the application id in the serial store directory, under the
    * subfolder for CommonUtils.reverseCulture of the culture. Returns null when the file is
    * absent; otherwise returns whatever getLocalPackageInfo produces for that path.
    */
   public final StorePackageInfo readStorePackageInfo(String applicationId, String culture) {
      String serialDir = DiagnosisDirs.getVcisSerialDir(AppContext.getContext());
      File file = new File(serialDir + File.separator + CommonUtils.reverseCulture(culture) + File.separator + applicationId);
      if (!file.exists()) {
         return null;
      }
      return StorePackageInfo.getLocalPackageInfo(file.getPath());
   }

   /**
    * A new id is stored as given and handed to saveResourcePackage. A known id is merged with
    * partial false, so every field of the cached entry is overwritten, nulls included.
    */
   public final void add2(DiagnosticPackageInfo info) {
      synchronized(this.lock) {
         if (this.packages.containsKey(info.getApplicationId())) {
            this.mergeInfo(info, false);
         } else {
            this.packages.put(info.getApplicationId(), info);
            this.saveResourcePackage(info);
         }

      }
   }

   /**
    * Returns the cached entry if it is a resource package, or if any of its cultures passes
    * MatchPredicate2 built from the culture and 5. Returns null otherwise, including when the
    * entry lists no cultures.
    */
   public final DiagnosticPackageInfo findPackageForCulture(String culture, String applicationId) {
      if (this.packages.containsKey(applicationId)) {
         DiagnosticPackageInfo info = this.packages.get(applicationId);
         // The read is not under the lock, so the entry can be removed between containsKey and
         // get; this check covers that case.
         if (info == null) {
            return null;
         } else if (info.isResourcePackage()) {
            return info;
         } else if (ArrayUtil.isNullOrEmpty(info.getCultures())) {
            return null;
         } else if (Arrays.stream(info.getCultures()).filter(new MatchPredicate2(culture, 5)).count() > 0L) {
            return info;
         }
      }

      return null;
   }

   /**
    * Same checks as findPackageForCulture, but MatchPredicate2 is built with 6. The package also
    * needs a store record under the given culture, checked before the map entry is read.
    */
   public final DiagnosticPackageInfo findInstalledPackage(String culture, String applicationId) {
      if (this.packages.containsKey(applicationId)) {
         if (this.readStorePackageInfo(applicationId, culture) == null) {
            return null;
         }

         DiagnosticPackageInfo info = this.packages.get(applicationId);
         if (info == null) {
            return null;
         } else if (info.isResourcePackage()) {
            return info;
         } else if (ArrayUtil.isNullOrEmpty(info.getCultures())) {
            return null;
         } else if (Arrays.stream(info.getCultures()).filter(new MatchPredicate2(culture, 6)).count() > 0L) {
            return info;
         }
      }

      return null;
   }

   /**
    * Uses the cache's current culture.
    */
   public final DiagnosticPackageInfo findPackage(String applicationId) {
      return this.findPackageForCulture(this.culture, applicationId);
   }

   /**
    * Collects one store record from each subdirectory of the store root that holds a file for this
    * culture and id. Order follows listFiles, which the JDK does not specify. Returns an empty
    * array when the listing yields no directories.
    */
   public final StorePackageInfo[] listStorePackages(String culture, String applicationId) {
      String vcisDir = DiagnosisDirs.getVcisDir(AppContext.getContext());
      File[] dirs = new File(vcisDir).listFiles(FileSelectFilter.plainDirectoryFilter);
      if (ArrayUtil.isNullOrEmpty(dirs)) {
         return new StorePackageInfo[0];
      }

      ArrayList<StorePackageInfo> result = new ArrayList<>();
      for (File dir : dirs) {
         String packagePath = dir.getPath() + File.separator + CommonUtils.reverseCulture(culture) + File.separator + applicationId;
         if (FileUtils.fileExists(packagePath)) {
            result.add(StorePackageInfo.getLocalPackageInfo(packagePath));
         }
      }

      return result.toArray(new StorePackageInfo[0]);
   }

   @Override
   public final String getCulture() {
      return this.culture;
   }

   /**
    * Builds a new tree on every call. The instance monitor keeps concurrent builds and setCulture
    * apart, but not add2 or remove, which take the lock field.
    */
   public final synchronized DiagnosticPackageMenuNode buildMenu(String culture) {
      DiagnosticPackageMenuNode root = new DiagnosticPackageMenuNode();
      root.setChildren(new ArrayList<>());
      root.setPackageInfo(null);
      root.setParent(null);
      root.setPath("/");
      root.setText("/");
      root.setType((byte)0);
      this.addInfosToMenu(root, this.filterByCulture(culture), culture);
      return root;
   }

   /**
    * Expected to fill packages. filterByCulture calls it when the map is empty.
    */
   public abstract void startLoad();

   /**
    * Called after add2 stores a new entry and after mergeInfo changes one. Implementations decide
    * which entries to persist.
    */
   public abstract void saveResourcePackage(DiagnosticPackageInfo info);

   /**
    * Returns the cached entry whenever the id is present. It is removed from the map only when its
    * culture list holds exactly one entry equal to the current culture, so packages with several
    * cultures or another culture stay cached. Nothing is passed to saveResourcePackage here.
    */
   public final DiagnosticPackageInfo remove(String applicationId) {
      synchronized(this.lock) {
         if (!this.packages.containsKey(applicationId)) {
            return null;
         }

         DiagnosticPackageInfo info = this.packages.get(applicationId);
         // only drop packages that exist for the current culture alone
         if (info != null && !ArrayUtil.isNullOrEmpty(info.getCultures()) && info.getCultures().length == 1 && TextUtils.equals(info.getCultures()[0], this.culture)) {
            this.packages.remove(applicationId);
         }

         return info;
      }
   }

   /**
    * Copies the fields of {@code info} onto the cached package; with {@code partial} set, null fields are skipped.
    */
   public final void mergeInfo(DiagnosticPackageInfo info, boolean partial) {
      // Null input, an unknown id or a vanished entry all return without change, so a merge never
      // adds a package.
      if (info == null) {
         return;
      }

      String applicationId = info.getApplicationId();
      if (!this.packages.containsKey(applicationId)) {
         return;
      }

      DiagnosticPackageInfo target = this.packages.get(applicationId);
      if (target == null) {
         return;
      }
      boolean changed;
      // changed starts from this text step. With partial false every field is copied, so changed
      // ends true and the entry is always saved.
      if (partial && info.getText() == null) {
         changed = false;
      } else {
         target.setText(info.getText());
         changed = true;
      }

      if (!partial || info.getIconPath() != null) {
         target.setIconPath(info.getIconPath());
         changed = true;
      }

      if (!partial || info.getTopMenuPath() != null) {
         target.setTopMenuPath(info.getTopMenuPath());
         changed = true;
      }

      if (!partial || info.getKeywords() != null) {
         target.setKeywords(info.getKeywords());
         changed = true;
      }

      if (!partial || info.getDescription() != null) {
         target.setDescription(info.getDescription());
         changed = true;
      }

      if (!partial || info.getFuncPdfPath() != null) {
         target.setFuncPdfPath(info.getFuncPdfPath());
         changed = true;
      }

      if (!partial || info.getInstallPath() != null) {
         target.setInstallPath(info.getInstallPath());
         changed = true;
      }

      if (!partial || info.getVersionName() != null) {
         target.setVersionName(info.getVersionName());
         changed = true;
      }

      if (!partial || info.getVersionCode() != null) {
         target.setVersionCode(info.getVersionCode());
         changed = true;
      }

      // Cultures are copied without setting changed, so a partial merge carrying only cultures
      // does not reach saveResourcePackage.
      if (!partial || info.getCultures() != null) {
         target.setCultures(info.getCultures());
      }

      if (!partial || info.getSelectedCulture() != null) {
         target.setSelectedCulture(info.getSelectedCulture());
         changed = true;
      }

      if (!partial || info.getInstallTime() != null) {
         target.setInstallTime(info.getInstallTime());
         changed = true;
      }

      if (!partial || info.getLastLaunchTime() != null) {
         target.setLastLaunchTime(info.getLastLaunchTime());
         changed = true;
      }

      if (!partial || info.getLastUpdateTime() != null) {
         target.setLastUpdateTime(info.getLastUpdateTime());
         changed = true;
      }

      if (!partial || info.isRunning() != null) {
         target.setRunning(info.isRunning());
         changed = true;
      }

      if (!partial || info.isLocked() != null) {
         target.setLocked(info.isLocked());
         changed = true;
      }

      if (!partial || info.isKeepUpdateHistory() != null) {
         target.setKeepUpdateHistory(info.isKeepUpdateHistory());
         changed = true;
      }

      if (!partial || info.getLaunchedTimes() != null) {
         target.setLaunchedTimes(info.getLaunchedTimes());
         changed = true;
      }

      if (!partial || info.getPermissions() != null) {
         target.setPermissions(info.getPermissions());
         changed = true;
      }

      if (!partial || info.getDependencies() != null) {
         target.setDependencies(info.getDependencies());
         changed = true;
      }

      if (!partial || info.getEntryAssembly() != null) {
         target.setEntryAssembly(info.getEntryAssembly());
         changed = true;
      }

      if (!partial || info.getCultureInformationList() != null) {
         target.setCultureInformationList(info.getCultureInformationList());
         changed = true;
      }

      // Persists the cached target object, not the incoming one.
      if (changed) {
         this.saveResourcePackage(target);
      }
   }

   @Override
   public final synchronized void setCulture(String culture) {
      // An empty culture or the current one is ignored, and nothing changes.
      if (!TextUtils.isEmpty(culture) && !culture.equals(this.culture)) {
         for (DiagnosticPackageInfo info : this.packages.values()) {
            // Uses exact string equality, while records are chosen with matchCulture below. An
            // entry whose selected culture matches only under matchCulture is therefore
            // relocalized again.
            if (info.getSelectedCulture() != null && info.getSelectedCulture().equals(culture)) {
               continue;
            }

            DiagnosticPackageCultureInfo cultureInfo = null;
            if (info.getCultureInformationList() != null) {
               for (DiagnosticPackageCultureInfo candidate : info.getCultureInformationList()) {
                  if (CommonUtils.matchCulture(candidate.getCulture(), culture)) {
                     cultureInfo = candidate;
                     break;
                  }
               }

               // Entries with no matching record keep their previous localized values.
               if (cultureInfo != null) {
                  info.setSelectedCulture(cultureInfo.getCulture());
                  info.setText(cultureInfo.getText());
                  info.setIconPath(cultureInfo.getIconPath());
                  info.setTopMenuPath(cultureInfo.getTopMenuPath());
                  info.setKeywords(cultureInfo.getKeywords());
                  info.setDescription(cultureInfo.getDescription());
                  info.setFuncPdfPath(cultureInfo.getFuncPdfPath());
                  info.setVersionName(cultureInfo.getVersionName());
               }
            }
         }

         // Set only after every entry has been processed.
         this.culture = culture;
      }
   }
}
