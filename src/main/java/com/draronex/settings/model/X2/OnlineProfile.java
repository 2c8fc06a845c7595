/*
 * Holds UI and feature settings read from JSON, with each field bound to a snake_case key through
 * its @JSONField name. It also builds local file paths for profile resources. getImageLocalPath
 * appends a file name to the base directory from getBaseLocalPath, which gives each non-empty
 * version its own subfolder of the profile directory.
 */
package com.draronex.settings.model.X2;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.result.BaseResult;
import com.draronex.diagnostic.framework.AppContext;

import java.io.File;

import app.storage.ProfilePaths;

/**
 * Feature switches use Boolean rather than boolean, so a key missing from the JSON stays null and
 * can be told apart from an explicit false; defTrialTimes is a plain int and reads as 0 when
 * absent. activationType is kept as raw text, while homePageShortcut is parsed into a
 * HomePageShortcut constant.
 */
public class OnlineProfile extends BaseResult {

    /**
     * 自定义页面资源版本
     */
    public String version;


    /**
     * home页样式布局
     */
    @JSONField(name = "home_layout")
    public String homeLayout;

    /**
     * 启动配置，页面模版ID
     */
    @JSONField(name = "ui_template")
    public String templateId;

    /**
     * 主题图标样式
     */
    @JSONField(name = "theme_icon_style")
    public String homeTheme;


    /**
     * 首页：背景图
     */
    @JSONField(name = "home_bgimage")
    public String homePageBg;

    /**
     * 首页：logo
     */
    @JSONField(name = "home_page_logo")
    public String homePageLogo;

    /**
     * 启动页：背景
     */
    @JSONField(name = "start_page_bg")
    public String startPageLogo;


    /**
     * 导航页：产品logo
     */
    @JSONField(name = "oem_navigation_logo")
    public String oemNavigationLogo;
    /**
     * 导航页：目录
     */
    @JSONField(name = "oem_navigation_folders")
    public String[] oemNavigationFolders;

    /**
     * 登录页：页面欢迎文字
     */
    @JSONField(name = "activepage_welcome_text")
    public String loginWelcomeTxt;

    /**
     * 登录页：欢迎语副文
     */
    @JSONField(name = "activepage_welcome_subtext")
    public String loginWelcomeSubTxt;

    /**
     * 登录页：使用协议url
     */
    @JSONField(name = "activepage_useragreement_url")
    public String loginAgreementUrl;

    /**
     * 登录页：激活成功文字
     */
    @JSONField(name = "activepage_success_text")
    public String loginSuccessTxt;

    /**
     * 登录页：营销图片
     */
    @JSONField(name = "activepage_main_img")
    public String loginMarketingPic;

    /**
     * 登录页：背景
     */
    @JSONField(name = "activepage_bg")
    public String loginPageBg;

    /**
     * 首页：组件
     */
    @JSONField(name = "home_components")
    public HomePageDisplay homePageDisplay;

    /**
     * 支持的语言
     */
    @JSONField(name = "supt_cultures")
    public AppCulture[] suptCultures;

    /**
     * 部分功能显示配置：分类显示
     */
    @JSONField(name = "supt_ne_category")
    public Boolean suptCategoryShow;

    /**
     * 部分功能显示配置：自动读取VIN
     */
    @JSONField(name = "supt_autovin")
    public Boolean suptAutoVin;

    /**
     * 部分功能显示配置：蓄电池图显示
     */
    @JSONField(name = "supt_battery_diagram")
    public Boolean suptBPICShow;

    /**
     * 部分功能显示配置：首页电池检测
     */
    @JSONField(name = "home_battery_check")
    public Boolean suptBatteryCheck;

    /**
     * 部分功能显示配置：OBD电压显示
     */
    @JSONField(name = "supt_obd_voltage")
    public Boolean suptShowObdVoltage;

    /**
     * 其他功能显示配置：定制的激活页
     */
    @JSONField(name = "supt_activepage_customized")
    public Boolean suptCustomLogin;

    /**
     * 其他功能显示配置：用户中心
     */
    @JSONField(name = "supt_user_center")
    public Boolean suptUserCenter;

    /**
     * 其他功能显示配置：PreNxt报告
     */
    @JSONField(name = "supt_prenxt_report")
    public Boolean suptPreNxtReport;

    /**
     * 其他功能显示配置：数据采集
     */
    @JSONField(name = "supt_data_capture")
    public Boolean suptDataAcquisition;

