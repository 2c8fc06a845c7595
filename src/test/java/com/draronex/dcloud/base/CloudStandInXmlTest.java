package com.draronex.dcloud.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.model.ServiceRemotePackageInfo;
import com.draronex.dcloud.parameter.GetRemotePackageParameter;
import com.draronex.dcloud.parameter.LoginParameter;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.dcloud.result.RemotePackageInfo;
import com.draronex.dcloud.result.ResRegisterActivateResult;
import com.draronex.dcloud.result.ResUserRegisterResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.AuthSvc2;
import com.draronex.dcloud.service.CloudServices;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.archive.FileUtils;
import app.archive.ZipUtils;
import app.download3.HttpDownloader;
import codec.Base64Utils;

/**
 * The XML services with their encrypted session, through the app's own client (AuthSvc2,
 * UpgradeSvc) against the cloud stand-in: a member registers with the check code it was sent,
 * binds a device, the device logs in, and the package list of that login names the newest
 * package the cloud holds, with a URL and MD5 that match what it serves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudStandInXmlTest extends CloudStandInBase {
    @Test
    public void memberDeviceLoginAndPackageList() throws Exception {
        AuthSvc2 auth = CloudServices.getInstance().getAuthSvc2();
        JSONObject contact = new JSONObject();
        contact.put("Email", "tech@workshop.test");
        assertTrue(auth.sendCheckCodeV1(contact.toJSONString()).isSuccess());
        contact.put("Password", "secret-1");
        contact.put("CheckCode", "000000x");
        assertFalse(auth.memberRegister(contact.toJSONString()).isSuccess());

        contact.put("CheckCode", new String(Files.readAllBytes(cloud.getDataDir().resolve("outbox/checkcode_tech@workshop.test.txt")), StandardCharsets.UTF_8));
        StateResult<ResUserRegisterResult> member = auth.memberRegister(contact.toJSONString());
        assertTrue(member.isSuccess());
        String token = member.data.UserToken;

        JSONObject bind = new JSONObject();
        bind.put("UserToken", token);
        bind.put("SerialNo", "SN-0042");
        bind.put("ActivateCode", "AC-1");
        OperatingResult<ResRegisterActivateResult> device = auth.registerActivate(bind.toJSONString());
        assertTrue(device.isSuccess());
        assertEquals("SN-0042", device.Result.SerialNo);

        LoginParameter login = new LoginParameter();
        login.ClientID = device.Result.ClientID;
        login.UserToken = token;
        login.CultureInfo = "en-US";
        OperatingResult<LoginResult> session = auth.login(login);
        assertTrue(session.ErrorCode + " " + session.Message, session.isSuccess());
        assertEquals("SN-0042", session.Result.SerialNo);
        assertEquals("tech@workshop.test", session.Result.Email);

        Path packages = Files.createDirectories(cloud.getDataDir().resolve("packages"));
        Files.write(packages.resolve("EOBD_V1.00.zip"), new byte[]{1, 2, 3});
        Files.write(packages.resolve("EOBD_V1.10.zip"), new byte[]{4, 5, 6, 7});
        GetRemotePackageParameter query = new GetRemotePackageParameter();
        query.Ticket = session.Result.SessionID;
        query.ProductSN = session.Result.SerialNo;
        query.LanguageCode = "EN";
        StateResult<String> list = CloudServices.getInstance().getUpgradeSvc().getRemotePackages(query.toString());
        assertTrue(list.isSuccess());
        ServiceRemotePackageInfo info = JSON.parseObject(ZipUtils.decompress(Base64Utils.decodeBase64(list.data)), ServiceRemotePackageInfo.class);
        assertEquals(1, info.PSUpdateSoftWithSecurityList.size());
        RemotePackageInfo pack = info.PSUpdateSoftWithSecurityList.get(0);
        assertEquals("EOBD", pack.CodeNo);
        assertEquals("1.10", pack.Version);

        HttpDownloader download = HttpDownloader.build();
        download.url = pack.FilePath + pack.FileName;
        Path saved = folder.newFolder("dl").toPath().resolve(pack.FileName);
        assertTrue(download.downloadFile(saved.getParent().toString(), null, false));
        assertEquals(pack.MD5.toLowerCase(), FileUtils.calculateFileMD5(saved.toFile(), 4096).toLowerCase());
    }
}
