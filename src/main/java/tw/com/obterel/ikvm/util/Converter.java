/*
 * Turns a host name or address string into numeric IP text through InetAddress, returning the
 * input unchanged when it cannot be resolved.
 */
package tw.com.obterel.ikvm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Converter {

    public static String toIP(String str) {
        String Addr;
        try {
            // Names may need a DNS lookup here, which can block, while literal addresses are only
            // parsed.
            InetAddress address = InetAddress.getByName(str);

            Addr = address.getHostAddress();

        } catch (UnknownHostException e) {
            // unresolvable input is returned unchanged
            Addr = str;
        }

        return Addr;
    }
}
