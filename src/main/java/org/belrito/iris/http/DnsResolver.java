/*
 * Keeps a static, process-wide view of the servers reached through DNS and hands out their base
 * URLs. setConfig must supply a config before resolve runs. resolve then either looks up SRV
 * records sorted by priority or builds a single URL from the configured domain and port.
 * ConnectHttpInterceptor uses the per-record visit flags and resolveBaseUrl to step round the
 * records after failures. A Timer re-runs resolve at the TTL of the record chosen last. That
 * refresh rebuilds the records and visit flags and returns to the first record.
 */
package org.belrito.iris.http;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.util.AppUtils;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.ExtendedResolver;

public class DnsResolver {

    /**
     * Sorted by ascending priority. Null until an SRV lookup succeeds, and cleared by reset.
     */
    private static SRVRecord[] dnsRecords;
    private static String currentBaseUrl;
    private static int currentIndex;
    /**
     * One flag per record, where true means not yet tried since the last reset. It is refilled
     * with true by resetVisits and by every successful lookup.
     */
    private static boolean[] visitFlags;

    /**
     * Must be set before resolve or getBaseUrl is called, because resolve reads its domain name
     * without a null check.
     */
    private static ConfigDetailsBean config;

    private static TimerTask refreshTask;
    private static Timer refreshTimer;

    private static final Object lock = new Object();

    /**
     * Resolves first when there is no base URL yet. It then moves from the record matching
     * currentHost to the next one and wraps around. For example, with 3 records and a host
     * matching index 2, (2+1)%3 picks index 0. The refresh is then rescheduled with that record's
     * TTL.
     */
    public static String resolveBaseUrl(String currentHost) {
        synchronized (lock) {
            if (currentBaseUrl == null){
                resolve();
        }
        currentIndex = findRecordIndex(currentHost);
        if (dnsRecords != null && dnsRecords.length > 0) {
            currentIndex = (currentIndex+1) % dnsRecords.length;
            updateBaseUrl(dnsRecords[currentIndex]);
            scheduleRefresh(dnsRecords[currentIndex].getTTL());
        }
    }

        return currentBaseUrl;
    }

    private static void updateBaseUrl(SRVRecord record) {
        try {
            String host = dnsRecords[currentIndex].getTarget().toString();
            if(host.endsWith(".")) {
                host = host.substring(0, host.length() - 1);
            }
            currentBaseUrl = "https://" + host + ":" + dnsRecords[currentIndex].getPort();
            } catch (Exception e) {
            Logger2.logException("DNSResolver",e.getMessage(),e);
        }
    }

    public static void reset() {
        // Clears the chosen URL, the records and the config. Afterwards setConfig is needed again
        // before resolving. The visit flags are left as they are.
        cancelRefreshTimer();
        currentBaseUrl = null;
        config = null;
        synchronized (lock) {
            currentIndex = 0;
        dnsRecords = null;
        }
    }

   public static String getBaseUrl() {
        // Resolves lazily on first use, outside the lock.
        if (currentBaseUrl == null) {
            resolve();
        }
        return currentBaseUrl;
    }

