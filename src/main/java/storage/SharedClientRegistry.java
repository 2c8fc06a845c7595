package storage;

import com.draronex.diagnostic.framework.AppContext;

/**
 * The one DatabaseHelper the database services share (the store of DummyServiceBase's no-argument
 * constructor).
 */
public final class SharedClientRegistry {
    public static volatile DatabaseHelper instance;

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (SharedClientRegistry.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(AppContext.getContext());
                }
            }
        }
        return instance;
    }
}
