/*
 * Hosts the diagnostic package service. The constructor picks the working culture, starting from
 * "en-US" and replaced by the stored user profile's culture when that is non-empty. onCreate
 * builds one DiagnosticPackageServiceImpl from that culture and the inherited client registry,
 * message handler and dispatcher, and publishes it as the binder. onDestroy stops the shared
 * package installer before dropping the impl.
 */
package com.draronex.diagnostic.dpack;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.AIDLService;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ApplicationProfile;

public class DiagnosticPackageService extends AIDLService {
    public DiagnosticPackageService() {
        super();
        this.culture = "en-US";

        ApplicationProfile profile= AdasProfileStore.loadProfile(AppContext.getContext(),true);

        if(profile!=null&& profile.getUserProfile()!=null) {
            if(!TextUtils.isEmpty(profile.getUserProfile().getCulture())){
                this.culture=profile.getUserProfile().getCulture();
            }
        }

        this.stopWhenUnbound = true;
    }

    public DiagnosticPackageServiceImpl serviceImpl;
    public String culture;


    @Override
    public final void onCreate() {
        super.onCreate();

        // A service instance creates its impl only once; the impl is both the request handler and
        // the binder that clients reach.
        if (this.serviceImpl == null) {
            this.serviceImpl = new DiagnosticPackageServiceImpl(this, culture, this.clientRegistry, this.messageHandler,
                    this.requestDispatcher);
            super.binder = this.serviceImpl;
        }
    }

    @Override
    public final void onDestroy() {
        try {

            // Failures while stopping are only printed, so the impl is always cleared and
            // super.onDestroy still runs.
            serviceImpl.getPackageInstaller().stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.serviceImpl = null;
        super.onDestroy();
    }
}
