package listener;

import app.vci.PacketFrame;

/**
 * What a zoo processor answers through: the reply frame back to the VM, or a body for the page.
 */
public interface ZooCallback {
    void sendResponse(PacketFrame packetFrame);

    void sendBody(String body);
}
