package com.draronex.diagnostic.fwcom.communicate;

import java.io.IOException;

/**
 * Told when a connection is made (true, null) or lost (false, the cause).
 */
public interface ConnectionStatus {

    void onState(boolean connected, IOException error);
}
