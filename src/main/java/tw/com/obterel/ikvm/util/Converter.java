package tw.com.obterel.ikvm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class Converter {

    /**
     * Returns the numeric address text for a host name or an IP literal. A host name may need a
     * blocking DNS lookup.
     */
    public static String toIP(String str) {
        StringBuffer strBuf = new StringBuffer();

        StringTokenizer stringtokenizer = new StringTokenizer(str, ".");

        String Addr;
        try {
            InetAddress ipv4Address = InetAddress.getByName(str);

            Addr = ipv4Address.getHostAddress();

        } catch (UnknownHostException e) {
            // unresolvable input is returned unchanged
            Addr = str;
        }

        return Addr;
    }
}
