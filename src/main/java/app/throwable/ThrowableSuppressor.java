/*
 * Supplies Kotlin's addSuppressed hook. When the Android SDK level is unknown or at least 19, the
 * call goes to Throwable.addSuppressed; otherwise it goes to the parent's version. SdkVersion
 * reads Build.VERSION.SDK_INT by reflection once, when the class is initialised.
 */
package app.throwable;

import java.lang.reflect.Field;

import util.StoragePaths;

import kotlin.internal.PlatformImplementations;

public class ThrowableSuppressor extends PlatformImplementations
{

    @Override
    public final void addSuppressed(Throwable cause, Throwable exception)
    {
        StoragePaths.checkNotNull(cause, "cause");
        StoragePaths.checkNotNull(exception, "exception");

        // A null level counts as supported, for example off Android, where the class lookup fails;
        // a level of 18 takes the parent path.
        boolean n = SdkVersion.sdkInt == null || SdkVersion.sdkInt >= 19;
        if(n)
        {
            cause.addSuppressed(exception);
        }else{
            super.addSuppressed(cause, exception);
        }
    }

    public static final class SdkVersion
    {
        public static final Integer sdkInt;

        static
        {

            Integer value;
            try
            {
                Class<?> e = Class.forName("android.os.Build$VERSION");
                Field f = e.getField("SDK_INT");
                Object o = f.get(null);
                value = (o instanceof Integer) ? (Integer) o : null;
            } catch (Throwable e)
            {
                value = null;
            }

            // Zero or negative values are treated like a failed lookup and also become null.
            if(value == null || value<=0)
                value = null;
            sdkInt = value;

        }

    }

}
