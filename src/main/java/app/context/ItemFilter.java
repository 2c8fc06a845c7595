/*
 * A predicate whose matching rule is picked by kind at construction and applied against the fixed
 * operand. test casts both the operand and the argument to the types that kind expects, so a
 * mismatched pair throws ClassCastException. Kinds 0 to 3 have their own rules, and any other kind
 * compares culture ids.
 */
package app.context;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.PromptDTO;
import com.draronex.appcore.localpack.RemotePackageState;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.model.X2.AppCulture;

import java.io.File;
import java.util.Locale;
import java.util.function.Predicate;

public final class ItemFilter implements Predicate<Object> {
    public final int kind;
    public final Object operand;

    @Override
    public final boolean test(Object obj) {
        int kind = this.kind;
        boolean condition = false;
        switch (kind) {
            case 0:
                DownloadNotification notification = (DownloadNotification) this.operand;
                RemotePackageState remotePackageState = (RemotePackageState) obj;
                // Matches only when the dependencies string is non-empty and equals the
                // notification's user state, so two empty values never match.
                if (!TextUtils.isEmpty(remotePackageState.getDependencies())
                        && remotePackageState.getDependencies().equals(notification.getUserState())) {
                    condition = true;
                }
                return condition;
            case 1:
                PromptDTO promptDTO = (PromptDTO) this.operand;
                return ((PromptDTO) obj).getName().equals(promptDTO.getName());
            case 2:
                DiagnosticPackageInfo packageInfo = (DiagnosticPackageInfo) this.operand;
                String str = (String) obj;
                // This test is inverted: it is true for every culture string except the package's
                // selected one.
                return !str.equals(packageInfo.getSelectedCulture());
            case 3:
                File file = (File) this.operand;
                String str1 = (String) obj;
                String filename = file.getName();
                // ENGLISH keeps lowercasing independent of the device locale. For example, file
                // "Engine_v2.bin" with argument "engine" matches because "engine_v2.bin" starts
                // with "engine_", while "engines.bin" does not.
                Locale locale = Locale.ENGLISH;
                return filename.toLowerCase(locale).startsWith(str1.toLowerCase(locale) + "_");
            default:
                AppCulture appCulture = (AppCulture) this.operand;
                AppCulture appCulture1 = (AppCulture) obj;
                // A null or empty id never matches.
                if (!TextUtils.isEmpty(appCulture1.id) && appCulture1.id.equals(appCulture.id)) {
                    condition = true;
                }
                return condition;
        }
    }

    public ItemFilter(Object operand, int kind) {
        this.kind = kind;
        this.operand = operand;
    }
}
