/*
 * Serializable holder for one directory entry's name, absolute path, file flag, size and
 * timestamps.
 */
package app.files;

import java.io.Serializable;

public final class FileInfo implements Serializable {

    public String name;
    public Boolean file;
    public Long size;
    public Long modifiedData;
    public Long createdDate;
    public String path;
}
