/*
 * Runs as a polling loop, normally on the session's executor. Each pass asks the transport for one
 * message with argument 2, hands a non-null message to the listener's dispatchMessage, then
 * releases it. The loop ends only when the session stops reporting running. An exception in one
 * pass is printed and the loop carries on.
 */
package app.vm;

import core.BaseMessage;

// Reads messages from the transport while the session is running and hands them to the listener
public final class ChannelReader<MessageType extends BaseMessage> implements Runnable {

    public com.draronex.settings.ProfileManager transport;
    public core.DiagSession session;
    public Listener<MessageType> listener;


    public interface Listener<MessageType extends BaseMessage> {

    }


    public ChannelReader(core.DiagSession session, com.draronex.settings.ProfileManager transport, Listener<MessageType> listener) {
        this.session = session;
        this.transport = transport;
        this.listener = listener;
    }

    @Override
    public final void run() {
        diag.log.DiagLog.infoAlways("%s read start...", "MPRChannel");

        while (session.isRunning()) {
            try {
                // The transport result is cast unchecked to the message type. A null result just
                // ends this pass, so the loop polls again straight away.
                MessageType message = (MessageType)transport.getDiagnosticData(2);
                if (message != null) {
                    if (listener != null) {
                        ((VmSession) listener).dispatchMessage(message);
                    }
                    // The message is released whether or not a listener took it.
                    message.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        diag.log.DiagLog.infoAlways("%s read end...", "MPRChannel");
    }
}
