/*
 * Screen shown after a crash: it applies the saved locale, shows full-screen content with the
 * error details read from the launching intent, and keeps the crash configuration from that intent
 * for the restart and finish buttons.
 */
package com.peldatix;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AppSettings;
import com.ralmezo.ANYMOBIL.R;

import java.util.Objects;

import app.handlers.CrashErrorClickListener;

import crash.CrashHandler;

import crashconfig.CrashConfig;

public class CrashErrorActivity extends AppCompatActivity implements View.OnClickListener {

    public AppCompatTextView errorText;
    public CrashConfig crashConfig;

    @Override
    public void onClick(View v) {
        // The clicked view is disabled while its action runs and enabled again at the end, which
        // blocks repeat taps during handling.
        v.setEnabled(false);
        switch (v.getId()) {
            case R.id.btn_restart:
                // Restart needs both a configuration and a restart target; otherwise the click
                // does nothing.
                if (this.crashConfig != null && this.crashConfig.getRestartTarget() != null) {
                    CrashHandler.restartApplication(CrashErrorActivity.this, crashConfig);
                }
                break;
            case R.id.btn_finish:
                if (this.crashConfig != null) {
                    Application application = CrashHandler.application;
                    if (this.crashConfig.getFinishListener() != null) {
                        Objects.requireNonNull(this.crashConfig.getFinishListener());
                    }
                    // The activity finishes before the application is closed; without a
                    // configuration neither happens.
                    finish();
                    CrashHandler.closeApplication();
                }
                break;
        }
        v.setEnabled(true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates with the configured culture.
        DeviceInfo.updateConfiguration4Local(this, AppSettings.culture);
        setContentView(R.layout.activity_crash_error);

        ImmersionBar.with(this)
                .fullScreen(true)
                .transparentBar()
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .navigationBarDarkIcon(true)
                .hideBar(BarHide.FLAG_SHOW_BAR)
                .keyboardEnable(true)
                .init();

        errorText = findViewById(R.id.tv_error_content);

        AppCompatButton btn_restart = findViewById(R.id.btn_restart);
        // Both buttons get a CrashErrorClickListener bound to this activity, told apart only by
        // the second argument.
        btn_restart.setOnClickListener(new CrashErrorClickListener(this,0));

        AppCompatButton btn_finish = findViewById(R.id.btn_finish);
        btn_finish.setOnClickListener(new CrashErrorClickListener(this,1));

        CrashHandler.readStackTrace(this.getIntent());
        getIntent().getStringExtra("cat.ereza.customactivityoncrash.EXTRA_ACTIVITY_LOG");

        String errorInformation;
        errorInformation = CrashHandler.getErrorDetails(this, getIntent());
        // crashConfig stays null if the intent carries none, and both button actions then do
        // nothing.
        this.crashConfig = CrashHandler.getConfigFromIntent(getIntent());
        errorText.setText(errorInformation);
    }
}
