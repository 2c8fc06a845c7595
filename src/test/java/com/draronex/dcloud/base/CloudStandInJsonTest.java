package com.draronex.dcloud.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.draronex.dcloud.parameter.EcuListFileParameter;
import com.draronex.dcloud.parameter.GetUploadUrlParameter;
import com.draronex.dcloud.parameter.UploadFileParameter;
import com.draronex.dcloud.result.EcuListFileResult;
import com.draronex.dcloud.result.GetUploadUrlResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.SuitableHostResult;
import com.draronex.dcloud.result.VersionInfo;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.dcloud.service.EcuSvc;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.archive.FileUtils;

/**
 * The JSON services through the app's own client against the cloud stand-in: the seed-sealed
 * region and UI queries of PadgdSvc, and an ECU file put through EcuSvc and OssSvc and listed
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudStandInJsonTest extends CloudStandInBase {
    @Test
    public void regionAndUiPackageThroughTheSeededService() throws Exception {
        StateResult<SuitableHostResult> region = CloudServices.getInstance().getPadgdSvc().getSuitableHost(true);
        assertTrue(region.isSuccess());
        assertEquals(cloud.getBaseUrl(), region.data.suitableHost);

        Path ui = Files.createDirectories(cloud.getDataDir().resolve("ui/" + DeviceInfo.getApplicationModel(AppContext.getContext())));
        Files.write(ui.resolve("2.9.0.zip"), new byte[]{1});
        Files.write(ui.resolve("2.10.0.zip"), new byte[]{2});
        StateResult<VersionInfo> latest = CloudServices.getInstance().getPadgdSvc().getLatestUiVersion();
        assertTrue(latest.isSuccess());
        assertEquals("2.10.0", latest.data.version);
        assertTrue(latest.data.downloadUrl.startsWith(cloud.getBaseUrl() + "/files/ui/"));
    }

    @Test
    public void ecuFileIsUploadedAndListedBack() throws Exception {
        Path local = folder.newFolder("ECUData", "BOSCH").toPath().resolve("edc17.bin");
        Files.write(local, "ecu image".getBytes(StandardCharsets.UTF_8));
        EcuSvc ecu = CloudServices.getInstance().getEcuSvc();
        GetUploadUrlParameter where = new GetUploadUrlParameter();
        where.url = "/BOSCH/edc17.bin";
        where.source = "APP";
        StateResult<GetUploadUrlResult> grant = ecu.getUploadUrl(where);
        assertTrue(grant.isSuccess());

        assertTrue(CloudServices.getInstance().getOssSvc().uploadFile(grant.data.key, local.toString(), cloud.getOssHost()));
        UploadFileParameter.PostUploadFileParameter submit = new UploadFileParameter.PostUploadFileParameter();
        submit.url = grant.data.key;
        submit.md5 = FileUtils.calculateFileMD5(local.toFile(), 4096);
        submit.src_file_name = "edc17.bin";
        submit.sno = "SN-0042";
        submit.source = "APP";
        assertTrue(ecu.postUploadFile(submit).isSuccess());

        EcuListFileParameter filter = new EcuListFileParameter();
        filter.parent_abs_path = "ECUData/BOSCH";
        filter.PageSize = 10;
        filter.PageIndex = 1;
        StateResult<EcuListFileResult> list = ecu.listFiles(filter);
        assertTrue(list.isSuccess());
        assertEquals(1, list.data.objectSummaries.length);
        assertEquals("edc17.bin", list.data.objectSummaries[0].name);
        assertEquals(submit.md5.toLowerCase(), list.data.objectSummaries[0].md5);
    }
}
