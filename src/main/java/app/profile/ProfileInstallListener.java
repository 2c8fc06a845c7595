/*
 * Finishes a profile install after the package is unzipped. It reads data.enc from the unpacked
 * directory, decrypts it with StringCodec and parses it with fastjson into an OnlineProfile. Its
 * fields are then mapped onto a new ApplicationProfile built from ModelProfile, UserProfile and
 * UIProfile parts. The current profile fills gaps such as the preferred culture and UI package,
 * and the task's profileStore supplies the user and devices. Only after
 * AdasProfileStore.saveProfile succeeds does it report stage 0 with the new logo, complete the
 * task, delete the old version directory and store the new version under "ProVersion". A failure
 * before that leaves the stored version unchanged, so the next run downloads again.
 */
package app.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import prefs.PreferenceStore;
import app.storage.ConfigPaths;
import app.storage.ProfilePaths;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.MatchPredicate2;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.CultureUtils;
import com.draronex.settings.FuncConfigStorage;
import com.draronex.settings.model.AppConstant;
import com.draronex.settings.model.ModelProfile;
import com.draronex.settings.model.UserProfile;
import com.draronex.settings.model.X2.ActivationType;
import com.draronex.settings.model.X2.AppCulture;
import com.draronex.settings.model.X2.DiagnosisFunction;
import com.draronex.settings.model.X2.Function;
import com.draronex.settings.model.X2.HomePageShortcut;
import com.draronex.settings.model.X2.OnlineProfile;
import com.draronex.settings.model.X2.UIProfile;
import com.draronex.settings.model.X2.UITemplateID;
import diag.log.DiagLog;
import widget.StringCodec;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

/**
 * 配置包安装监听
 */
public final class ProfileInstallListener implements OnUnzipProgressListener {

    public final ProfileConfigControllerTask task;
    public final String unzipDir;
    public final String zipPath;
    /**
     * Null when no usable profile existed before. Every failure path uses it to choose between
     * onComplete and onMessage.
     */
    public final ApplicationProfile currentProfile;
    public final String oldVersion;
    public final String newVersion;

