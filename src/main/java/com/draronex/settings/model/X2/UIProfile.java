/*
 * Holds the app's UI settings in private fields reached through getters and setters, with feature
 * switches kept as int flags where 1 means on. Boolean helpers pass those flags to
 * BaseProfile.isSupported. isSuptExtendedFunction looks a function up first in suptFunctions and
 * then in the home page component tree, and isTargetUITemplate matches templateId against a
 * UITemplateID name. Setters do not touch the inherited changed flag, so callers that track edits
 * must call setChange themselves.
 */
package com.draronex.settings.model.X2;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Every int flag starts at 0, so each feature reads as off until a setter stores 1; the fields
 * declared after the getters further down behave the same.
 */
public class UIProfile extends BaseProfile {
    /**
     * 启动配置，页面模版ID
     */
    private String templateId;

    /**
     * home页样式布局
     */
    private String homeLayout;

    /**
     * 主题图标样式
     */
    private String homeTheme;

    /**
     * 首页：背景
     */
    private String homePageBg;

    /**
     * 首页：logo
     */
    private String homePageLogo;

    /**
     * 导航页：产品logo
     */
    private String oemNavigationLogo;

    /**
     * 导航页：目录
     */
    private String[] oemNavigationFolders;

    /**
     * 登录页：页面欢迎文字
     */
    private String loginWelcomeTxt;

    /**
     * 登录页：欢迎语副文
     */
    private String loginWelcomeSubTxt;

    /**
     * 登录页：激活成功文字
     */
    private String loginSuccessTxt;

    /** 登录页：营销图片 */
    private String loginMarketingPic;

    /** 登录页：底色 */
    private String loginPageBg;


    /**
     * 登录页：使用协议url
     */
    private String loginAgreementUrl;

    /**
     * 首页：组件配置
     */
    private HomePageDisplay homePageDisplay;

    /**
     * 功能配置：分类显示（0：否、1：是）
     */
    private int suptCategoryShow;

    /**
     * 功能配置：自动读取VIN（0：否、1：是）
     */
    private int suptAutoVinShow;

    /**
     * 功能配置：蓄电池图显示（0：否、1：是）
     */
    private int suptBPICShow;

    /**
     * 功能配置：电池检测（0：否、1：是）
     */
    private int suptBatteryCheck;

    /**
     * 功能配置：OBD电压显示（0：否、1：是）
     */
    private int suptShowObdVoltage;

    /**
     * 功能配置：网关模拟（0：否、1：是）
     */
    private int suptGatewayMode;


    /**
     * 其他功能配置：数据采集（0：否、1：是）
     */
    private int suptDataAcquisition;

    /**
     * 其他功能配置：动态分析（0：否、1：是）
     */
    private int suptDynamicAnalysis;


    /**
     * 其他功能配置：定制化激活界面（0：否、1：是）
     */
    private int suptCustomLogin;

    /**
     * 其他功能配置：应用内激活（0：否、1：是）
     */
    private int suptActivateInApp;

    /**
     * 其他功能配置：技术支持（0：否、1：是）
     */
    private int suptTechnicalSupt;

    /**
     * 其他功能配置：PreNxt报告
     */
    private int suptPreNxtReport;

    /**
     * home页类型
     */
    private String homeType;

    /**
     * Searches only two levels, each top-level component and its direct children, and stops at the
     * first id equal to the enum constant name. For main = [{id "GROUP", components [{id
     * "HM_ENDOSCOPE"}]}] it finds HM_ENDOSCOPE, but a third level of nesting is never checked.
     */
    @JSONField(serialize = false, deserialize = false)
    private final boolean isSuptExtendedFunction(ExtendedFunction func, HomePageDisplay.Component[] components) {
        // A null or empty array means the function is not found in this area.
        if (components == null || components.length <= 0) {
            return false;
        }

        for (HomePageDisplay.Component c : components) {
            // The isEmpty test means components without an id never match.
            if (!TextUtils.isEmpty(c.id) && TextUtils.equals(c.id, func.name())) {
                return true;
            }

            // Components without children skip straight to the next top-level component.
            if (c.components == null || c.components.length <= 0) {
                continue;
            }
            for (HomePageDisplay.Component c1 : c.components) {
                if (!TextUtils.isEmpty(c1.id) && TextUtils.equals(c1.id, func.name())) {
                    return true;
                }
            }
        }
        return false;
    }

