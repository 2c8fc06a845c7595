package datastream;

import java.io.File;
import java.util.function.ToLongFunction;

/**
 * Shared function objects of the package size sums.
 */
public final class FunctionContext {
    /** Size in bytes of a (regular) file, for summing a package's files. */
    public static final ToLongFunction<File> folderSize = File::length;

    private FunctionContext() {
    }
}
