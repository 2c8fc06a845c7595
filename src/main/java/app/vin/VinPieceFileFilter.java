package app.vin;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the piece folders of a VIN database folder, named "<offset>_<text>" (each may hold a
 * piece.xda of its own).
 */
public final class VinPieceFileFilter implements FileFilter {
    private static final Pattern PIECE_NAME = Pattern.compile("\\d+_.+");

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && PIECE_NAME.matcher(file.getName()).matches();
    }
}
