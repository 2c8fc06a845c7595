/*
 * Ticket request that carries only the product serial number.
 */
package com.draronex.dcloud.parameter;

public class GetLanguageInfoParameter extends TicketParameter {
    public String ProductSN;
}