    /**
     * 其他功能显示配置：动态分析
     */
    @JSONField(name = "supt_dynamic_analysis")
    public Boolean suptDynamicAnalysis;

    /**
     * 其他功能显示配置：技术支持
     */
    @JSONField(name = "supt_technical_supt")
    public Boolean suptTechnicalSupt;

    /**
     * 其他功能显示配置：全屏
     */
    @JSONField(name = "supt_full_screen")
    public Boolean suptFullScreen;

    /**
     * 其他功能显示配置：订阅中心
     */
    @JSONField(name = "supt_subscribe_svc")
    public Boolean suptSubscriptionService;

    /**
     * 其他功能显示配置：网关模拟
     */
    @JSONField(name = "supt_gateway_simulation")
    public Boolean suptGatewayMode;

    /**
     * 其他功能显示配置：诊断图标显示
     */
    @JSONField(name = "supt_diagnosis_icon_show")
    public Boolean suptDiagnosisIconShow;

    /**
     * 其他功能显示配置：OEM导航显示
     */
    @JSONField(name = "oem_navigation_show")
    public Boolean suptOemNavigationShow;

    /**
     * 基础功能配置：初始默认单位
     */
    @JSONField(name = "def_unit")
    public String defUnit;

    /**
     * 基础功能显示配置：未激活设备默认可用次数
     */
    @JSONField(name = "def_trial_times")
    public int defTrialTimes;

    /**
     * 其他功能显示配置：Component Test
     */
    @JSONField(name = "supt_component_test")
    public Boolean suptComponentTest;

    /**
     * 其他功能显示配置：报告编辑
     */
    @JSONField(name = "supt_report_edit")
    public Boolean suptReportEdit;

    /**
     * 其他功能显示配置：报告位置
     */
    @JSONField(name = "supt_report_location")
    public Boolean suptReportLocation;

    /**
     * 其他功能显示配置：合并报告
     */
    @JSONField(name = "merge_post_report")
    public Boolean suptReportMergeFunction;

    /**
     * 其他功能显示配置：在报告页Footer显示logo
     */
    @JSONField(name = "report_show_xtoollogo")
    public Boolean suptReportFooterShowXTLogo;

    /**
     * 激活入口
     */
    @JSONField(name = "active_entry")
    public String activationType;

    /**
     * 用户数据存储位置
     */
    @JSONField(name = "user_storage_location")
    public String userStoreDataLocation;

    /**
     * 扩展功能配置
     */
    @JSONField(name = "supt_extended_functions")
    public Function[] suptFunctions;

    /**
     * 定制手册id
     */
    @JSONField(name = "manual_id")
    public String customManualResCode;


    /**
     * 诊断功能配置
     */
    @JSONField(name = "diagnosis_flags")
    public String[] funcConfigs;

    /**
     * home页类型
     */
    @JSONField(name = "home_type")
    public String homeType;

    /**
     * 报告模版logo
     */
    @JSONField(name = "report_default_logo")
    public String reportDefaultLogo;

    /**
     * 首页快捷功能
     */
    @JSONField(name = "home_page_shortcut")
    public HomePageShortcut homePageShortcut;

    /**
     * 获取本地资源路径
     */
    private String getBaseLocalPath() {
        // Builds the profile directory plus a separator, then adds the version and another
        // separator when version is non-empty; with directory "/data/p" and version "3" the result
        // is "/data/p/3/", and with no version it is "/data/p/".
        StringBuilder sb = new StringBuilder();
        sb.append(ProfilePaths.getProfileDir(AppContext.getContext()));
        // The trailing separator lets callers append a file name directly.
        sb.append(File.separator);

        // An empty or null version skips the subfolder, so resources sit directly in the profile
        // directory.
        if (!TextUtils.isEmpty(this.version)) {
            sb.append(this.version).append(File.separator);
        }

        return sb.toString();
    }

    /**
     * 获取本地路径
     *
     * @param type 图片名称
     */
    public String getImageLocalPath(String type) {
        // An empty or null type returns the base directory itself, ending in a separator.
        if (TextUtils.isEmpty(type)) {
            return getBaseLocalPath();
        }

        StringBuilder sb = new StringBuilder();
        // getBaseLocalPath runs again on every call, so a changed version or profile directory
        // shows up in the next path.
        sb.append(getBaseLocalPath());
        // Appends type as given, so "logo.png" with version "3" gives "/data/p/3/logo.png".
        sb.append(type);

        return sb.toString();
    }
}
