package com.belrito.dns;

import android.text.TextUtils;

import com.belrito.core.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.xbill.DNS.ak;
import org.xbill.DNS.au;
import org.xbill.DNS.br;
import org.xbill.DNS.cb;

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
                    result.add(inets.nextElement().getHostAddress().toString() + " / " + iface.getName());
                }
            }
        } catch (SocketException ex) {
            Logger.v(TAG, "CONN_MGR Local address getIPAddresses failed");
            ex.printStackTrace();
        }

        return result.toArray(new String[result.size()]);
    }

    public static void printIPAddresses(String[] ips) {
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
            ak lookup = new ak(hostName, rtv);
            br[] resArray = lookup.a();
            int errorCode = lookup.b();

            if (errorCode == 0) {
                res = new String[resArray.length][fields];
                int i = 0;
                for(br rr : resArray) {
                    String[] tmp = new String[fields];

                    switch (rtv) {
                        case 33:
                            cb srv = (cb)rr;
                            tmp[0] = srv.g().toString();
                            tmp[1] = Long.toString(srv.f());
                            tmp[2] = Long.toString(srv.d());
                            tmp[3] = Long.toString(srv.e());
                            tmp[4] = Long.toString(srv.n());
                            break;
                        case 35:
                            au naptr = (au) rr;
                            tmp[0] = naptr.d().toString();
                            tmp[1] = naptr.e().toString();
                            break;
                    }

                    res[i++] = tmp;
                }
            } else {
                Logger.e(TAG, "DNS_MGR Bad result: " + errorCode + ", error: " + lookup.c());
            }

        } catch(Exception ex) {
            Logger.e(TAG, "DNS_MGR " + ex.getMessage());
        }

        return res;
    }
}
