/*
 * Displays a menu read from a JSON file whose path arrives in a packet. Menu titles and
 * descriptions are translated through the cloud translate service, and the result is posted to the
 * UI with code 44. onStart loads a category table from resources in the user's culture.
 * translateMenus uses that table to fill each menu's type and subsystem from its path, and it
 * reuses the last translation while the MD5 of the request is unchanged. The packet is held in
 * request so onUserInput can write the chosen key and optional text back into it and send it.
 */
package com.draronex.appcore.diagnosis;

import android.content.res.Resources;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.message.TSLMenuMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.dcloud.parameter.TranslateParameter;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.TranslateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.ANYMOBIL.R;

import settings.locale.culture.session.CultureSession;
import app.dummy.DavmDummyServiceClient;
import app.archive.FileUtils;
import io.netty.buffer.ByteBufUtil;
import diag.log.DiagLog;
import app.vci.PacketFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class PtMenuTSLProcessor extends BaseProcessor {
    public PacketFrame request;
    public TSLMenuMessage.TSLMenu[] lastMenus;
    public String lastMd5;
    public HashMap<String, String> categoryMap;
    public String[] categoricalLists;

    public PtMenuTSLProcessor(DiagnosisContext context) {
        super(context, 44, true);
    }

    @Override
    public final void onStart(int state) {
        // The configuration is switched to the user profile's culture before resources are read,
        // so the category table comes from that locale.
        DeviceInfo.updateConfiguration4Local(AppContext.getContext(), getUserProfile().getCulture());
        Resources res = AppContext.getContext().getResources();
        categoricalLists = res.getStringArray(R.array.tsl_categorical_lists);
        categoryMap = new HashMap<>();
        // Each entry is split at ':'; the first part becomes the key and the second part the
        // value.
        for (String temp : categoricalLists) {
            String[] pairs = temp.split(":");
            categoryMap.put(pairs[0], pairs[1]);
        }
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame body, DAVMNotification notification) {
        request = body;
        String title = body.getHeader().getTitle();
        ByteUtils.ByteReader reader = new ByteUtils.ByteReader();
        reader.data = body.getBody();
        reader.position = body.getBodyIndex();
        TSLMenuMessage msg = new TSLMenuMessage();
        msg.title = title;
        // The body carries a UTF-8 file path. An empty path or a missing file ends handling with
        // request already updated and nothing posted.
        String path = reader.readString("UTF-8");
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        // Read, parse and translation errors are printed and nothing is posted to the UI.
        try {
            String data = FileUtils.readAllText(file, "UTF-8");
            TSLMenuMessage.TSLMenu[] menus = JSON.parseObject(data, new TypeReference<TSLMenuMessage.TSLMenu[]>() {
            });
            msg.menus = translateMenus(menus);
            context.getDiagnosticMessage().setBody(msg.toString());
            context.getDiagnosticMessage().setCode(44);
            context.notifyMessageArrived();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStop(int state) {
        categoryMap.clear();
        categoricalLists = null;
    }

    @Override
    public final boolean onUserInput(UserInput message) {
        String[] params = message.getParameters();
        // Only key 65530 with at least one parameter replaces the body with the first parameter,
        // zero-terminated in the session culture's charset. Any other key resends the packet with
        // its old body and the new key.
        if (message.getKey() == 65530 && params != null && params.length > 0) {
            String culture = CultureSession.getInstance().getCulture();
            byte[] helps = encodeString(params[0], culture);
            if (helps == null) {
                helps = new byte[]{0};
            }

            request.setBody(helps);
        }

        request.getHeader().getControl().setKey(message.getKey());
        request.writeTo(context.buffer);
        androidx.activity.b_2.y(context.davmParameter);
        context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendMessage();
        return true;
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame body, DummyDAVMNotification notification) {
        onDavmMessage(null, body, null);
    }

    /**
     * Numbers the menus from 1 and sets type and subsystem on each. Their text is replaced only
     * when the service returns exactly two values per menu; otherwise the untranslated menus are
     * returned. A null or empty array comes back unchanged without a service call.
     */
    public final TSLMenuMessage.TSLMenu[] translateMenus(TSLMenuMessage.TSLMenu[] menus) {
        if (menus == null || menus.length == 0) {
            return menus;
        }

        TranslateParameter parameter = new TranslateParameter();
        parameter.transKeys = new ArrayList<>();
        int id = 1;
        for (TSLMenuMessage.TSLMenu menu : menus) {
            parameter.transKeys.add(menu.title);
            parameter.transKeys.add(menu.description);
            menu.id = id++;
            // The ALERT category value is the fallback for both type and subsystem.
            String type = categoryMap.get("ALERT");
            // A path such as X_Y maps X through categoryMap to type and Y to subsystem. If X is
            // mapped and Y is not, subsystem falls back to the ALERT value. A path without '_'
            // gets the fallback for both fields. A path such as X_ splits into one part, so
            // subsystem stays unset.
            if (!TextUtils.isEmpty(menu.path) && menu.path.contains("_")) {
                String[] types = menu.path.split("_");
                if (types.length >= 1) {
                    String key = types[0];
                    key = categoryMap.get(key);
                    if (TextUtils.isEmpty(key)) {
                        key = type;
                    }

                    menu.type = key;
                }

                if (types.length >= 2) {
                    String key = types[1];
                    key = categoryMap.get(key);
                    if (!TextUtils.isEmpty(key)) {
                        type = key;
                    }

                    menu.subsystem = type;
                }
            } else {
                menu.type = type;
                menu.subsystem = type;
            }
        }

        parameter.originLang = "en-US";
        parameter.destLang = CultureSession.getInstance().getCulture();
        parameter.category = "TESLA";
        // The hash covers only the translation keys, languages and category. A repeat request
        // therefore returns lastMenus, not the array that was just numbered and typed.
        String md5 = FileUtils.getMD5FromString(JSON.toJSONString(parameter));
        if (!TextUtils.isEmpty(lastMd5) && !TextUtils.isEmpty(md5) && md5.equals(lastMd5) && lastMenus != null) {
            DiagLog.info("TSL menu use last request translate result.");
            return lastMenus;
        }

        StateResult result = CloudServices.getInstance().getAuthSvc().translate(parameter);
        if (result.isSuccess() && result.data != null && ((TranslateResult) result.data).transValues != null
                && ((TranslateResult) result.data).transValues.length > 0
                && ((TranslateResult) result.data).transValues.length == menus.length * 2) {
            // With two menus, values 0 and 1 are the first menu's title and description, and
            // values 2 and 3 are the second menu's.
            for (int i = 0; i < menus.length; i++) {
                menus[i].title = ((TranslateResult) result.data).transValues[i * 2];
                menus[i].description = ((TranslateResult) result.data).transValues[i * 2 + 1];
            }

            // Only a successful translation refreshes the cache.
            lastMd5 = md5;
            lastMenus = menus;
            DiagLog.info("TSL menu request new translate result.");
            return menus;
        } else {
            DiagLog.info("TSL menu request new translate result error.");
            return menus;
        }
    }
}
