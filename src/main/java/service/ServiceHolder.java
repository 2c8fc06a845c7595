package service;

/**
 * Holds the report store; users lock on the holder while they build a report model.
 */
public final class ServiceHolder {
    public Object store;

    public ServiceHolder(Object store) {
        this.store = store;
    }
}
