package app.message;

import app.vin.VehicleDbHandlerContext;

import core.BaseMessage;

/**
 * One step of a session's message handling; it hands the message on with context.proceed.
 */
public interface MessageHandler {

    void dispatch(VehicleDbHandlerContext context, BaseMessage message);
}
