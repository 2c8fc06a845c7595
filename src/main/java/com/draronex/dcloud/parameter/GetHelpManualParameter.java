/*
 * Ticket request for a help manual by product serial, code, language and timestamp.
 */
package com.draronex.dcloud.parameter;

public class GetHelpManualParameter extends TicketParameter {
    public String ProductSN;
    public String Code;
    public String LanguageCode;
    public long Timestamp;
}
