/*
 * Holds a vehicle folder's name and its parent folder's name, as filled in by VehicleCache.
 */
package app.packageinstall;

public final class VehicleEntry {

    public VehicleEntry(String folderName, String fileName, String localPath) {
        this.folderName = folderName;
        this.fileName = fileName;
    }
    public String folderName;
    public String fileName;
}