    public static void cancelRefreshTimer() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }
        } catch (Exception e) {
            Logger2.logException("DNSResolver",e.getMessage(),e);
        }
    }

    /**
     * A record matches when the host string contains its target without the trailing dot. When
     * nothing matches, the loop runs to the end and returns the last index, so the caller's next
     * record wraps to 0.
     */
    private static int findRecordIndex(String currentHost) {
        int i = -1;
        for (SRVRecord record : dnsRecords) {
            i++;
            String currentRecord = record.getTarget().toString();
            if(currentRecord.endsWith(".")) {
                currentRecord = currentRecord.substring(0, currentRecord.length() - 1);
            }
            if (currentHost.contains(currentRecord))
                    break;
                }
        return i;
            }

    public static void resetVisits() {
        if(visitFlags != null && visitFlags.length > 0) {
            Logger2.logDebug("DNSResolver", "Reset recordVisit to true");
            // true marks every record as not yet tried again.
            Arrays.fill(visitFlags, true);
        }
    }

    /**
     * Marks the current host's record as tried and reports whether the following record is still
     * untried. With a single record, index and next are both 0, so the flag just cleared makes the
     * result false.
     */
    public static boolean markVisitAndCheckNext(String currentHost) {
        int index = findRecordIndex(currentHost);
        visitFlags[index] = false;
        int nextRecord = (index+1) % dnsRecords.length;
        return visitFlags[nextRecord];
    }

    public static int getRecordCount() {
        return dnsRecords != null ? dnsRecords.length : 0;
    }

    /**
     * To handle TTL of the Domain records
     */
    private static void scheduleRefresh(long ttl) {
        // A TTL of 0 becomes 120 seconds. The value is converted to milliseconds, so a TTL of 300
        // gives a 300000 ms period with the first run after one period. Any earlier timer is
        // cancelled first, so only one refresh timer runs at a time.
        if ( ttl == 0 )
            ttl = 120 ;
        cancelRefreshTimer() ;
        ttl = ttl * 1000L;
        refreshTimer = new Timer() ;

        Logger2.logDebug("DNSResolver" , "Resetting TTL to "+ttl);
        refreshTimer.scheduleAtFixedRate(new TtlRefreshTask(),ttl,ttl);
            }


    public static void setConfig(ConfigDetailsBean config) {
        DnsResolver.config = config;
    }

    public static void resolve() {
        String domainName = config.getDomainName();
        try {
            String methodName = config.getDomainDNSMethod();
            int port = config.getDomainPort();
            // The SRV path is used only when a domain is set and the method is SRV, in any case. A
            // non-empty domain without SRV gets a plain URL, and an empty domain clears the base
            // URL.
            if (!TextUtils.isEmpty(domainName) && methodName != null && "SRV".equalsIgnoreCase(methodName)) {
                String serviceType = config.getServiceType();
                // Uses http-client when no service type is configured, forming
                // _service._tcp.domain.
                String recordName = "_"+ (TextUtils.isEmpty(serviceType) ? "http-client" : serviceType) + "._tcp." + domainName;
                Logger2.logDebug("DNSResolver", "Resolving DNS Using " + recordName);
                // Re-reads the system DNS settings so that a refresh after a network change
                // queries the current servers.
                ResolverConfig.refresh();
                Lookup lookup = new Lookup( recordName, 33 );
                lookup.setResolver( new ExtendedResolver() );

                Record[] records = lookup.run();
                if ( records != null) {
                    synchronized (lock) {
                    dnsRecords = (SRVRecord[]) new AppUtils.ArrayConverter<>(records).toArray( SRVRecord.class );
                    visitFlags = new boolean[dnsRecords.length];
                        Arrays.fill(visitFlags, true);
                    if (dnsRecords != null) {
                        // Orders records by ascending priority value. Arrays.sort on objects is
                        // stable, so records with equal priority keep the order DNS returned.
                        Arrays.sort(dnsRecords, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareRecords((SRVRecord) o1, (SRVRecord) o2);
                            }

                            public int compareRecords(SRVRecord record1, SRVRecord record2) {
                                if (record1.getPriority() == record2.getPriority())
                                    return 0;
                                if (record1.getPriority() < record2.getPriority())
                                    return -1;
                                else
                                    return 1;
                            }
                        });
                    }

                    // Each successful lookup restarts at the record with the lowest priority
                    // value.
                    currentIndex = 0;
                    updateBaseUrl(dnsRecords[currentIndex]);
                }
                } else {
                    Logger2.logDebug("DNSResolver", "DNS records are null. Domain Name :" + domainName + " Method Name : " + methodName);
                }
            } else if(!TextUtils.isEmpty(domainName)) {
                StringBuilder url = new StringBuilder();
                url.append("https://");
                url.append(domainName);
                if (port > 0) {
                    url.append(":");
                    url.append(port);
                }
                currentBaseUrl = url.toString();
            } else {
                currentBaseUrl = null;
            }
        } catch (TextParseException | UnknownHostException exception) {
            Logger2.logException("DNSResolver", exception.getMessage(), exception);
        } finally {
            // Runs even when the lookup fails, so visitFlags is never null after resolve.
            synchronized (lock) {
                if (visitFlags == null)
                    visitFlags = new boolean[0];
            }
        }
    }

    /**
     * Task having implementation of the TTL handling
     */

    static class TtlRefreshTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread. resolve re-runs the lookup and, when it succeeds,
            // resets the selection to the first record.
            Logger2.logDebug("DNSResolver","Refreshing DNS Records due to TTL : "+new Date());
            DnsResolver.resolve();
        }
    }
}
