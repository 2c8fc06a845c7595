package com.draronex.dcloud.base;

import static org.junit.Assert.assertEquals;

import com.draronex.dcloud.service.UpgradeSvc;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PreferenceStore;

/** Which server a cloud service calls: the setting, else the suitable host, else the channel host. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBaseUrlTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        System.clearProperty(AppSettings.SERVER_URL_PROPERTY);
        DeviceInfo.resetChannelInfo();
        // The stores are kept in statics across tests.
        PreferenceStore.getInstance().preferences.edit().clear().commit();
        PreferenceStore.getInstance("Channel").preferences.edit().clear().commit();
    }

    @After
    public void tearDown() {
        System.clearProperty(AppSettings.SERVER_URL_PROPERTY);
        DeviceInfo.resetChannelInfo();
    }

    @Test
    public void settingWinsOverTheStoredSuitableHost() {
        PreferenceStore.getInstance().putString("SuitHost", "https://localhost:9443");
        System.setProperty(AppSettings.SERVER_URL_PROPERTY, "http://127.0.0.1:8123/");

        UpgradeSvc svc = new UpgradeSvc();
        assertEquals("http://127.0.0.1:8123/ugdsvc/UpgradeService.asmx/GetUpdateListExV2", svc.buildUrl("GetUpdateListExV2"));
        assertEquals("http://127.0.0.1:8123/ps90svc/AuthService.asmx/SecuritySessionInfo", svc.getSessionInfoUrl());
    }

    @Test
    public void suitableHostFromTheRegionQueryIsUsedWithoutSetting() {
        PreferenceStore.getInstance().putString("SuitHost", "https://localhost:9443");

        assertEquals("https://localhost:9443/ugdsvc/UpgradeService.asmx/GetHelpManual", new UpgradeSvc().buildUrl("GetHelpManual"));
    }

    @Test
    public void channelHostIsTheLastChoice() {
        PreferenceStore.getInstance("Channel").putString("N", "eu");
        PreferenceStore.getInstance("Channel").putString("H", "localhost:9444");

        assertEquals("https://localhost:9444/ugdsvc/UpgradeService.asmx/GetHelpManual", new UpgradeSvc().buildUrl("GetHelpManual"));

        // With no stored channel the region_host_ resource of this build is taken.
        PreferenceStore.getInstance("Channel").putString("H", "");
        DeviceInfo.resetChannelInfo();
        assertEquals("https://127.0.0.1/ugdsvc/UpgradeService.asmx/GetHelpManual", new UpgradeSvc().buildUrl("GetHelpManual"));
    }
}
