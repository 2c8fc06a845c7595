package settings.locale.culture.session;

import com.draronex.settings.AppSettings;

/**
 * The culture of the running session, as AppSettings.culture holds it after start-up and after
 * each language change.
 */
public final class CultureSession {
    public static final CultureSession instance = new CultureSession();

    public static CultureSession getInstance() {
        return instance;
    }

    public String getCulture() {
        return AppSettings.culture;
    }
}
