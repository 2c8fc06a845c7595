/*
 * Request holding ticket, culture info and server fields.
 */
package com.draronex.dcloud.parameter;

public class TicketParameter extends BaseParameter {

    public String Ticket;
    public String CultureInfo;
    public String Server;
}
