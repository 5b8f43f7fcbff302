// Stand-in for the host platform (kd.isc.iscb): the name of the server this runs on.
package kd.isc.iscb.util.misc;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetUtil {

    private NetUtil() {
    }

    public static String getServerId() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
