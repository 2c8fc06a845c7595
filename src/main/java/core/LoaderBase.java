package core;

/**
 * Task that loads the native library of a session's package; it does nothing once the session has
 * stopped.
 */
public abstract class LoaderBase<MessageType extends BaseMessage> implements Runnable {

    public final DiagSession session;

    public LoaderBase(DiagSession session) {
        this.session = session;
    }

    /**
     * Returns 0 when the library is loaded, 1 otherwise.
     */
    public abstract int load();

    @Override
    public void run() {
        if (!session.isRunning()) {
            return;
        }
        try {
            load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
