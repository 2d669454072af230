/*
 * Stores each value with an absolute deadline, System.nanoTime plus the fixed lifetime. get checks
 * the deadline when reading, and a single daemon scheduler thread runs purge at a fixed rate to
 * drop expired entries that nobody reads. Both paths remove through the ConcurrentHashMap, and
 * each removes only entries whose deadline has passed.
 */
package com.veltalix.automator.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A thread-safe map whose entries expire a fixed time after they are put. get never returns an
 * expired entry; a background task removes expired entries periodically until close is called.
 * After close the cache still works, but expired entries are only removed when read.
 */
public class ExpiringCache<K, V> {
    private static final Logger logger = LogManager.getLogger(ExpiringCache.class);

    private final String name;
    private final long timeToLiveNanos;
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
    private final ScheduledExecutorService purger;

    private static class Entry<V> {
        final V value;
        final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean isExpired(long now) {
            // Compared by subtraction rather than now >= expiresAt, so the test stays right if
            // nanoTime values wrap. An entry counts as expired from its deadline onward.
            return now - expiresAt >= 0;
        }
    }

    /**
     * @param name name used in the purge thread and log messages
     * @param timeToLiveMillis how long an entry lives after it is put, in milliseconds
     * @param purgePeriodMillis how often expired entries are removed, in milliseconds
     */
    public ExpiringCache(String name, long timeToLiveMillis, long purgePeriodMillis) {
        this.name = name;
        // Kept in nanoseconds to match System.nanoTime; for example, 60000 ms becomes 60000000000
        // ns.
        this.timeToLiveNanos = TimeUnit.MILLISECONDS.toNanos(timeToLiveMillis);
        this.purger = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, name + " purge");
            // A daemon thread, so a cache that is never closed does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        });
        // The first purge runs after one period, then once every period. A zero or negative period
        // makes scheduleAtFixedRate throw here.
        purger.scheduleAtFixedRate(this::purge, purgePeriodMillis, purgePeriodMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the value put under key, or null if there is none or it has expired
     */
    public V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(System.nanoTime())) {
            // The two-argument remove deletes only this expired entry, so a fresh value put by
            // another thread in the meantime is kept.
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    /**
     * Puts the value, replacing any value under key, and starts its lifetime.
     */
    public void put(K key, V value) {
        // Putting a key again resets its deadline.
        entries.put(key, new Entry<>(value, System.nanoTime() + timeToLiveNanos));
    }

    private void purge() {
        long now = System.nanoTime();
        int before = entries.size();
        // now is read once, so all entries are judged against the same instant. The logged count
        // can be off if other threads put or remove entries in the meantime.
        entries.values().removeIf(entry -> entry.isExpired(now));
        logger.debug("{}: purged {} expired entries", name, before - entries.size());
    }

    /**
     * Stops the background purge.
     */
    public void close() {
        // shutdownNow interrupts a purge in progress and cancels future ones; the entries stay in
        // the map.
        purger.shutdownNow();
    }
}