    /**
     * newVersion comes before oldVersion here. Swapping them would store the old version and
     * delete the new directory.
     */
    public ProfileInstallListener(ProfileConfigControllerTask task, String zipPath, String unzipDir, ApplicationProfile currentProfile,
                                  String newVersion, String oldVersion) {
        this.task = task;
        this.zipPath = zipPath;
        this.unzipDir = unzipDir;
        this.currentProfile = currentProfile;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    @Override
    public final void onUnzipProgress(int progress) {
        ProgressListener callback = this.task.callback;
        if (callback != null) {
            // Unzip progress is stage 4, following download stage 3.
            callback.onResult(4, progress);
        }
    }

    @Override
    public final void onUnzipEntryName(String entryName) {
    }

    @Override
    public final void onUnzipError() {
        DiagLog.errorAlways("%s online profile install error...", "ProfileConfigControllerTask");
        // The error code is passed as-is and is shown only when no usable profile exists.
        this.task.reportResult(this.currentProfile != null, "PA8005");
    }

    @Override
    public final void onUnzipCompleted() {

        DiagLog.verbose("%s online profile install completed...", "ProfileConfigControllerTask");

        // The archive is removed before data.enc is checked, so later failures leave the unpacked
        // directory but no zip.
        FileUtils.deleteFile(zipPath);

        DiagLog.verbose("%s online profile file deleted...", "ProfileConfigControllerTask");

        // data.enc must sit at the top level of the unpacked directory.
        String dataFilePath = this.unzipDir + "/data.enc";

        DiagLog.verbose("%s online profile parse start...", "ProfileConfigControllerTask");

        if (!new File(dataFilePath).exists()) {
            DiagLog.errorAlways("%s online profile data.enc is not exists...", "ProfileConfigControllerTask");
            this.task.reportResult(this.currentProfile != null, "PA8003");
            return;
        }

        String encText = FileUtils.readAllText(new File(dataFilePath), "UTF-8");
        String decText = StringCodec.decrypt(encText);

        DiagLog.verbose("%s online profile decrypt completed...", "ProfileConfigControllerTask");

        // A missing file and a parse that yields null both report the same code, "PA8003".
        OnlineProfile onlineProfile = JSON.parseObject(decText, OnlineProfile.class);
        if (onlineProfile == null) {
            DiagLog.errorAlways("%s online profile data.enc parse error...", "ProfileConfigControllerTask");
            this.task.reportResult(this.currentProfile != null, "PA8003");
            return;
        }

        DiagLog.verbose("%s online profile parse completed...", "ProfileConfigControllerTask");

        // Stamps the install version on the parsed object, for example "28-abc".
        onlineProfile.version = this.newVersion;
        ApplicationProfile profile = this.currentProfile;
        ApplicationProfile newProfile = new ApplicationProfile();

        Context context = AppContext.getContext();
        ModelProfile modelProfile = new ModelProfile();
        // An empty logo name stores null. The image fields further down store "" instead.
        if (TextUtils.isEmpty(onlineProfile.startPageLogo)) {
            modelProfile.setStartPageLogo(null);
        } else {
            modelProfile.setStartPageLogo(onlineProfile.getImageLocalPath(onlineProfile.startPageLogo));
        }
        // Runs only when the package lists cultures. Otherwise suptCultures and defCulture stay
        // unset on the model profile.
        if (onlineProfile.suptCultures != null && onlineProfile.suptCultures.length > 0) {
            // Entries with an empty id are dropped. The outer check already guarantees a non-empty
            // array, so the stream always runs here.
            AppCulture[] supportedCultures = onlineProfile.suptCultures == null || onlineProfile.suptCultures.length == 0 ? null : Arrays.stream(onlineProfile.suptCultures).filter(f -> !TextUtils.isEmpty(f.id)).toArray(AppCulture[]::new);
            modelProfile.setSuptCultures(supportedCultures);

            // The preferred culture is the user's saved one if present, otherwise
            // CultureUtils.getCurrentCulture().
            String currentCulture = profile == null || profile.getUserProfile() == null || profile.getUserProfile().getCulture() == null ? null : profile.getUserProfile().getCulture();
            String cultureId = TextUtils.isEmpty(currentCulture) ? CultureUtils.getCurrentCulture() : currentCulture;

            // findAny may return any matching entry, not necessarily the first.
            Optional<AppCulture> optCulture = Arrays.stream(supportedCultures).filter(new MatchPredicate2(cultureId, 10)).findAny();

            // The fallback reads the unfiltered list. Example: cultures [en, de] with preferred fr
            // and no match gives defCulture en.
            AppCulture culture = optCulture.isPresent() ? optCulture.get() : onlineProfile.suptCultures[0];
            modelProfile.setDefCulture(culture.id);
        }
        // The unit list is fixed. The default unit falls back to "Metric" when the package leaves
        // it empty.
        modelProfile.setSuptUnits(new String[]{"Metric", "British", "American"});
        modelProfile.setDefUnit(!TextUtils.isEmpty(onlineProfile.defUnit) ? onlineProfile.defUnit : "Metric");
        modelProfile.setSuptFullScreen(CultureUtils.booleanToInt(onlineProfile.suptFullScreen));
        modelProfile.setSuptReportEdit(CultureUtils.booleanToInt(onlineProfile.suptReportEdit));
        modelProfile.setSuptUserCenter(CultureUtils.booleanToInt(onlineProfile.suptUserCenter));
        // Feature flags are 1 when the enum name appears in funcConfigs and 0 otherwise.
        // Programming is enabled when either the offline or the online entry is listed.
        modelProfile.setSuptAdasFunction(ArrayUtil.contains(onlineProfile.funcConfigs, DiagnosisFunction.FUNC_ADAS.name()) ? 1 : 0);
        modelProfile.setSuptTopoFunction(ArrayUtil.contains(onlineProfile.funcConfigs, DiagnosisFunction.APP_TOPO.name()) ? 1 : 0);
        modelProfile.setSuptKC100Device(ArrayUtil.contains(onlineProfile.funcConfigs, DiagnosisFunction.IMMO_KC100.name()) ? 1 : 0);
        modelProfile.setSuptKC501Device(ArrayUtil.contains(onlineProfile.funcConfigs, DiagnosisFunction.IMMO_KC501.name()) ? 1 : 0);
        modelProfile.setSuptProgramming(ArrayUtil.contains(onlineProfile.funcConfigs, DiagnosisFunction.FUNC_OFFLINE_PROGRAMMING.name()) || ArrayUtil.contains(onlineProfile.funcConfigs, DiagnosisFunction.FUNC_ONLINE_PROGRAMMING.name()) ? 1 : 0);
        modelProfile.setUseDiagnosisVciBin(0);
        modelProfile.setSuptReportLocation(CultureUtils.booleanToInt(onlineProfile.suptReportLocation));
        modelProfile.setCharacter(DeviceInfo.getCharacters(context));
        modelProfile.setSuptVciIntegrated(DeviceInfo.isVCIIntegrated(context) ? 1 : 0);
        modelProfile.setDefTrialTimes(onlineProfile.defTrialTimes);
        modelProfile.setCustomManualResCode(onlineProfile.customManualResCode);
        // Only the exact string "EXTERNAL" enables external storage. The flag is written to
        // preferences immediately, before the profile is saved.
        modelProfile.setSuptExternalStoreData(TextUtils.equals("EXTERNAL", onlineProfile.userStoreDataLocation) ? 1 : 0);
        PreferenceStore.getInstance().putInt("ExternalStoreData", modelProfile.getSuptExternalStoreData());

        modelProfile.setSuptImmoRecord(ArrayUtil.contains(onlineProfile.funcConfigs, DiagnosisFunction.IMMO_FBI_RECORD.name()) ? 1 : 0);
        modelProfile.setSuptSubscriptionService(CultureUtils.booleanToInt(onlineProfile.suptSubscriptionService));
        modelProfile.setSuptReportMergeFunction(ArrayUtil.contains(onlineProfile.funcConfigs, DiagnosisFunction.FUNC_PRESCAN_REPORT.name()) ? 1 : 0);
        modelProfile.setSuptReportFooterShowXTLogo(CultureUtils.booleanToInt(onlineProfile.suptReportFooterShowXTLogo));
        newProfile.setModelProfile(modelProfile);

        Context context1 = AppContext.getContext();
        UserProfile userProfile = new UserProfile();
        // Repeats the lookup of the prior culture. An empty culture list forces the CULTURE_EN id,
        // otherwise CultureUtils.selectCulture picks one. The prior value is kept as preCulture
        // and may be null.
        String currentCulture = profile == null || profile.getUserProfile() == null || profile.getUserProfile().getCulture() == null ? null : profile.getUserProfile().getCulture();
        userProfile.setCulture(onlineProfile.suptCultures == null || onlineProfile.suptCultures.length == 0 ? AppConstant.CULTURE_EN.id : CultureUtils.selectCulture(onlineProfile.suptCultures, currentCulture));
        userProfile.setPreCulture(currentCulture);
        // Takes the raw defUnit, which may be empty, unlike the model profile's "Metric" fallback.
        userProfile.setUnit(onlineProfile.defUnit);
        userProfile.setSerialNo(DeviceInfo.getSerialNo(context1));
        userProfile.setModel(DeviceInfo.getModel(context1));
        userProfile.setChanged(true);
        newProfile.setUserProfile(userProfile);

        // If this returns null, the current profile's UI package is used further down.
        newProfile.setUiPackage(AdasProfileStore.getUiPackage(AppContext.getContext()));

        UIProfile uiProfile = new UIProfile();
        // Missing values default to the TEMP_PS template and no shortcut.
        uiProfile.setTemplateId(TextUtils.isEmpty(onlineProfile.templateId) ? UITemplateID.TEMP_PS.name() : onlineProfile.templateId);
        uiProfile.setHomePageShortcut(onlineProfile.homePageShortcut == null ? HomePageShortcut.NONE : onlineProfile.homePageShortcut);
        // A non-empty image name becomes a path from getImageLocalPath, and an empty one stores
        // "". The same pattern repeats for the other images below.
        if (!TextUtils.isEmpty(onlineProfile.homePageLogo)) {
            uiProfile.setHomePageLogo(onlineProfile.getImageLocalPath(onlineProfile.homePageLogo));
        } else {
            uiProfile.setHomePageLogo("");
        }
        uiProfile.setSuptPreNxtReport(CultureUtils.booleanToInt(onlineProfile.suptPreNxtReport));

        uiProfile.setSuptTechnicalSupt(CultureUtils.booleanToInt(onlineProfile.suptTechnicalSupt));
        uiProfile.setSuptFunctions(onlineProfile.suptFunctions == null ? new Function[0] : onlineProfile.suptFunctions);
        uiProfile.setSuptDiagnosisIconShow(CultureUtils.booleanToInt(onlineProfile.suptDiagnosisIconShow));
        uiProfile.setSuptDynamicAnalysis(CultureUtils.booleanToInt(onlineProfile.suptDynamicAnalysis));
        uiProfile.setSuptBPICShow(CultureUtils.booleanToInt(onlineProfile.suptBPICShow));
        uiProfile.setSuptCategoryShow(CultureUtils.booleanToInt(onlineProfile.suptCategoryShow));
        uiProfile.setSuptDataAcquisition(CultureUtils.booleanToInt(onlineProfile.suptDataAcquisition));
        uiProfile.setSuptBatteryCheck(CultureUtils.booleanToInt(onlineProfile.suptBatteryCheck));
        uiProfile.setSuptComponentTest(CultureUtils.booleanToInt(onlineProfile.suptComponentTest));

        // In-app activation is on only when activationType equals the DIAGAPP name.
        uiProfile.setSuptActivateInApp(TextUtils.equals(onlineProfile.activationType, ActivationType.DIAGAPP.name()) ? 1 : 0);
        uiProfile.setSuptAutoVinShow(CultureUtils.booleanToInt(onlineProfile.suptAutoVin));
        uiProfile.setSuptShowObdVoltage(CultureUtils.booleanToInt(onlineProfile.suptShowObdVoltage));
        uiProfile.setOemNavigationFolders(onlineProfile.oemNavigationFolders == null ? new String[0] : onlineProfile.oemNavigationFolders);
        // suptOemNavigationShow is a Boolean, so null counts as false and stores an empty logo.
        if (onlineProfile.suptOemNavigationShow != null && onlineProfile.suptOemNavigationShow) {
            uiProfile.setOemNavigationLogo(onlineProfile.getImageLocalPath(onlineProfile.oemNavigationLogo));
        } else {
            uiProfile.setOemNavigationLogo("");
        }

        // The parsed object is changed in place. Its base path becomes the image root from
        // getImageLocalPath(""), and the bottom section is cleared unless enableBottom is set. A
        // null display is passed through.
        if (onlineProfile.homePageDisplay != null) {
            onlineProfile.homePageDisplay.basePath = onlineProfile.getImageLocalPath("");
            if (!onlineProfile.homePageDisplay.enableBottom) {
                onlineProfile.homePageDisplay.bottom = null;
            }
        }
        uiProfile.setHomePageDisplay(onlineProfile.homePageDisplay);

        if (!TextUtils.isEmpty(onlineProfile.homePageBg)) {
            uiProfile.setHomePageBg(onlineProfile.getImageLocalPath(onlineProfile.homePageBg));
        } else {
            uiProfile.setHomePageBg("");
        }
        uiProfile.setHomeTheme(CultureUtils.nullToEmpty(onlineProfile.homeTheme));
        uiProfile.setHomeType(CultureUtils.nullToEmpty(onlineProfile.homeType));
        uiProfile.setHomeLayout(CultureUtils.nullToEmpty(onlineProfile.homeLayout));
        uiProfile.setSuptGatewayMode(CultureUtils.booleanToInt(onlineProfile.suptGatewayMode));
        uiProfile.setSuptCustomLogin(CultureUtils.booleanToInt(onlineProfile.suptCustomLogin));
        if (!TextUtils.isEmpty(onlineProfile.loginPageBg)) {
            uiProfile.setLoginPageBg(onlineProfile.getImageLocalPath(onlineProfile.loginPageBg));
        } else {
            uiProfile.setLoginPageBg("");
        }
        if (!TextUtils.isEmpty(onlineProfile.loginMarketingPic)) {
            uiProfile.setLoginMarketingPic(onlineProfile.getImageLocalPath(onlineProfile.loginMarketingPic));
        } else {
            uiProfile.setLoginMarketingPic("");
        }
        uiProfile.setLoginWelcomeTxt(CultureUtils.nullToEmpty(onlineProfile.loginWelcomeTxt));
        uiProfile.setLoginWelcomeSubTxt(CultureUtils.nullToEmpty(onlineProfile.loginWelcomeSubTxt));
        uiProfile.setLoginSuccessTxt(CultureUtils.nullToEmpty(onlineProfile.loginSuccessTxt));
        uiProfile.setLoginAgreementUrl(CultureUtils.nullToEmpty(onlineProfile.loginAgreementUrl));
        if (!TextUtils.isEmpty(onlineProfile.reportDefaultLogo)) {
            uiProfile.setReportDefaultLogo(onlineProfile.getImageLocalPath(onlineProfile.reportDefaultLogo));
        } else {
            uiProfile.setReportDefaultLogo("");
        }

        newProfile.setUiProfile(uiProfile);

        // The class-level lock guards the shared file and the static supportedFunctions. The file
        // is written only when absent, so a file from an earlier install is kept. The static field
        // changes only after a successful write, and any exception is printed while the install
        // continues.
        synchronized (FuncConfigStorage.class) {
            try {
                String promptsPath = ConfigPaths.getFuncConfigPath(AppContext.getContext());
                if (!FileUtils.fileExists(promptsPath)) {
                    String promptsString = StringCodec.encrypt(JSON.toJSONString(onlineProfile.funcConfigs));
                    if (!TextUtils.isEmpty(promptsString) &&
                            FileUtils.writeFile(promptsPath, promptsString, false, "UTF-8")) {
                        FuncConfigStorage.supportedFunctions = onlineProfile.funcConfigs;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Gaps in the new profile are filled from the previous one when it exists.
        if (this.currentProfile != null) {
            if (newProfile.getUiPackage() == null) {
                newProfile.setUiPackage(this.currentProfile.getUiPackage());
            }
            if (newProfile.getUserProfile() == null) {
                newProfile.setUserProfile(this.currentProfile.getUserProfile());
            }
        }
        // The user and devices always come from profileStore. getUserProfile is non-null here
        // because it was set above.
        newProfile.getUserProfile().setUser(task.profileStore.user);
        newProfile.getUserProfile().setVciSerialNos(task.profileStore.devices);
        Log.d("ProfileConfigControllerTask", "online profile request data ,install Profile Config....");
        DiagLog.verbose("%s online profile convert completed...", "ProfileConfigControllerTask");

        // If the save fails, the result is "PA8004". Neither the stored version nor the old
        // directory changes.
        if (!AdasProfileStore.saveProfile(newProfile)) {
            DiagLog.info("online profile save failed. ");
            this.task.reportResult(this.currentProfile != null, "PA8004");
            return;
        }

        DiagLog.verboseAlways("%s online profile save completed...", "ProfileConfigControllerTask");
        ProgressListener callback = this.task.callback;
        if (callback != null) {
            // Stage 0 carries the new start-page logo, which may be null.
            callback.onResult(0, newProfile.getModelProfile().getStartPageLogo());
        }

        // Completion is reported before cleanup, so listeners do not wait for the directory
        // deletion.
        this.task.reportResult(true, null);

        // Equal versions mean the same package was reinstalled into its own directory, which must
        // not be deleted.
        if (TextUtils.equals(oldVersion, newVersion)) {
            return;
        }

        // Example: old "28-aaa" and new "28-bbb" delete <profileDir>/28-aaa and then store
        // "28-bbb". An empty old version skips deletion, and run has already cleared the directory
        // when the old version lacked the prefix.
        if (!TextUtils.isEmpty(this.oldVersion)) {
            String oldDirPath = ProfilePaths.getProfileDir(AppContext.getContext()) + "/" + this.oldVersion;
            FileUtils.deleteDirectory(oldDirPath);
        }
        // Written last, so anything that stops earlier makes the next run see the old version and
        // download again.
        PreferenceStore.getInstance().putString("ProVersion", this.newVersion);
    }

}
