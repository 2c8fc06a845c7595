package control;

import core.DiagMessage;

/**
 * Session control message (type 0) with no content; the code tells the state, 1 when the session's
 * writer is ready.
 */
public final class ControlMessage extends DiagMessage {

    public ControlMessage(int code) {
        this.type = 0;
        this.code = (byte) code;
        this.length = 0;
    }
}
