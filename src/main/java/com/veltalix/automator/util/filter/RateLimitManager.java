/*
 * Hands out Bucket4j token buckets, one per annotation tag and automator id, built lazily from the
 * RateLimitRest annotation and kept in a process-wide concurrent map.
 */
package com.veltalix.automator.util.filter;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.Refill;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RateLimitManager {
    private static final Logger logger = LogManager.getLogger(RateLimitManager.class);

    protected static final ConcurrentMap<String, Bucket> buckets = new ConcurrentHashMap<>();

    public static Optional<Bucket> getBucket(Class<?> rateLimitedClass, long automatorId) {
        // Only the class-level annotation is read; a class without one is not limited.
        RateLimitRest settings = rateLimitedClass.getAnnotation(RateLimitRest.class);
        if (settings == null) {
            return Optional.empty();
        }
        // Tag "generic" with automator 42 gives "generic_42"; classes sharing a tag share one
        // bucket, whose limits come from the class that created it first.
        String bucketLabel = "%s_%d".formatted(settings.tag(), automatorId);
        Bucket bucket = buckets.computeIfAbsent(bucketLabel,
                label -> createBucket(settings.amount(), settings.durationInMinutes(), settings.maxTokens()));
        logger.debug("Rate Limit filter is limiting {} calls to {} per {} minutes with max accumulation {}", bucketLabel, settings.amount(),
                settings.durationInMinutes(), settings.maxTokens());
        return Optional.of(bucket);
    }

    private static Bucket createBucket(int amount, long durationInMinutes, int maxTokens) {
        // An interval refill adds all amount tokens at once after each full period; with defaults,
        // 100 tokens per minute up to a cap of 200.
        Refill refill = Refill.intervally(amount, Duration.ofMinutes(durationInMinutes));
        Bandwidth bandwidth = Bandwidth.classic(maxTokens, refill);
        return Bucket.builder().addLimit(bandwidth).build();
    }
}
