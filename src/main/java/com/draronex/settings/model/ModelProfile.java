/*
 * Holds a device model's profile, with its default culture and unit, supported cultures and units,
 * a trial count and many feature switches stored as ints so they map straight onto JSON numbers.
 * Each switch has a getter and a setter, and six of them also have an is* accessor that passes the
 * int to BaseProfile's isSupported. These boolean accessors carry a JSONField annotation that
 * turns off both serialising and deserialising, so they do not become extra JSON keys.
 */
package com.draronex.settings.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.settings.model.X2.AppCulture;
import com.draronex.settings.model.X2.BaseProfile;

public class ModelProfile extends BaseProfile {

    private String character;
    /**
     * Public as well as having a getter and a setter, so code can change it directly.
     */
    public String customManualResCode;
    private String defCulture;
    private String defUnit;
    private String startPageLogo;
    /**
     * Every supt* switch and useDiagnosisVciBin default to 0 when the JSON leaves them out.
     */
    private int suptAdasFunction;
    /**
     * An array of these entries is what CultureUtils.selectCulture chooses from.
     */
    private AppCulture[] suptCultures;
    private int suptExternalStoreData;
    private int suptFullScreen;
    private int suptImmoRecord;
    private int suptKC100Device;
    private int suptKC501Device;
    private int suptProgramming;
    private int suptReportEdit;
    private int suptReportFooterShowXTLogo;
    private int suptReportLocation;
    private int suptReportMergeFunction;
    private int suptShowEcuPict;
    private int suptSubscriptionService;
    private int suptTopoFunction;
    private String[] suptUnits;
    private int suptUserCenter;
    private int suptVciIntegrated;
    private int useDiagnosisVciBin;
    /**
     * 10 unless the JSON or setDefTrialTimes gives another value.
     */
    private int defTrialTimes = 10;

    public String getCharacter() {
        return character;
    }

    public String getCustomManualResCode() {
        return customManualResCode;
    }

    public String getDefCulture() {
        return defCulture;
    }

    public int getDefTrialTimes() {
        return defTrialTimes;
    }

    public String getDefUnit() {
        return defUnit;
    }

    public String getStartPageLogo() {
        return startPageLogo;
    }

    public int getSuptAdasFunction() {
        return suptAdasFunction;
    }

    /**
     * Returns the array held in the field, so a change made through it also changes this profile.
     */
    public AppCulture[] getSuptCultures() {
        return suptCultures;
    }

    public int getSuptExternalStoreData() {
        return suptExternalStoreData;
    }

    public int getSuptFullScreen() {
        return suptFullScreen;
    }

    public int getSuptImmoRecord() {
        return suptImmoRecord;
    }

    public int getSuptKC100Device() {
        return suptKC100Device;
    }

    public int getSuptKC501Device() {
        return suptKC501Device;
    }

    public int getSuptProgramming() {
        return suptProgramming;
    }

    public int getSuptReportEdit() {
        return suptReportEdit;
    }

    public int getSuptReportFooterShowXTLogo() {
        return suptReportFooterShowXTLogo;
    }

    public int getSuptReportLocation() {
        return suptReportLocation;
    }

    public int getSuptReportMergeFunction() {
        return suptReportMergeFunction;
    }

    public int getSuptShowEcuPict() {
        return suptShowEcuPict;
    }

    public int getSuptSubscriptionService() {
        return suptSubscriptionService;
    }

    public int getSuptTopoFunction() {
        return suptTopoFunction;
    }

    /**
     * Returns the stored array itself, as getSuptCultures does.
     */
    public String[] getSuptUnits() {
        return suptUnits;
    }

    public int getSuptUserCenter() {
        return suptUserCenter;
    }

    public int getSuptVciIntegrated() {
        return suptVciIntegrated;
    }

    public int getUseDiagnosisVciBin() {
        return useDiagnosisVciBin;
    }

