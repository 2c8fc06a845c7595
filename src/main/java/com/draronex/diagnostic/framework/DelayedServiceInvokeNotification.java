/*
 * Specializes QueueClientResource for ServiceInvokeNotification, passing the constructor's delay
 * unchanged to the superclass.
 */
package com.draronex.diagnostic.framework;

public final class DelayedServiceInvokeNotification extends QueueClientResource<ServiceInvokeNotification> {



    public DelayedServiceInvokeNotification(final long delay) {
        super(delay);
    }


}
