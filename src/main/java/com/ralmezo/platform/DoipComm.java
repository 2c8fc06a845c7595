/*
 * Static helpers for Ethernet diagnostics over one shared NetworkSocketManager. broadcast sends a
 * UDP datagram to each broadcast address on eth0 and collects the replies per sender IP. connect
 * opens a socket and returns an integer handle, which send, receive, isConnect and destroy then
 * use to look up the connection in the manager's map.
 */
package com.ralmezo.platform;

import android.net.Network;
import android.util.Log;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.NetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.vci.NetworkSocketManager;

public class DoipComm {
    private static final String TAG = "DoipComm";


    /**
     * Holds the datagram socket used by broadcast and the handle-to-connection map.
     */
    private static NetworkSocketManager client = new NetworkSocketManager();

    /**
     * Waits 2.5 s before sending. A later reply from the same host overwrites the earlier one, and
     * the returned map may be empty. A null txData throws inside the try, so nothing is sent but
     * the listening phase still runs.
     */
    public static HashMap<Integer, byte[]> broadcast(int port, byte[] txData) {

        CommonUtils.sleep(2500);

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Only interfaces whose display name is eth0, ignoring case, are used.
                if (!networkInterface.getDisplayName().equalsIgnoreCase("eth0")) {
                    continue;
                }
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                if (interfaceAddresses == null || interfaceAddresses.size() == 0) {
                    continue;
                }
                for (Iterator<InterfaceAddress> iterator = interfaceAddresses.iterator(); iterator.hasNext(); ) {
                    InterfaceAddress interfaceAddress = iterator.next();
                    // IPv6 interface addresses have no broadcast address and are skipped.
                    InetAddress inDress = interfaceAddress.getBroadcast();
                    if (inDress == null) {
                        continue;
                    }
                    Log.d("c", "socket  host send--->" + networkInterface.getDisplayName() + "," + inDress.getHostAddress());
                    StringBuilder stringBuilder = new StringBuilder();
                    if (txData != null && txData.length > 0) {
                        for (int i = 0; i < txData.length; i++) {
                            stringBuilder.append(String.format(Locale.ENGLISH, "%02X ", (txData[i] & 0xff)));
                        }
                    }
                    Log.d("c", "socket  send--->" + stringBuilder.toString());
                    DatagramSocket datagramSocket = client.datagramSocket;
                    DatagramPacket packet = new DatagramPacket(txData, txData.length, inDress, port);
                    datagramSocket.send(packet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // collect the answers of all responders for 5 seconds, keyed by their IP
        byte[] buffer = new byte[4096];
        HashMap<Integer, byte[]> map = new HashMap<>();
        long starttime = System.currentTimeMillis();
        // The deadline is checked only between receives, so a blocking receive can stretch the
        // phase past 5 s.
        while (System.currentTimeMillis() - starttime < 5000) {
            DatagramPacket packetRx = new DatagramPacket(buffer, buffer.length);
            try {
                client.datagramSocket.receive(packetRx);
            } catch (IOException e) {
                // A receive failure, such as a socket timeout, is logged and the loop keeps
                // waiting until the deadline.
                Log.d("c", " UDP NO DATA:" + e.getMessage());
                continue;
            }
            // Copies only the received length, so reusing buffer on the next receive does not
            // change stored replies.
            byte[] ret = Arrays.copyOf(packetRx.getData(), packetRx.getLength());
            int key = NetworkUtils.ipToInt(packetRx.getAddress().getHostAddress());
            map.put(key, ret);
            String hostAddress;
            try {
                hostAddress = InetAddress.getByAddress(packetRx.getAddress().getAddress()).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                hostAddress = null;
            }
            Log.d("c", "receive msg:" + hostAddress + "," + key + " ,receive len=" + packetRx.getLength());
        }

        if (map.size() > 0) {
            for (Map.Entry entry : map.entrySet()) {
                System.out.println("key=====:" + entry.getKey() + ",vaule====:" + ((byte[]) entry.getValue()).length);
            }
        }
        return map;
    }


    public static void setCommTimeout(int socketHandle, int timeout) {
    }


    /**
     * Returns false for an unknown handle, otherwise true. Socket, input and output are closed
     * separately, so one failing close does not skip the rest. The map entry is kept, so isConnect
     * afterwards reports false because the socket is closed.
     */
    public static boolean destroy(int socketHandle) {
        boolean ret = true;

        if (client.connections.get(socketHandle) == null) {
            return false;
        }
        NetworkSocketManager.SocketConnection connection = (client.connections.get(socketHandle));
        if (connection.socket != null) {
            try {
                connection.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (connection.input != null) {
            try {
                connection.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (connection.output != null) {
            try {
                connection.output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }


    /**
     * True only for a known handle whose socket is connected and not closed. An unknown handle is
     * logged and gives false.
     */
    public static boolean isConnect(int socketHandle) {
        boolean ret = false;

        if (!client.connections.containsKey(socketHandle)) {
            Log.e("c", "send unknown socket:" + socketHandle);
        } else {
            NetworkSocketManager.SocketConnection connection = client.connections.get(socketHandle);
            if (connection.socket != null && connection.socket.isConnected() && !connection.socket.isClosed()) {
                ret = true;
            }
        }

        return ret;
    }


    /**
     * Performs one read of up to 4096 bytes; a read of 12 bytes returns a 12-byte array. It
     * returns an empty array for an unknown handle, an unconnected socket, an I/O error, or end of
     * stream (-1).
     */
    public static byte[] receive(int socketHandle) {
        byte[] ret = {};

        if (!client.connections.containsKey(socketHandle)) {
            Log.e("c", "read unknown socket:" + socketHandle);
        } else {
            NetworkSocketManager.SocketConnection connection = client.connections.get(socketHandle);
            if (connection != null && connection.socket != null && connection.socket.isConnected()) {
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                try {
                    bytesRead = connection.input.read(buffer, 0, buffer.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bytesRead < 0) {
                    return ret;
                }

                byte[] data = Arrays.copyOf(buffer, bytesRead);
                return data;
            }
        }

        return ret;
    }


    /**
     * True only after write and flush both succeed. Null or empty data, a missing output stream,
     * or an unconnected socket give false.
     */
    public static boolean send(int socketHandle, byte[] bs) {
        boolean ret = false;

        if (!client.connections.containsKey(socketHandle)) {
            Log.e("c", "send unknown socket:" + socketHandle);
        } else {
            NetworkSocketManager.SocketConnection connection = client.connections.get(socketHandle);
            if (connection.socket != null && connection.socket.isConnected() && bs != null && bs.length != 0) {
                if (connection.output != null) {
                    try {
                        connection.output.write(bs);
                        connection.output.flush();
                        ret = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ret;
    }


    /**
     * The handle is the map size plus one; for example, with two stored connections the new one
     * gets 3. The result is -1 if no connection was made or an exception occurred.
     */
    public static int connect(byte protocol, int ip, int port) {
        int ret = -1;

        String ipstr = NetworkUtils.intToIp(ip);
        Log.d(TAG, "connect:" + ipstr);

        try {
            Network net = client.findEthernetNetwork();
            int id = client.connections.size() + 1;
            NetworkSocketManager.SocketConnection connection = NetworkSocketManager.SocketConnection.connect(ipstr, port, net);
            if (connection != null) {
                client.connections.put(id, connection);
                ret = id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Hex-dumps the first len bytes under the given tag. It logs nothing for null or empty data.
     */
    private static void logs(byte[] data, String tag, int len) {
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder(data.length * 3);
            for (int i = 0; i < len; i++)
                sb.append(String.format(Locale.ENGLISH, "%02X ", (data[i] & 0xff)));
            Log.d(tag, sb.toString());
        }
    }

}
