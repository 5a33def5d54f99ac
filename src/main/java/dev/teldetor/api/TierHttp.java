package dev.teldetor.api;

import dev.teldetor.TeldeTorClient;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rate-limited HTTP access shared by every source client.
 *
 * <p>Holds one {@link HttpClient} for the mod. Requests to each source are paced
 * and throttled independently: a failed or throttled source is marked unavailable
 * for an exponentially growing interval, without affecting the other sources.
 */
public final class TierHttp {

    /** Minimum spacing between requests to one source. */
    private static final long MIN_INTERVAL_MS = 120;

    /** Initial backoff after a failure; grows geometrically up to {@link #MAX_BACKOFF_MS}. */
    private static final long BASE_BACKOFF_MS = 2_000;
    /**
     * Exponential backoff alone tops out at 256 s (2 s shifted by 7), below this cap. Only
     * Retry-After can push the wait past it.
     */
    private static final long MAX_BACKOFF_MS = 5 * 60_000;
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Longest a request may wait for its slot before it is dropped outright.
     *
     * <p>{@link #NEXT_SLOT} only advances, so without a bound every caller queues behind
     * the previous one. Capping the wait means the queue can never hold more than these
     * seconds of work.
     */
    private static final long MAX_QUEUE_DELAY_MS = 10_000;

    /** Low-priority daemon threads shared by the scheduler and the workers. */
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();
    private static final ThreadFactory THREAD_FACTORY = r -> {
        Thread t = new Thread(r, "TeldeTor-IO-" + THREAD_COUNTER.incrementAndGet());
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    };
    /**
     * Timed dispatch of paced requests. Daemon threads, so a pending lookup can never
     * hold the JVM open at exit.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, THREAD_FACTORY);

    /** Executor of the HTTP client, where response handling runs. */
    private static final Executor WORKERS = Executors.newFixedThreadPool(4, THREAD_FACTORY);

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .executor(WORKERS)
            .build();

    /**
     * Each entry holds the earliest time the next request to that source may be sent. Every
     * reservation moves it forward.
     */
    private static final Map<TierSource, AtomicLong> NEXT_SLOT = new EnumMap<>(TierSource.class);
    private static final Map<TierSource, AtomicLong> BACKOFF_UNTIL = new EnumMap<>(TierSource.class);
    private static final Map<TierSource, AtomicInteger> FAILURES = new EnumMap<>(TierSource.class);

    static {
        // Every source gets an entry here, so the per-source lookups below never return null.
        for (TierSource source : TierSource.values()) {
            NEXT_SLOT.put(source, new AtomicLong(0));
            BACKOFF_UNTIL.put(source, new AtomicLong(0));
            FAILURES.put(source, new AtomicInteger(0));
        }
    }

    private TierHttp() {
    }

    /** Whether a source is currently backing off after failures. */
    public static boolean isThrottled(TierSource source) {
        return System.currentTimeMillis() < BACKOFF_UNTIL.get(source).get();
    }

    /** Milliseconds the source will remain throttled, or zero. */
    public static long throttledForMs(TierSource source) {
        return Math.max(0, BACKOFF_UNTIL.get(source).get() - System.currentTimeMillis());
    }

    /**
     * Fetches a JSON document, empty when the source answers 404.
     */
    public static CompletableFuture<Optional<String>> get(TierSource source, String url) {
        // The throttle check runs before reserving, so refused calls do not use up send slots.
        if (isThrottled(source)) {
            return CompletableFuture.failedFuture(new ThrottledException(source, throttledForMs(source)));
        }

        // The slot is reserved now, although the request is only built and sent when the delay
        // expires.
        long delay = reserveSlot(source);
        if (delay < 0) {
            return CompletableFuture.failedFuture(new BacklogException(source));
        }

        CompletableFuture<Optional<String>> result = new CompletableFuture<>();
        SCHEDULER.schedule(() -> dispatch(source, url, result), delay, TimeUnit.MILLISECONDS);
        return result;
    }

    /**
     * Fetches raw bytes, for images rather than API documents. Not paced or throttled.
     */
    public static CompletableFuture<byte[]> getBytes(String url) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", TeldeTorClient.USER_AGENT)
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            return CompletableFuture.failedFuture(e);
        }

