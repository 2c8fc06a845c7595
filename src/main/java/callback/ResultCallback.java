/*
 * Callback contract with two hooks: one takes a text message and one signals completion.
 */
package callback;

public interface ResultCallback {
    void onMessage(String message);

    void onComplete();
}
