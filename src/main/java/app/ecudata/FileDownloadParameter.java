package app.ecudata;

/**
 * Request to download one ECU data file from cloud storage: bucket, region and object key, the
 * directory to save it in, and whether to show progress. Parsed from the web UI's JSON as well.
 */
public class FileDownloadParameter {
    public String bucket;
    public String region;
    public String key;
    public String url;
    public String targetDir;
    public boolean isPublic;
    public boolean force;
    public boolean showProgress;
}
