/*
 * Parcelable copy of thirteen fields of a DiagnosticPackageInfo, which lets the service's query
 * methods return package details across Binder. The static create methods build it from one info
 * or from an array. The Parcel constructor and writeToParcel read and write the fields in one
 * fixed order. No setters exist, so a built instance is only read through its getters.
 */
package com.draronex.diagnostic.framework;

import android.os.Parcel;
import android.os.Parcelable;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

public class SimplePackageInfo implements Parcelable {

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<SimplePackageInfo> CREATOR = new Parcelable.Creator<SimplePackageInfo>() {
        @Override
        public SimplePackageInfo[] newArray(int size) {
            return new SimplePackageInfo[size];
        }

        @Override
        public SimplePackageInfo createFromParcel(Parcel source) {
            return new SimplePackageInfo(source);
        }
    };

    private String text;

    private String iconPath;

    private String[] keywords;

    private String description;

    private String installPath;

    private String versionName;

    private Integer versionCode;

    private String selectedCulture;

    private String applicationId;

    private String entryAssembly;

    private boolean resourcePackage;

    private String[] dependencies;

    private String[] cultures;

    /**
     * info must be non-null here; create(DiagnosticPackageInfo) is the entry point that accepts
     * null.
     */
    public SimplePackageInfo(DiagnosticPackageInfo info) {
        this.text = info.getText();
        this.iconPath = info.getIconPath();
        this.keywords = info.getKeywords();
        this.description = info.getDescription();
        this.installPath = info.getInstallPath();
        this.versionName = info.getVersionName();
        this.versionCode = info.getVersionCode();
        this.selectedCulture = info.getSelectedCulture();
        this.applicationId = info.getApplicationId();
        this.entryAssembly = info.getEntryAssembly();
        this.resourcePackage = info.isResourcePackage();
        this.dependencies = info.getDependencies();
        this.cultures = info.getCultures();
    }

    public static SimplePackageInfo create(DiagnosticPackageInfo info) {
        if (info == null) {
            return null;
        }
        return new SimplePackageInfo(info);
    }

    /**
     * When ArrayUtil.isNullOrEmpty reports true, the result is null rather than an array.
     * Otherwise the result has the same length, and any null element stays null through create.
     */
    public static SimplePackageInfo[] create(DiagnosticPackageInfo[] packageInfo) {
        if (ArrayUtil.isNullOrEmpty(packageInfo)) {
            return null;
        }
        SimplePackageInfo[] ps = new SimplePackageInfo[packageInfo.length];
        for (int i = 0; i < packageInfo.length; i++) {
            ps[i] = SimplePackageInfo.create(packageInfo[i]);
        }
        return ps;
    }

    /**
     * Reads must mirror writeToParcel field for field: text, iconPath, keywords, description,
     * installPath, versionName, versionCode, selectedCulture, applicationId, entryAssembly,
     * resourcePackage, dependencies, cultures. A new field has to go in at the same position in
     * both methods.
     */
    public SimplePackageInfo(Parcel source) {
        this.text = source.readString();
        this.iconPath = source.readString();
        // createStringArray returns null for an array that was written as null, so null arrays
        // survive the round trip.
        this.keywords = source.createStringArray();
        this.description = source.readString();
        this.installPath = source.readString();
        this.versionName = source.readString();
        this.versionCode = source.readInt();
        this.selectedCulture = source.readString();
        this.applicationId = source.readString();
        this.entryAssembly = source.readString();
        // The boolean travels as one byte, and any nonzero value reads back as true.
        this.resourcePackage = source.readByte() != 0;
        this.dependencies = source.createStringArray();
        this.cultures = source.createStringArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String[] getCultures() {
        return cultures;
    }

    public String[] getDependencies() {
        return dependencies;
    }

    public String getDescription() {
        return description;
    }

    public String getEntryAssembly() {
        return entryAssembly;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public String getSelectedCulture() {
        return selectedCulture;
    }

    public String getText() {
        return text;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isResourcePackage() {
        return resourcePackage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeString(this.iconPath);
        dest.writeStringArray(this.keywords);
        dest.writeString(this.description);
        dest.writeString(this.installPath);
        dest.writeString(this.versionName);
        // writeInt unboxes versionCode, so a null versionCode throws NullPointerException here.
        // After a round trip it is never null.
        dest.writeInt(this.versionCode);
        dest.writeString(this.selectedCulture);
        dest.writeString(this.applicationId);
        dest.writeString(this.entryAssembly);
        dest.writeByte((byte) (this.resourcePackage ? 1 : 0));
        dest.writeStringArray(this.dependencies);
        dest.writeStringArray(this.cultures);
    }

}
