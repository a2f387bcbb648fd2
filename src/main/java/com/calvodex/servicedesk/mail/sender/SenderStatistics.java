package com.calvodex.servicedesk.mail.sender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts, per helpdesk (-1 for ESM), the mails sent and the sends that failed since the last
 * time the statistics were logged.
 */
public class SenderStatistics {

    private static final Logger LOGGER = Logger.getLogger(SenderStatistics.class.getName());
    private static final Map<Long, AtomicLong[]> STATS = new ConcurrentHashMap<>();

    private SenderStatistics() {
    }

    /**
     * Counts one send of the helpdesk (null or -1 for ESM) as sent or failed.
     */
    static void record(Long portalId, boolean isSent) {
        Long key = portalId == null ? Long.valueOf(-1L) : portalId;
        AtomicLong[] counts = STATS.computeIfAbsent(key, id -> new AtomicLong[]{new AtomicLong(), new AtomicLong()});
        counts[isSent ? 0 : 1].incrementAndGet();
    }

    /**
     * Logs the helpdesk's counts and starts counting again from zero.
     */
    public static void logStats(Long portalId) {
        AtomicLong[] counts = STATS.get(portalId);
        long sent = counts == null ? 0 : counts[0].getAndSet(0);
        long failed = counts == null ? 0 : counts[1].getAndSet(0);
        LOGGER.log(Level.INFO, "Mail sending statistics of portal {0} : sent {1}, failed {2}", new Object[]{portalId, sent, failed});
    }
}
