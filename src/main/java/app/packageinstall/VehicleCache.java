/*
 * Indexes vehicle folders by their parent folder's name. clear empties the map and deletes the
 * cache packs folder. Then, if its Vehicles subfolder exists, it walks each directory there with
 * findVehicles, which recurses until it meets a child named V followed by a number and records it.
 */
package app.packageinstall;

import com.peldatix.executor.FileSelectFilter;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.BigDecimalUtils;

import app.archive.FileUtils;
import app.storage.DiagnosisDirs;

import java.io.File;
import java.util.HashMap;

public final class VehicleCache{

    public HashMap<String, VehicleEntry> entries = new HashMap<String, VehicleEntry>();
    public final void clear() {
        this.entries.clear();

        String cacheFolder = DiagnosisDirs.getCachePacksDir(AppContext.getContext());
        FileUtils.deleteDirectory(cacheFolder);  /**先删除这个文件夹*/
        String folder = cacheFolder + java.io.File.separator + "Vehicles";
        File file = new File(folder);
        if (!file.exists()) {
            return;
        }
        File[] regionFolderList = file.listFiles(FileSelectFilter.directoryFilter);
        for (File vehicleFolder : regionFolderList) {
            this.findVehicles(vehicleFolder);
        }
    }

    public final void findVehicles(File folder)

    {
        if (!folder.isDirectory()) {
            return;
        }

        File[] subdirs = folder.listFiles(FileSelectFilter.folderFilter);
        if (!ArrayUtil.isNullOrEmpty(subdirs))
        {
            for (File c : subdirs) {
                String name = c.getName();
                // Only the text after the V is tested; for V104 that is 104.
                if (name.startsWith("V") && BigDecimalUtils.isNumber(name.substring(1))) /**该路径是以V开头的，并且V后面全是数字*/ {
                    String regionFolder = c.getParentFile().getName();
                    // Keyed by the parent folder's name, so a later match under a folder with the
                    // same name replaces the earlier entry.
                    entries.put(regionFolder, new VehicleEntry(regionFolder, name, c.getAbsolutePath()));
                    // Siblings after a match are skipped, and the matched folder itself is not
                    // searched.
                    break;
                }
                findVehicles(c);
            }
        }
    }
}
