package com.draronex.diagnostic.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.activity.b_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public final class NetworkUtils {

    /**
     * Returns true only when there is an active network whose capabilities include a Wi-Fi,
     * cellular or Ethernet transport. A missing service, no active network, null capabilities or
     * any other transport, such as Bluetooth alone, gives false. Only the transport type is
     * tested, not whether the network reaches the internet.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    isConnected = true;
                }
            }
        }
        return isConnected;
    }

    public static String calcMaskByPrefixLength(int length) {
        // Java uses only the low five bits of an int shift distance, so 0xffffffff << 32 would
        // stay all ones. Prefix 0 is therefore special-cased to an all-zero mask. Prefix 24 gives
        // 0xffffff00.
        int mask = length == 0 ? 0 : 0xffffffff << (32 - length);
        int partsNum = 4;
        int bitsOfPart = 8;
        int maskParts[] = new int[partsNum];
        int selector = 0x000000ff;

        for (int i = 0; i < partsNum; i++) {
            int pos = i * bitsOfPart;
            // The octet i bytes up from the low end is stored at index 3 - i, so maskParts[0]
            // holds the most significant byte: 0xffffff00 becomes 255, 255, 255, 0. The & 0xff
            // removes the sign bits that >> copies in.
            maskParts[partsNum - 1 - i] = (mask >> pos) & selector;
        }

        String result = b_2.t("").append(maskParts[0]).toString();
        for (int i = 1; i < partsNum; i++) {
            result = b_2.w(result, ".").append(maskParts[i]).toString();
        }
        return result;
    }

    /**
     * Convert {@code byte} IP address to {@code String} IP address
     *
     * @param ip IP address in {@code byte[]} format
     * @return IP address in {@code String} format or <code>null</code> for error.
     */
    public static String byteToIp(byte[] ip) {
        String ipString;

        try {
            // getByAddress accepts only 4- or 16-byte arrays and does no lookup. Any other length
            // raises UnknownHostException, and the method then returns null.
            InetAddress ipv4 = InetAddress.getByAddress(ip);
            ipString = ipv4.getHostAddress();
        } catch (UnknownHostException e) {
            ipString = null;
            e.printStackTrace();
        }
        return ipString;
    }

    /**
     * 获取网关地址
     */
    public static String getGateWay() {
        String gateWay = "0.0.0.0";
        String command = "ip route list table 0";
        Process process = null;
        BufferedReader errReader = null;
        BufferedReader stdReader = null;
        try {
            // exec splits the command on spaces and runs ip directly, without a shell. Only the
            // first line of standard output is read; the error stream is never read, only closed.
            process = Runtime.getRuntime().exec(command);

            errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            stdReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = stdReader.readLine();
            String[] parts = line == null ? new String[0] : line.split("\\s+");
            if (parts.length > 2) {
                gateWay = parts[2];
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (errReader != null) {
                    errReader.close();
                }
                if (stdReader != null) {
                    stdReader.close();
                }
            } catch (IOException e) {
            }
            if (process != null) {
                // The process is destroyed without waiting for it to exit.
                process.destroy();
            }
        }
        return gateWay;
    }

    /**
     * get IPv4 address for interface name;
     *
     * @param ifName display name of interface
     * @return IPv4 address or empty string.
     */
    public static String getIpAddrMaskForInterfaces(String ifName) {
        String ipv4 = "";
        try {
            for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis != null && nis.hasMoreElements(); ) {
                NetworkInterface ni = nis.nextElement();

                // Interfaces match by display name, ignoring case. The first address that is IPv4
                // and not loopback is returned at once, so IPv6 addresses are skipped. No match,
                // or a SocketException, yields the empty string.
                if (ni.getDisplayName().equalsIgnoreCase(ifName)) {
                    Enumeration<InetAddress> ias = ni.getInetAddresses();
                    for (; ias.hasMoreElements(); ) {
                        InetAddress ia = ias.nextElement();
                        if (!ia.isLoopbackAddress() && ia instanceof Inet4Address) {
                            return ia.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return ipv4;
    }

    /**
     * 通过 shell 获取网络接口 [eth0 or eth1 or ...] 的DNS
     *
     * @param interfaceName 目标网络接口名字
     */
    public static String getLocalDNS(String interfaceName) {
        String dns = null;
        Process process = null;
        BufferedReader is = null;
        try {
            // Reads the system property dhcp.<interface>.dns1 through getprop. The result is the
            // first output line, or null when the command prints nothing. An IOException from the
            // command is swallowed.
            String command = "getprop dhcp." + interfaceName + ".dns1";
            process = Runtime.getRuntime().exec(command);
            is = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dns = is.readLine();
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
            process.destroy();
        }
        return dns;
    }

    /**
     * 通过 shell 获取网络接口 [eth0 or eth1 or ...] 的DNS[备选]
     *
     * @param interfaceName 目标网络接口名字
     */
    public static String getLocalDNS2(String interfaceName) {
        String dns = null;
        Process process = null;
        BufferedReader is = null;
        try {
            // Same steps as getLocalDNS, but for the dhcp.<interface>.dns2 property.
            String command = "getprop dhcp." + interfaceName + ".dns2";
            process = Runtime.getRuntime().exec(command);
            is = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dns = is.readLine();
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
            process.destroy();
        }
        return dns;
    }

    /**
     * Convert {@code int} IP address to {@code String} IP address
     *
     * @param ipInt IP address in {@code int} format
     * @return IP address in {@code String} format
     */
    public static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder(15);
        for (int i = 0; i < 4; i++) {
            // The lowest byte is taken first and inserted at the front, so it ends up last. For
            // 0xC0A80001 the builder holds 1, then 0.1, then 168.0.1, then 192.168.0.1. The sign
            // bits that >> shifts in never matter, because each step masks with 0xff.
            sb.insert(0, Long.toString(ipInt & 0xff));
            if (i < 3) {
                sb.insert(0, '.');
            }
            ipInt = ipInt >> 8;
        }
        return sb.toString();
    }

    public static byte[] ipToByte(String host) {
        byte[] ip = null;
        try {
            // getByName parses a literal address without a lookup, but a host name is resolved,
            // possibly over the network. The result has 4 bytes for IPv4 and 16 for IPv6; a failed
            // lookup returns null.
            InetAddress inetAddr = InetAddress.getByName(host); // 根据主机名获取InetAddress对象
            ip = inetAddr.getAddress(); //将网际地址以byte数组形式返回
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * 将字符串IP地址转换欧int型
     *
     * @param host host name or IP address
     * @return IP address in {@code int} format
     */
    public static int ipToInt(String host) {
        int iIp = 0x00000000;
        try {
            InetAddress inetAddr = InetAddress.getByName(host);
            byte[] ip = inetAddr.getAddress();
            for (int b : ip) {
                iIp = iIp << 8 | b & 255;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return iIp;
    }

}
