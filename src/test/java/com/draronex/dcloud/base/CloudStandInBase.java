package com.draronex.dcloud.base;

import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudServer;

/** The cloud stand-in on an empty data folder, for the app's own client made afresh (its session too). */
abstract class CloudStandInBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        ServiceBase.cachedSession = null;
        CloudServices.instance = null;
        cloud = new CloudServer(folder.newFolder("cloud").toPath(), 0).start().useAsServer();
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty(CloudServer.SERVER_URL_PROPERTY);
    }
}
