/*
 * Offers DNS helpers: native initialize and daemon start and stop, a list of local interface
 * addresses, and SRV or NAPTR lookups through the dnsjava Lookup class. The static block loads
 * UCLoggerCore, UCUtilsCore and DNS, and then turns on dnsjava verbose output. resolveDNSHost
 * flattens each record into a row of strings, so results come back as a plain String[][].
 */
package com.belrito.dns;

import android.text.TextUtils;

import com.belrito.core.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;

public class DnsUtils {
    final static public String TAG = "DnsUtils";

    public static native void initialize();
    public static native boolean startDaemon();
    public static native boolean stopDaemon();

   static {
       System.loadLibrary("UCLoggerCore");
       System.loadLibrary("UCUtilsCore");
       System.loadLibrary("DNS");

        System.setProperty("dnsjava.options", "verbose=true");
   }
    
   /**
    * The RTV values are the standard DNS record type codes: A 1, AAAA 28, SRV 33, NAPTR 35. Only
    * SRV and NAPTR are handled by resolveDNSHost.
    */
   public static final int RTV_Undefined = -1;
   public static final int RTV_A = 1;
   public static final int RTV_AAAA = 28;
   public static final int RTV_SRV = 33;
   public static final int RTV_NAPTR = 35;

    public static String[] getIPAddresses() {
        ArrayList<String> result = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                Enumeration<InetAddress> inets = iface.getInetAddresses();
                while (inets.hasMoreElements()) {
                    // Each entry is the address text, then " / ", then the interface name, with
                    // one entry per address on every interface.
                    result.add(inets.nextElement().getHostAddress().toString() + " / " + iface.getName());
                }
            }
        } catch (SocketException ex) {
            Logger.v(TAG, "CONN_MGR Local address getIPAddresses failed");
            ex.printStackTrace();
        }

        // A SocketException or having no interfaces gives an empty array, never null.
        return result.toArray(new String[result.size()]);
    }

    public static void printIPAddresses(String[] ips) {
        // A null array throws NullPointerException here.
        int size = ips.length;
        for (int i = 0; i < size; i++) {
            Logger.v(TAG, "CONN_MGR Local address: " + ips[i]);
        }
    }

    public static String[][] resolveDNSHost(int rtv, String hostName) {
        if (TextUtils.isEmpty(hostName)) {
            Logger.v(TAG, "DNS_MGR empty host, type: " + rtv);
            return null;
        }

        int fields = 0;
        // Only SRV rows (5 fields) and NAPTR rows (2 fields) are supported; every other type,
        // including A and AAAA, returns null.
        switch (rtv) {
        case RTV_SRV:
            rtv = RTV_SRV;
            fields = 5;
            break;
        case RTV_NAPTR:
            rtv = 35;
            fields = 2;
            break;
        default:
            Logger.v(TAG, "DNS_MGR bad type: " + rtv);
            return null;
        }

        String[][] res = null;
        try {
            Lookup lookup = new Lookup(hostName, rtv);
            Record[] resArray = lookup.run();
            int errorCode = lookup.getResult();

            // 0 is dnsjava's Lookup.SUCCESSFUL; any other result is logged and null is returned.
            if (errorCode == 0) {
                // There is one row per record; for example, two SRV answers give a 2 by 5 array of
                // target, port, priority, weight and TTL.
                res = new String[resArray.length][fields];
                int i = 0;
                for(Record rr : resArray) {
                    String[] tmp = new String[fields];

                    switch (rtv) {
                        case 33:
                            SRVRecord srv = (SRVRecord)rr;
                            tmp[0] = srv.getTarget().toString();
                            tmp[1] = Long.toString(srv.getPort());
                            tmp[2] = Long.toString(srv.getPriority());
                            tmp[3] = Long.toString(srv.getWeight());
                            tmp[4] = Long.toString(srv.getTTL());
                            break;
                        case 35:
                            // NAPTR rows hold only the service and the replacement name.
                            NAPTRRecord naptr = (NAPTRRecord) rr;
                            tmp[0] = naptr.getService().toString();
                            tmp[1] = naptr.getReplacement().toString();
                            break;
                    }

                    res[i++] = tmp;
                }
            } else {
                Logger.e(TAG, "DNS_MGR Bad result: " + errorCode + ", error: " + lookup.getErrorString());
            }

        } catch(Exception ex) {
            // An exception thrown after res is allocated still returns res, with the rows not yet
            // filled left null.
            Logger.e(TAG, "DNS_MGR " + ex.getMessage());
        }

        return res;
    }
}
