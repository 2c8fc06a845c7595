/*
 * Groups two session requests: one sends VW pin Data under a SubSys and PayId, the other asks
 * about a RequestID within a SubSys.
 */
package com.draronex.dcloud.parameter;

public class AdvanceQueueAlgParameter {
    public static class VWPinParameter extends SessionParameter {
        public String SubSys;
        public String PayId;
        public String Data;
    }

    public static class VWPinStateParameter extends SessionParameter {
        public String SubSys;
        public String RequestID;
    }
}