        // This shares the client but bypasses pacing and backoff. Any status other than 200,
        // including 404, fails the future.
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        // Any other status is a failure, never a usable body.
                        throw new IllegalStateException("HTTP " + response.statusCode() + " for " + url);
                    }
                    return response.body();
                });
    }

    private static void dispatch(TierSource source, String url, CompletableFuture<Optional<String>> result) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .header("User-Agent", TeldeTorClient.USER_AGENT)
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            result.completeExceptionally(e);
            return;
        }

        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null) {
                // Transport errors and timeouts count as failures with no Retry-After hint.
                noteFailure(source, 0);
                result.completeExceptionally(error);
                return;
            }

            int status = response.statusCode();
            if (status == 200) {
                FAILURES.get(source).set(0);
                BACKOFF_UNTIL.get(source).set(0);
                result.complete(Optional.of(response.body()));
            } else if (status == 404) {
                // A 404 resets the failure count but leaves any backoff deadline already set.
                FAILURES.get(source).set(0);
                result.complete(Optional.empty());
            } else if (status == 429 || status >= 500) {
                noteFailure(source, retryAfterMs(response));
                result.completeExceptionally(new IOException(source.displayName() + " returned HTTP " + status));
            } else {
                // Other statuses, such as 403, fail this call without starting a backoff.
                result.completeExceptionally(new IOException(source.displayName() + " returned HTTP " + status));
            }
        });
    }

    /**
     * Reserves the next send slot for a source and returns how long to wait for it.
     *
     * @return the delay in milliseconds, or {@code -1} when the queue is too deep to accept
     */
    private static long reserveSlot(TierSource source) {
        AtomicLong slot = NEXT_SLOT.get(source);
        long now = System.currentTimeMillis();
        while (true) {
            long current = slot.get();
            // For example, with now=1000 and slot=1500, the call waits 500 ms and the slot becomes
            // 1620. With slot=11500, the wait of 10500 exceeds the bound and the call is refused.
            long scheduled = Math.max(now, current);
            if (scheduled - now > MAX_QUEUE_DELAY_MS) {
                return -1;
            }
            // A failed CAS means another thread reserved first. Retrying hands each slot out
            // exactly once.
            if (slot.compareAndSet(current, scheduled + MIN_INTERVAL_MS)) {
                return Math.max(0, scheduled - now);
            }
        }
    }

    private static void noteFailure(TierSource source, long retryAfterMs) {
        int failures = FAILURES.get(source).incrementAndGet();
        // Failures 1, 2 and 3 give 2 s, 4 s and 8 s. From the eighth failure on, the shift stays
        // at 7 and the backoff at 256 s.
        long backoff = Math.min(MAX_BACKOFF_MS, BASE_BACKOFF_MS << Math.min(failures - 1, 7));
        backoff = Math.max(backoff, retryAfterMs);
        BACKOFF_UNTIL.get(source).set(System.currentTimeMillis() + backoff);
    }

    private static long retryAfterMs(HttpResponse<?> response) {
        return response.headers().firstValue("Retry-After")
                .map(value -> {
                    try {
                        // Only the delay-seconds form is understood. An HTTP-date value yields 0.
                        return Long.parseLong(value.trim()) * 1000L;
                    } catch (NumberFormatException e) {
                        return 0L;
                    }
                })
                .orElse(0L);
    }

    /** Shared scheduler for callers that need deferred, source-independent work. */
    public static ScheduledExecutorService scheduler() {
        return SCHEDULER;
    }

    /**
     * Thrown when a request is refused because its source is cooling down.
     *
     * <p>Carries the remaining wait, which can run to minutes.
     */
    public static final class ThrottledException extends RuntimeException {
        private final TierSource source;
        private final long remainingMs;

        ThrottledException(TierSource source, long remainingMs) {
            // Integer division truncates, so 1999 ms shows as "1s".
            super(source.displayName() + " is rate limited for another " + remainingMs / 1000 + "s");
            this.source = source;
            this.remainingMs = remainingMs;
        }

        public TierSource source() {
            return source;
        }

        public long remainingMs() {
            return remainingMs;
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    /** Thrown when a request cannot be queued without waiting longer than the bound allows. */
    public static final class BacklogException extends RuntimeException {
        private final TierSource source;

        BacklogException(TierSource source) {
            super(source.displayName() + " request queue is full");
            this.source = source;
        }

        public TierSource source() {
            return source;
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }
}
