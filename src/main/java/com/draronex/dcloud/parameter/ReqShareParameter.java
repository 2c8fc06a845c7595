package com.draronex.dcloud.parameter;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AppSettings;

public class ReqShareParameter extends BaseParameter {
    /**
     * These defaults are read once, when the object is built. Later changes to
     * AppSettings.culture do not affect this object.
     */
    public String CultureInfo = AppSettings.culture;
    public String Source = DeviceInfo.getSource(AppContext.getContext());
    public String Platform = "Android";
}