    //------------ getter and setter

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        // Changes what isTargetUITemplate compares; the value must match a UITemplateID name
        // exactly, including case, to select that template.
        this.templateId = templateId;
    }

    public String getHomeLayout() {
        return homeLayout;
    }

    public void setHomeLayout(String homeLayout) {
        this.homeLayout = homeLayout;
    }

    public String getHomeTheme() {
        return homeTheme;
    }

    public void setHomeTheme(String homeTheme) {
        this.homeTheme = homeTheme;
    }

    public String getHomePageBg() {
        return homePageBg;
    }

    public void setHomePageBg(String homePageBg) {
        this.homePageBg = homePageBg;
    }

    public String getHomePageLogo() {
        return homePageLogo;
    }

    public void setHomePageLogo(String homePageLogo) {
        this.homePageLogo = homePageLogo;
    }

    public String getOemNavigationLogo() {
        return oemNavigationLogo;
    }

    public void setOemNavigationLogo(String oemNavigationLogo) {
        this.oemNavigationLogo = oemNavigationLogo;
    }

    public String[] getOemNavigationFolders() {
        // Returns the stored array itself, so writes into it change this profile without raising
        // changed.
        return oemNavigationFolders;
    }

    public void setOemNavigationFolders(String[] oemNavigationFolders) {
        this.oemNavigationFolders = oemNavigationFolders;
    }

    public String getLoginPageBg() {
        return this.loginPageBg;
    }

    public void setLoginPageBg(String value) {
        this.loginPageBg = value;
    }

    public String getLoginWelcomeTxt() {
        return loginWelcomeTxt;
    }

    public void setLoginWelcomeTxt(String loginWelcomeTxt) {
        this.loginWelcomeTxt = loginWelcomeTxt;
    }

    public String getLoginWelcomeSubTxt() {
        return loginWelcomeSubTxt;
    }

    public void setLoginWelcomeSubTxt(String loginWelcomeSubTxt) {
        this.loginWelcomeSubTxt = loginWelcomeSubTxt;
    }

    public String getLoginSuccessTxt() {
        return loginSuccessTxt;
    }

    public void setLoginSuccessTxt(String loginSuccessTxt) {
        this.loginSuccessTxt = loginSuccessTxt;
    }

    public String getLoginMarketingPic() {
        return loginMarketingPic;
    }

    public void setLoginMarketingPic(String loginMarketingPic) {
        this.loginMarketingPic = loginMarketingPic;
    }

    public String getLoginAgreementUrl() {
        return loginAgreementUrl;
    }

    public void setLoginAgreementUrl(String url) {
        this.loginAgreementUrl = url;
    }

    public HomePageDisplay getHomePageDisplay() {
        // Returns the live HomePageDisplay; edits to its main or bottom arrays change what
        // isSuptExtendedFunction finds.
        return homePageDisplay;
    }

    public void setHomePageDisplay(HomePageDisplay homePageDisplay) {
        // A null display limits isSuptExtendedFunction to the suptFunctions list.
        this.homePageDisplay = homePageDisplay;
    }

    public int getSuptCategoryShow() {
        return suptCategoryShow;
    }

    public void setSuptCategoryShow(int suptCategoryShow) {
        this.suptCategoryShow = suptCategoryShow;
    }

    public int getSuptAutoVinShow() {
        return suptAutoVinShow;
    }

    public void setSuptAutoVinShow(int suptAutoVinShow) {
        this.suptAutoVinShow = suptAutoVinShow;
    }

    public int getSuptBPICShow() {
        // Raw 0/1 value; isSuptBPICShow gives the same flag as a boolean.
        return suptBPICShow;
    }

    public void setSuptBPICShow(int suptBPICShow) {
        this.suptBPICShow = suptBPICShow;
    }

    public int getSuptBatteryCheck() {
        return suptBatteryCheck;
    }

    public void setSuptBatteryCheck(int suptBatteryCheck) {
        this.suptBatteryCheck = suptBatteryCheck;
    }

    public int getSuptShowObdVoltage() {
        return suptShowObdVoltage;
    }

    public void setSuptShowObdVoltage(int suptShowObdVoltage) {
        this.suptShowObdVoltage = suptShowObdVoltage;
    }

    public int getSuptCustomLogin() {
        return suptCustomLogin;
    }

    public void setSuptCustomLogin(int suptCustomLogin) {
        this.suptCustomLogin = suptCustomLogin;
    }

    public int getSuptActivateInApp() {
        // Like the other int flags, only 1 means enabled when passed to isSupported; this class
        // has no boolean helper for this flag.
        return suptActivateInApp;
    }

    public void setSuptActivateInApp(int suptActivateInApp) {
        this.suptActivateInApp = suptActivateInApp;
    }

    public String getReportDefaultLogo() {
        return reportDefaultLogo;
    }

    public void setReportDefaultLogo(String reportDefaultLogo) {
        this.reportDefaultLogo = reportDefaultLogo;
    }

    public HomePageShortcut getHomePageShortcut() {
        // May be null when never set; HomePageShortcut.NONE is a separate, explicit value.
        return homePageShortcut;
    }

    public void setHomePageShortcut(HomePageShortcut homePageShortcut) {
        this.homePageShortcut = homePageShortcut;
    }

    public String getHomeType() {
        return homeType;
    }

    public void setHomeType(String homeType) {
        this.homeType = homeType;
    }

    public int getSuptGatewayMode() {
        return suptGatewayMode;
    }

    public void setSuptGatewayMode(int suptGatewayMode) {
        this.suptGatewayMode = suptGatewayMode;
    }

    public int getSuptTechnicalSupt() {
        return suptTechnicalSupt;
    }

    public void setSuptTechnicalSupt(int suptTechnicalSupt) {
        this.suptTechnicalSupt = suptTechnicalSupt;
    }

    public int getSuptPreNxtReport() {
        return suptPreNxtReport;
    }

    public void setSuptPreNxtReport(int suptPreNxtReport) {
        this.suptPreNxtReport = suptPreNxtReport;
    }


    public int getSuptDataAcquisition() {
        return suptDataAcquisition;
    }

    public void setSuptDataAcquisition(int suptDataAcquisition) {
        this.suptDataAcquisition = suptDataAcquisition;
    }

    public int getSuptDynamicAnalysis() {
        return suptDynamicAnalysis;
    }

    public void setSuptDynamicAnalysis(int suptDynamicAnalysis) {
        this.suptDynamicAnalysis = suptDynamicAnalysis;
    }

    public int getSuptComponentTest() {
        return suptComponentTest;
    }

    public void setSuptComponentTest(int suptComponentTest) {
        this.suptComponentTest = suptComponentTest;
    }

    public int getSuptDiagnosisIconShow() {
        return suptDiagnosisIconShow;
    }

    public void setSuptDiagnosisIconShow(int suptDiagnosisIconShow) {
        this.suptDiagnosisIconShow = suptDiagnosisIconShow;
    }

    public Function[] getSuptFunctions() {
        // Entries are matched by code only; isSuptExtendedFunction ignores param.
        return suptFunctions;
    }

    public void setSuptFunctions(Function[] suptFunctions) {
        // Replacing this array changes the first source isSuptExtendedFunction searches; null is
        // allowed and skips that search.
        this.suptFunctions = suptFunctions;
    }

    /**
     * component test
     */
    private int suptComponentTest;

    /**
     * 其他功能配置：诊断图标显示
     */
    private int suptDiagnosisIconShow;

    /**
     * 扩展功能配置
     */
    private Function[] suptFunctions;

    /**
     * 报告模版logo
     */
    private String reportDefaultLogo;

    /**
     * 首页快捷功能
     */
    private HomePageShortcut homePageShortcut;

    //####################### getter ###############################
    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptBPICShow() {
        // The annotation keeps fastjson from taking this isX method as a boolean property that
        // clashes with the int getter of the same name; the result is true only when suptBPICShow
        // is 1.
        return this.isSupported(this.suptBPICShow);
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptCategoryShow() {
        // True only when suptCategoryShow is 1, through isSupported.
        return this.isSupported(this.suptCategoryShow);
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptExtendedFunction(ExtendedFunction func) {
        // Checked first: a code equal to the constant name, such as "HM_ENDOSCOPE" for
        // ExtendedFunction.HM_ENDOSCOPE, is enough whatever the home page holds.
        if (this.suptFunctions != null) {
            for (Function f : this.suptFunctions) {
                if (TextUtils.equals(f.code, func.name())) {
                    return true;
                }
            }
        }

        // No home page display means only suptFunctions could have matched.
        if (this.homePageDisplay == null) {
            return false;
        }
        // 在首页主区和底部导航的组件中查找扩展功能
        return this.isSuptExtendedFunction(func, this.homePageDisplay.main) || this.isSuptExtendedFunction(func, this.homePageDisplay.bottom);
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isTargetUITemplate(UITemplateID tid) {
        // A missing templateId or a null tid never matches.
        if (this.templateId == null || tid == null) {
            return false;
        } else {
            // Exact, case-sensitive name match: templateId "TEMP_EV" matches UITemplateID.TEMP_EV
            // but not TEMP_EV_PRO, and "temp_ev" matches neither.
            return TextUtils.equals(this.templateId, tid.name());
        }
    }
}
