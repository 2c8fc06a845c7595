/*
 * Holds the identity a client presents to the service: an id, a name and a notify action. The
 * getters satisfy IClient, and the public setters must be called before registration, because the
 * wrapper reads getId and getNotifyAction at that point.
 */
package app.service.client;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.IClient;

public abstract class AbstractClient<TData extends ServiceInvokeNotification> implements IClient<TData> {
    /**
     * Stays 0 until setId is called; it is the key the service uses for register, invoke and
     * unregister.
     */
    private long id;
    private String name;
    private String notifyAction;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNotifyAction() {
        return notifyAction;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotifyAction(String notifyAction) {
        this.notifyAction = notifyAction;
    }
}
