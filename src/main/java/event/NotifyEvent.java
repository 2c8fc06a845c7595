package event;

/**
 * A session's message event; source is the session that sent it.
 */
public final class NotifyEvent {

    public final Object source;

    public NotifyEvent(Object source) {
        this.source = source;
    }
}
