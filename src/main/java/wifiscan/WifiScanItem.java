package wifiscan;

/**
 * One network of a Wi-Fi scan, as sent to the web UI.
 */
public final class WifiScanItem {

    public String ssid;
    public String bssid;
    // signal level in dBm
    public int level;
    public int frequency;
    // security as the access point reports it, e.g. "[WPA2-PSK-CCMP][ESS]"
    public String capabilities;
    // true when connecting needs a password
    public boolean secured;
}
