package notify;

/**
 * Told by SelfTester: first the list of test items (code 0), then each item's code and result.
 */
public interface SelfTestNotify {

    void onResult(String item, int code, boolean result);
}
