package app.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.PrintWriter;

/**
 * Manages loaders attached to a particular {@link LifecycleOwner}.
 */
public abstract class LoaderManager {
    /**
     * Retrieve a {@link LoaderManager} for the specified {@link LifecycleOwner}.
     *
     * @param owner The lifecycle owner of the LoaderManager, such as an Activity or Fragment.
     */
    public static <T extends LifecycleOwner & ViewModelStoreOwner> LoaderManager getInstance(
            T owner) {
        // Builds a new LoaderStore on every call; the bound on T means the caller must pass an
        // object that is both a lifecycle owner and a view model store owner.
        return new LoaderStore(owner, owner.getViewModelStore());
    }

    /**
     * Print the LoaderManager's state into the given stream.
     *
     * @param prefix Text to print at the front of each line.
     * @param writer The PrintWriter to which you should dump your state.
     */
    @Deprecated
    public abstract void dump(String prefix, PrintWriter writer);
}
