/*
 * Declares the operations an implementation must provide: loading net configuration data, syncing
 * a list of mapping records to the database, selecting a URL, and clearing.
 */
package com.draronex.appcore.idm;

import com.draronex.appcore.database.IDMMappingInfo;

import java.util.List;

public interface IIDM {
    public void getIDMNetConfigData();
    public void syncIDMData2Database(List<IDMMappingInfo> mapping_Infos);
    public void selectIDMURI(String idmURL);
    public void clear();
}
