package screen;

/**
 * Told when the screen turns on (0) or off (1).
 */
public interface ScreenStateListener {

    void onScreenState(int state);
}
