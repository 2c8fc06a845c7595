package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.DiagnosticMessage;

/**
 * Diagnostic Services Event Listener
 */
public interface DiagnosticListener {
    /**
     * Triggered when diagnostic messages arrive
     *
     * @param diagnosticMessage the arrived {@link DiagnosticMessage}
     */
    void onDiagnosticMessageArrived(DiagnosticMessage diagnosticMessage);

    /**
     * Triggered when user prompt message arrives
     *
     * @param activityId Target Activity ID
     * @param itemId     Target Menu item ID
     * @param eventData  Raw event data
     */
    void onDiagnosticUserMessageArrived(int activityId, int itemId, byte[] eventData);
}
