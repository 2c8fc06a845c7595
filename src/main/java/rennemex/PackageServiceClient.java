/*
 * Client for the diagnostic package service, bound through SERVICE_ACTION, that forwards package
 * queries to ServiceClientBase. Several overrides first reject empty code numbers, cultures or
 * package ids by returning null or false, and the rest delegate unchanged. Service notifications
 * arrive as JSON and the shared PackageConverter parses them into
 * DiagnosticPackageServiceNotification objects.
 */
package rennemex;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.framework.SimplePackageInfo;
import com.draronex.diagnostic.framework.StorePackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceInvokeNotificationConverter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;

import app.service.client.ServiceClientBase;

public final class PackageServiceClient extends ServiceClientBase<java.io.Serializable, DiagnosticPackageServiceNotification> {
    /**
     * A single stateless converter instance is shared by every client and handed to the base
     * constructor.
     */
    public static final PackageConverter CONVERTER = new PackageConverter();
    public static final String DEFAULT_NAME = "DownloadServiceClient";
    public static final String SERVICE_ACTION = "draronex.service.action.DIAGNOSTIC_PACKAGE";
    public static final String SERVICE_API_GET_PACKAGE = "draronex.dpack.getpackage";
    public static final String SERVICE_API_GET_PACKAGE_TREE = "draronex.dpack.getpackagetree";
    public static final String SERVICE_API_INSTALL = "draronex.dpack.install";
    public static final String SERVICE_API_LOADING_FINISH = "draronex.dpack.loading.finish";
    public static final String SERVICE_API_RUN = "draronex.dpack.run";
    public static final String SERVICE_API_SET_CULTURE = "draronex.dpack.setculture";
    public static final String SERVICE_API_STOP = "draronex.dpack.stop";
    public static final String SERVICE_API_UNINSTALL = "draronex.dpack.uninstall";

    public PackageServiceClient(Context context, IServiceClientNotify iServiceClientNotify) {
        // The base is wired to the action, the notifier and the converter before the client's name
        // is set.
        super(context, SERVICE_ACTION, iServiceClientNotify, CONVERTER);
        String strName = "PackageManager";
        if (TextUtils.isEmpty(strName)) {
            strName = DEFAULT_NAME;
        }
        setName(strName);
    }

    @Override
    public final SimplePackageInfo filterByCulture(String codeNo, String culture) {
        // Both the code number and the culture must be non-empty; otherwise the lookup returns
        // null without consulting the base client.
        if (TextUtils.isEmpty(codeNo) || TextUtils.isEmpty(culture)) {
            return null;
        }
        return super.filterByCulture(codeNo, culture);
    }

    @Override
    public final SimplePackageInfo filterByCultureWithSerialNo(String codeNo, String culture) {
        // Same guard as filterByCulture, applied before the serial-number variant of the lookup.
        if (TextUtils.isEmpty(codeNo) || TextUtils.isEmpty(culture)) {
            return null;
        }
        return super.filterByCultureWithSerialNo(codeNo, culture);
    }

    @Override
    public final boolean hasPackageByCulture(String codeNo, String culture) {
        // Empty arguments report that no package exists, without querying.
        if (TextUtils.isEmpty(codeNo) || TextUtils.isEmpty(culture)) {
            return false;
        }
        return super.hasPackageByCulture(codeNo, culture);
    }

    @Override
    public final StorePackageInfo getStorePackage(String codeNo) {
        // This lookup has no empty-argument guard, so codeNo goes to the base client as given.
        return super.getStorePackage(codeNo);
    }

    @Override
    public final StorePackageInfo getStorePackageByCulture(String codeNo, String culture) {
        // Neither argument is checked here, unlike the filter methods above.
        return super.getStorePackageByCulture(codeNo, culture);
    }

    @Override
    public final SimplePackageInfo getPackageInfoEx(String packageId) {
        // An empty package id returns null instead of being sent to the base client.
        if (TextUtils.isEmpty(packageId)) {
            return null;
        }
        return super.getPackageInfoEx(packageId);
    }

    @Override
    public final boolean isLoadPackageComplete() {
        // The loading state comes entirely from the base client.
        return super.isLoadPackageComplete();
    }

    // Parses service notifications from their JSON form.
    public static final class PackageConverter implements IServiceInvokeNotificationConverter {
        @Override
        public final ServiceInvokeNotification convertFromJSON(String json) {
            // Every notification is parsed as DiagnosticPackageServiceNotification, whatever API
            // produced it. Malformed JSON makes fastjson throw.
            return JSON.parseObject(json, DiagnosticPackageServiceNotification.class);
        }
    }
}
