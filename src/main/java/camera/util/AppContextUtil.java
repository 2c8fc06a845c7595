/*
 * Turns any context into the application context and, on API 30 and up, keeps the caller's
 * attribution tag by wrapping the result with createAttributionContext. getApplication starts from
 * that attributed context and follows getBaseContext links until it meets an Application. It
 * returns null if the chain reaches a context that is not a ContextWrapper first.
 */
package camera.util;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public final class AppContextUtil {
    public static Context getAttributedContext(Context context) {
        String readAttributionTag;
        Context attributeContext = context.getApplicationContext();
        // Because || short-circuits, the tag is read only on API 30 or higher, where
        // getAttributionTag exists. A missing tag also yields the bare application context.
        return Build.VERSION.SDK_INT < 30 || (readAttributionTag = AttributionHelper.readAttributionTag(context)) == null ? attributeContext : AttributionHelper.attributeContext(attributeContext, readAttributionTag);
    }

    public static Application getApplication(Context context) {
        Application application = null;
        Context current = getAttributedContext(context);
        // walks the wrapper chain down to the Application, keeping attribution tags
        while (current instanceof ContextWrapper) {
            if (current instanceof Application) {
                application = (Application) current;
                break;
            }
            ContextWrapper contextWrapper = (ContextWrapper) current;
            current = contextWrapper.getBaseContext();
            // The tag comes from the wrapper just left, not from its base, so each step hands the
            // outer tag down the chain.
            if (Build.VERSION.SDK_INT >= 30) {
                String tag = AttributionHelper.readAttributionTag(contextWrapper);
                if (tag != null) {
                    current = AttributionHelper.attributeContext(current, tag);
                }
            }
        }
        return application;
    }
    
    public static final class AttributionHelper {
        public static String readAttributionTag(Context context) {
            return context.getAttributionTag();
        }

        public static Context attributeContext(Context context, String attributionTag) {
            return context.createAttributionContext(attributionTag);
        }
    }
}