    /**
     * Switching off serialise and deserialise keeps this boolean view out of JSON, so only the int
     * flag is stored and read.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptAdasFunction() {
        // The int is passed unchanged to isSupported, so whatever values that method accepts also
        // decide this result.
        return isSupported(suptAdasFunction);
    }

    /**
     * Same pattern as isSuptAdasFunction, here for the immobiliser record switch.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptImmoRecord() {
        return isSupported(suptImmoRecord);
    }

    /**
     * The two device-model accessors below each read their own switch, so one model can be
     * supported without the other.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptKC100Device() {
        return isSupported(suptKC100Device);
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptKC501Device() {
        return isSupported(suptKC501Device);
    }

    /**
     * Same pattern, here for the user centre switch.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptUserCenter() {
        return isSupported(suptUserCenter);
    }

    /**
     * Same pattern, here for the VCI bin switch; no boolean view exists for suptVciIntegrated.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isUseDiagnosisVciBin() {
        return isSupported(useDiagnosisVciBin);
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void setCustomManualResCode(String customManualResCode) {
        this.customManualResCode = customManualResCode;
    }

    public void setDefCulture(String defCulture) {
        this.defCulture = defCulture;
    }

    /**
     * No range check is done, so zero or negative counts are stored as given.
     */
    public void setDefTrialTimes(int defTrialTimes) {
        this.defTrialTimes = defTrialTimes;
    }

    public void setDefUnit(String defUnit) {
        this.defUnit = defUnit;
    }

    public void setStartPageLogo(String startPageLogo) {
        this.startPageLogo = startPageLogo;
    }

    public void setSuptAdasFunction(int suptAdasFunction) {
        this.suptAdasFunction = suptAdasFunction;
    }

    /**
     * Stores the array reference without copying it, so later changes the caller makes to it show
     * up here.
     */
    public void setSuptCultures(AppCulture[] suptCultures) {
        this.suptCultures = suptCultures;
    }

    public void setSuptExternalStoreData(int suptExternalStoreData) {
        this.suptExternalStoreData = suptExternalStoreData;
    }

    public void setSuptFullScreen(int suptFullScreen) {
        this.suptFullScreen = suptFullScreen;
    }

    public void setSuptImmoRecord(int suptImmoRecord) {
        this.suptImmoRecord = suptImmoRecord;
    }

    public void setSuptKC100Device(int suptKC100Device) {
        this.suptKC100Device = suptKC100Device;
    }

    public void setSuptKC501Device(int suptKC501Device) {
        this.suptKC501Device = suptKC501Device;
    }

    public void setSuptProgramming(int suptProgramming) {
        this.suptProgramming = suptProgramming;
    }

    public void setSuptReportEdit(int suptReportEdit) {
        this.suptReportEdit = suptReportEdit;
    }

    public void setSuptReportFooterShowXTLogo(int suptReportFooterShowXTLogo) {
        this.suptReportFooterShowXTLogo = suptReportFooterShowXTLogo;
    }

    public void setSuptReportLocation(int suptReportLocation) {
        this.suptReportLocation = suptReportLocation;
    }

    public void setSuptReportMergeFunction(int suptReportMergeFunction) {
        this.suptReportMergeFunction = suptReportMergeFunction;
    }

    public void setSuptShowEcuPict(int suptShowEcuPict) {
        this.suptShowEcuPict = suptShowEcuPict;
    }

    public void setSuptSubscriptionService(int suptSubscriptionService) {
        this.suptSubscriptionService = suptSubscriptionService;
    }

    public void setSuptTopoFunction(int suptTopoFunction) {
        this.suptTopoFunction = suptTopoFunction;
    }

    /**
     * Stores the reference the same way as setSuptCultures.
     */
    public void setSuptUnits(String[] suptUnits) {
        this.suptUnits = suptUnits;
    }

    public void setSuptUserCenter(int suptUserCenter) {
        this.suptUserCenter = suptUserCenter;
    }

    public void setSuptVciIntegrated(int suptVciIntegrated) {
        this.suptVciIntegrated = suptVciIntegrated;
    }

    public void setUseDiagnosisVciBin(int useDiagnosisVciBin) {
        this.useDiagnosisVciBin = useDiagnosisVciBin;
    }
}
