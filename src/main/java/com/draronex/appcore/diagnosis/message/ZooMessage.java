package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * zooType is the zoo frame's flag, subType the kind of reply; the state parts are filled by the
 * processor that needs them.
 */
public class ZooMessage implements Serializable {
    public int zooType;
    public int subType;
    // set with the first transfer state: 1 download, 2 upload
    public int msgType;
    public UpDownloadState upDownloadState;
    public CloudServiceState cloudServiceState;

    public static class UpDownloadState implements Serializable {
        public String fileName;
        public int stateCode;
        public String stateText;
    }

    public static class CloudServiceState implements Serializable {
    }
}
