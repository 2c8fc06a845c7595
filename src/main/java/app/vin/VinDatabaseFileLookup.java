package app.vin;

import java.io.File;

/**
 * Looks up folders and files of the installed VIN database (dbContext.rootDir).
 */
public final class VinDatabaseFileLookup {
    public VehicleDbHandlerContext dbContext;

    public VinDatabaseFileLookup(VehicleDbHandlerContext dbContext) {
        this.dbContext = dbContext;
    }

    public boolean exists(String path) {
        return new File(path).exists();
    }
}
