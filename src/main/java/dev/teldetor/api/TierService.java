package dev.teldetor.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.config.TeldeTorConfig;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cache and request pipeline for tier profiles.
 *
 * <p>{@link #request(UUID, TierSource)} either returns a cached profile or
 * fires a single background fetch (de-duplicated via {@link #IN_FLIGHT}).
 * Results are cached for the configured TTL.
 */
public final class TierService {
    private TierService() {
    }

    /**
     * Backoff after a failed fetch: short when the client's own backlog timed
     * the request out, the full failure backoff otherwise.
     */
    private static long backoffFor(Throwable error) {
        // Only one level of CompletionException is unwrapped, so a BacklogException nested deeper
        // still gets the full backoff.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        // A local backlog timeout retries after 2 seconds; every other failure waits
        // FAILURE_BACKOFF_MS (30 seconds).
        return cause instanceof TierHttp.BacklogException ? 2_000 : FAILURE_BACKOFF_MS;
    }

    private static final long FAILURE_BACKOFF_MS = 30_000;

    public static int maxCachedPlayers() {
        return TeldeTorClient.config().maxCachedPlayers;
    }

    /**
     * One cached lookup outcome — either a profile or a confirmed miss from
     * the source. A miss caches just like a hit, with its own TTL.
     */
    private record Entry(PlayerTiers tiers, long fetchedAt, boolean missing) {
        boolean isStale(TeldeTorConfig config) {
            // Minutes are converted with a long multiplier, so 5 minutes gives 300_000 ms.
            // Confirmed misses use negativeCacheMinutes instead of cacheMinutes.
            long ttl = (missing ? config.negativeCacheMinutes : config.cacheMinutes) * 60_000L;
            // The comparison is strict, so an entry exactly ttl old still counts as fresh.
            return System.currentTimeMillis() - fetchedAt > ttl;
        }
    }

    /** Access-ordered and bounded by the configured player limit. */
    private static final Map<UUID, EnumMap<TierSource, Entry>> CACHE =
            Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, EnumMap<TierSource, Entry>> eldest) {
                    // This runs after each insert and drops at most one entry, so a lowered limit
                    // shrinks the cache one insert at a time. Access order means reads through get
                    // also count as use.
                    return size() > maxCachedPlayers();
                }
            });

    /**
     * putIfAbsent on this map is atomic, which lets exactly one caller per key start the HTTP
     * request.
     */
    private static final Map<Key, CompletableFuture<Optional<PlayerTiers>>> IN_FLIGHT = new ConcurrentHashMap<>();

    /**
     * Earliest time each key may be fetched again after a failure. Bounded
     * like the cache, once per source.
     */
    private static final Map<Key, Long> RETRY_AFTER =
            Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Key, Long> eldest) {
                    // Insertion order is used here, so the oldest backoff is evicted first.
                    // Re-putting an existing key does not move it. With a limit of 100 and three
                    // sources, the cap is 300.
                    return size() > maxCachedPlayers() * TierSource.values().length;
                }
            });

    /**
     * Known player names by UUID. A UUID lookup that misses is retried by
     * name when the source supports it.
     */
    private static final Map<UUID, String> NAMES =
            Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, String> eldest) {
                    // Allows twice the player limit, for example 200 names when the limit is 100.
                    return size() > maxCachedPlayers() * 2;
                }
            });

    public static void rememberName(UUID uuid, String name) {
        // Null UUIDs, null names and blank names are ignored.
        if (uuid != null && name != null && !name.isBlank()) NAMES.put(uuid, name);
    }

    /** Returns the cached profile if we have one; never triggers a fetch. */
    public static PlayerTiers peek(UUID uuid, TierSource source) {
        // Returns null both when nothing is cached and when a confirmed miss is cached. Stale
        // entries are returned as they are.
        EnumMap<TierSource, Entry> bySource = CACHE.get(uuid);
        if (bySource == null) return null;
        Entry entry = bySource.get(source);
        return entry == null ? null : entry.tiers();
    }

    /** True when a previous lookup confirmed this player doesn't exist there. */
    public static boolean isKnownMissing(UUID uuid, TierSource source) {
        EnumMap<TierSource, Entry> bySource = CACHE.get(uuid);
        if (bySource == null) return false;
        Entry entry = bySource.get(source);
        return entry != null && entry.missing();
    }

    /**
     * Returns the cached profile and asynchronously fetches a fresh one when
     * the cache is empty or stale and the key is not in backoff. The fetch may
     * still be in flight when this method returns.
     */
    public static PlayerTiers request(UUID uuid, TierSource source) {
        EnumMap<TierSource, Entry> bySource = CACHE.get(uuid);
        Entry entry = bySource == null ? null : bySource.get(source);
        // A stale entry is still returned below while its refresh runs.
        boolean needsFetch = entry == null || entry.isStale(TeldeTorClient.config());
        if (needsFetch && !inBackoff(uuid, source)) {
            fetch(uuid, source);
        }
        return entry == null ? null : entry.tiers();
    }

    private static boolean inBackoff(UUID uuid, TierSource source) {
        Long retryAt = RETRY_AFTER.get(new Key(uuid, source));
        // The backoff ends once the current time reaches retryAt.
        return retryAt != null && System.currentTimeMillis() < retryAt;
    }

    /**
     * Forces a fetch, de-duplicating against in-flight requests for the same
     * (uuid, source) pair.
     */
    public static CompletableFuture<Optional<PlayerTiers>> fetch(UUID uuid, TierSource source) {
        Key key = new Key(uuid, source);
        CompletableFuture<Optional<PlayerTiers>> result = new CompletableFuture<>();
        // The key is registered before the request starts, so concurrent callers share one future.
        // A losing caller's new future is discarded.
        CompletableFuture<Optional<PlayerTiers>> existing = IN_FLIGHT.putIfAbsent(key, result);
        if (existing != null) return existing;

        TierHttp.get(source, source.profileUrl(uuid)).whenComplete((body, error) -> {
            // The key leaves IN_FLIGHT before the result completes, including while a name retry
            // is still running.
            IN_FLIGHT.remove(key, result);
            try {
                if (error != null) {
                    RETRY_AFTER.put(key, System.currentTimeMillis() + backoffFor(error));
                    result.completeExceptionally(error);
                    return;
                }
                // A response clears the backoff. If parsing then fails, the catch below sets it
                // again.
                RETRY_AFTER.remove(key);
                if (body.isEmpty()) {
                    // UUID lookup missed — try again by name before caching a miss.
                    retryByName(uuid, source, result);
                    return;
                }
                // Non-JSON input and non-object JSON both throw RuntimeExceptions, which the catch
                // below turns into a failure with backoff.
                JsonObject json = JsonParser.parseString(body.get()).getAsJsonObject();
                PlayerTiers tiers = PlayerTiers.parse(source, uuid, json);
                store(uuid, source, new Entry(tiers, System.currentTimeMillis(), false));
                result.complete(Optional.of(tiers));
            } catch (RuntimeException e) {
                TeldeTorClient.LOGGER.warn("Malformed profile from {} for {}", source.displayName(), uuid, e);
                RETRY_AFTER.put(key, System.currentTimeMillis() + FAILURE_BACKOFF_MS);
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    private static void retryByName(UUID uuid, TierSource source, CompletableFuture<Optional<PlayerTiers>> result) {
        String name = NAMES.get(uuid);
        // With no remembered name, or a source without name search, the miss is cached straight
        // away.
        if (name == null || !source.supportsNameLookup()) {
            store(uuid, source, new Entry(null, System.currentTimeMillis(), true));
            result.complete(Optional.empty());
            return;
        }
        TierHttp.get(source, source.searchUrl(name)).whenComplete((body, error) -> {
            if (error != null) {
                // Failures during the name search back off the original UUID key.
                RETRY_AFTER.put(new Key(uuid, source), System.currentTimeMillis() + backoffFor(error));
                result.completeExceptionally(error);
                return;
            }
            if (body.isEmpty()) {
                store(uuid, source, new Entry(null, System.currentTimeMillis(), true));
                result.complete(Optional.empty());
                return;
            }
            try {
                var json = JsonParser.parseString(body.get()).getAsJsonObject();
                PlayerTiers tiers = PlayerTiers.parse(source, uuid, json);
                store(uuid, source, new Entry(tiers, System.currentTimeMillis(), false));
                // Only when the site reports a different UUID. A null site UUID leaves the profile
                // cached under the client UUID alone.
                if (tiers.uuid() != null && !tiers.uuid().equals(uuid)) {
                    // Site's own UUID differs from the client's — cache the
                    // profile under both.
                    store(tiers.uuid(), source, new Entry(tiers, System.currentTimeMillis(), false));
                    TeldeTorClient.LOGGER.debug("{} resolved '{}' by name; client UUID {} differs from site UUID {}",
                            source.displayName(), name, uuid, tiers.uuid());
                }
                result.complete(Optional.of(tiers));
            } catch (RuntimeException e) {
                TeldeTorClient.LOGGER.warn("Malformed search result from {} for '{}'", source.displayName(), name, e);
                RETRY_AFTER.put(new Key(uuid, source), System.currentTimeMillis() + FAILURE_BACKOFF_MS);
                result.completeExceptionally(e);
            }
        });
    }

    /**
     * Resolves a player profile by plain name. The result is cached under the
     * site's UUID when the site reports one.
     */
    public static CompletableFuture<Optional<PlayerTiers>> lookupByName(TierSource source, String name) {
        // Unsupported sources complete empty at once, with no request made.
        if (!source.supportsNameLookup()) return CompletableFuture.completedFuture(Optional.empty());
        // This path skips de-duplication and backoff, and it never caches a miss. Parse errors
        // complete the returned future exceptionally.
        return TierHttp.get(source, source.searchUrl(name)).thenApply(body -> {
            if (body.isEmpty()) return Optional.<PlayerTiers>empty();
            var json = JsonParser.parseString(body.get()).getAsJsonObject();
            PlayerTiers tiers = PlayerTiers.parse(source, null, json);
            // Without a site UUID, the profile is returned but not cached.
            if (tiers.uuid() != null) {
                store(tiers.uuid(), source, new Entry(tiers, System.currentTimeMillis(), false));
            }
            return Optional.of(tiers);
        });
    }

    /**
     * Bumped on every store/clear, so callers can tell when cached data has
     * changed since they last looked.
     */
    public static int generation() {
        return GENERATION.get();
    }

    /**
     * Readers only compare this counter for equality, so int wraparound does not matter.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    private static void store(UUID uuid, TierSource source, Entry entry) {
        // Adding a new player can evict the least recently used one. The generation is bumped
        // after the write. Fetches complete on several threads, so the per-player map is written
        // under the cache's lock, as forEachCached and cachedEntries read it.
        synchronized (CACHE) {
            CACHE.computeIfAbsent(uuid, k -> new EnumMap<>(TierSource.class)).put(source, entry);
        }
        GENERATION.incrementAndGet();
    }

    /** Writes an entry straight into the cache. */
    public static void restore(UUID uuid, TierSource source, PlayerTiers tiers, long fetchedAt, boolean missing) {
        // The caller's fetchedAt is kept, so staleness counts from the original fetch time and not
        // from the restore.
        store(uuid, source, new Entry(tiers, fetchedAt, missing));
    }

    /** Visits every cached (uuid, source, entry) triple. */
    public static void forEachCached(CacheVisitor visitor) {
        // Iterating a synchronized map requires holding its lock. The visitor runs under that lock
        // and must not add players to the cache.
        synchronized (CACHE) {
            CACHE.forEach((uuid, bySource) -> bySource.forEach((source, entry) ->
                    visitor.visit(uuid, source, entry.tiers(), entry.fetchedAt(), entry.missing())));
        }
    }

    @FunctionalInterface
    public interface CacheVisitor {
        /** {@code tiers} is null for confirmed misses. */
        void visit(UUID uuid, TierSource source, PlayerTiers tiers, long fetchedAt, boolean missing);
    }

    public static void clear() {
        CACHE.clear();
        // Pending fetches are forgotten but not cancelled. When they finish, they still store into
        // the cleared cache.
        IN_FLIGHT.clear();
        RETRY_AFTER.clear();
        NAMES.clear();
        GENERATION.incrementAndGet();
    }

    /** Forgets transient state without touching cached profiles. */
    public static void dropTransient() {
        IN_FLIGHT.clear();
        RETRY_AFTER.clear();
        NAMES.clear();
    }

    public static int cachedEntries() {
        synchronized (CACHE) {
            // Counts one entry per (player, source) pair, confirmed misses included.
            return CACHE.values().stream().mapToInt(Map::size).sum();
        }
    }

    public static int cachedPlayers() {
        return CACHE.size();
    }

    private record Key(UUID uuid, TierSource source) {
    }
}
