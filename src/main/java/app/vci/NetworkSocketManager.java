/*
 * Networking helpers: findEthernetNetwork picks the network whose link interface is eth0, and
 * SocketConnection.connect opens a TCP connection, optionally bound to such a network, returning
 * the socket with its streams. The constructor takes the application context from AppContext and
 * opens a UDP socket with a 1000 ms read timeout.
 */
package app.vci;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public final class NetworkSocketManager {

    public Context context;
    public DatagramSocket datagramSocket;
    public HashMap<Integer, SocketConnection> connections = new HashMap<>();

    /**
     * 查找接口名为 eth0 的网络
     */
    public final Network findEthernetNetwork() {
        // Requires the constructor to have set context; a null context makes this line throw a
        // NullPointerException.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] allNetworks = cm.getAllNetworks();
        if (allNetworks == null || allNetworks.length == 0) {
            Log.d("c", "Bind process to network fail, eth0 network n/a");
            return null;
        }

        // Returns the first network whose interface name is exactly eth0; the fail message below
        // is logged for each other network while the scan goes on, and null is returned when none
        // matches.
        for (Network network : allNetworks) {

            LinkProperties linkProperties = cm.getLinkProperties(network);
            if (linkProperties == null || TextUtils.isEmpty(linkProperties.getInterfaceName())
                || !linkProperties.getInterfaceName().equals("eth0")) {
                Log.d("c", "Bind process to network fail, eth0 linkProperties n/a");
                continue;
            }

            Log.d("c", "LinkProperties:" + linkProperties);

            Log.d("c", "Binding to network " + network + ":eth0");
            return network;
        }
        return null;
    }

    public static final class SocketConnection {

        public Socket socket;
        public InputStream input;
        public OutputStream output;

        public static SocketConnection connect(String ipAddress, int port, Network network) {
            Socket socket = null;
            try {
                socket = new Socket();
                InetSocketAddress remoteAddress = new InetSocketAddress(ipAddress, port);

                // configure options BEFORE connect
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                // bind to network BEFORE connect
                if (network != null) {
                    // Network.bindSocket works only on a socket that is not yet connected; with a
                    // null network the socket uses the default routing.
                    network.bindSocket(socket);
                }
                // connect with timeout
                socket.connect(remoteAddress, 5000); // 5s timeout

                InputStream inputStream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();
                SocketConnection connection = new SocketConnection();
                connection.socket = socket;
                connection.input = inputStream;
                connection.output = outputStream;
                return connection;
            } catch (Exception exception) {
                exception.printStackTrace();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception closeException) {
                        closeException.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    public NetworkSocketManager() {
        try {
            this.context = AppContext.getContext();
            // If opening the UDP socket fails, the error is printed and datagramSocket stays null
            // while context is already set.
            this.datagramSocket = new DatagramSocket();
            this.datagramSocket.setSoTimeout(1000);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
