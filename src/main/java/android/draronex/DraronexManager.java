/*
 * Gives callers one plain method per device action (LED control, reboot and shutdown, Wi-Fi,
 * hotspot, Ethernet and IP settings, and the logo). Each method forwards straight to the
 * IxtoolService passed to the constructor and lets its RemoteException propagate. The class keeps
 * no other state, so the order of calls is whatever the service itself requires.
 */
package android.draronex;

import android.content.Context;
import android.os.RemoteException;

public class DraronexManager {
    private Context mContext;
    private IxtoolService itlSerivce;

    /**
     * The service is stored unchecked; if it is null, every later call throws
     * NullPointerException.
     */
    public DraronexManager(Context context, IxtoolService iServise) {
        this.itlSerivce = iServise;
    }

    public void writeLed(int led, int val) throws RemoteException {
        this.itlSerivce.writeLed(led, val);
    }

    public void openLed(String color) throws RemoteException {
        this.itlSerivce.openLed(color);
    }

    public void closeLed(String color) throws RemoteException {
        this.itlSerivce.closeLed(color);
    }

    public void reboot() throws RemoteException {
        // The reason string is fixed to "reboot"; callers cannot choose another.
        this.itlSerivce.reboot("reboot");
    }

    public void shutdown() throws RemoteException {
        // Passes the fixed values false, "shutdown" and false as the interface's isComfirm, val
        // and z.
        this.itlSerivce.shutdown(false, "shutdown", false);
    }

    public void setWifiEnabled(boolean bool) throws RemoteException {
        this.itlSerivce.setWifiEnabled(bool);
    }

    public void setLogo(String val) throws RemoteException {
        this.itlSerivce.setLogo(val);
    }

    public void setHostapdon() throws RemoteException {
        this.itlSerivce.setHostapdon();
    }

    public void setHostapdoff() throws RemoteException {
        this.itlSerivce.setHostapdoff();
    }

    /**
     * Returns the service's answer unchanged; through a Proxy that answer is true when the reply
     * int is nonzero.
     */
    public boolean setEthon(String bool) throws RemoteException {
        return this.itlSerivce.setEthon(bool);
    }

    public void setHostapd(String ap, String pwd) throws RemoteException {
        this.itlSerivce.setHostapd(ap, pwd);
    }

    /**
     * Maps to setEspState, and setEth0 below maps to setEthState.
     */
    public void setEsp0(boolean option) throws RemoteException {
        this.itlSerivce.setEspState(option);
    }

    public void setEth0(boolean option) throws RemoteException {
        this.itlSerivce.setEthState(option);
    }

    //自动获取ip
    public void setEthdhcp() throws RemoteException {
        this.itlSerivce.setEthdhcp();
    }

    public void setIPaddress(String ipaddr, String netmask, String gateway,
            String dns1, String dns2) throws RemoteException {
        this.itlSerivce.setIPaddress(ipaddr, netmask, gateway, dns1, dns2);
    }
    public void setDoIPaddress(String ipaddr, String netmask, String gateway,
                             String dns1) throws RemoteException {
        this.itlSerivce.setDoIPaddress(ipaddr, netmask, gateway, dns1);
    }
}
