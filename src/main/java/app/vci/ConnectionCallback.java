/*
 * Two outcomes a connection reports: success through onConnected, failure through onError with its
 * exception.
 */
package app.vci;

public interface ConnectionCallback {
    void onConnected();
    void onError(Exception e);
}
