/*
 * Ticket request for categories by product serial, language code and a long Timestamp.
 */
package com.draronex.dcloud.parameter;

public class GetEVCategoryParameter extends TicketParameter {
    public String ProductSN;
    public String LanguageCode;
    public long Timestamp;
}
