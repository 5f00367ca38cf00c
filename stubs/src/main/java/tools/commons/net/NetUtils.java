// Stand-in for the maker's tools library: network helpers.
package tools.commons.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.jetbrains.annotations.NotNull;

public final class NetUtils {
    private NetUtils() {
    }

    /** The first IPv4 address of an interface that is up and is not the loopback. */
    @NotNull
    public static InetAddress getAnyLocalIP() throws NetException {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            throw new NetException("can't list network interfaces", e);
        }
        throw new NetException("no IPv4 address on a non-loopback interface");
    }
}
