package dev.teldetor.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.teldetor.TeldeTorClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persists resolved tiers between game sessions.
 *
 * <p>The cache is a single JSON file under the config directory, read by
 * {@link #load()} to warm {@link TierService} and rewritten by {@link #save()}.
 * A schema version guards against reading a file in an incompatible format.
 *
 * <p>Negative results are persisted too, without a profile, alongside the
 * positive ones.
 */
public final class CacheStore {

    /**
     * A file whose version differs from this is ignored in full by load(). Change it whenever the
     * entry or profile layout changes.
     */
    private static final int FORMAT_VERSION = 3;

    private static final Gson GSON = new Gson();
    private static final Path PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("teldetor-cache.json");

    /**
     * This is true from the moment saveAsync queues a save until that save finishes. Requests made
     * in that window are dropped, not deferred.
     */
    private static final AtomicBoolean SAVING = new AtomicBoolean();

    private CacheStore() {
    }

    /** Populates {@link TierService} from disk. */
    public static void load() {
        if (!Files.exists(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A missing or different version leaves the memory cache empty. No entry of an unknown
            // format is read.
            if (!root.has("version") || root.get("version").getAsInt() != FORMAT_VERSION) {
                return;
            }

            JsonArray entries = root.getAsJsonArray("entries");
            int restored = 0;
            // Never seed the memory cache past its bound: only the newest
            // entries that fit are restored, the older ones are dropped.
            int ceiling = TierService.maxCachedPlayers() * TierSource.values().length;
            // For example, with 250 entries and a ceiling of 200, the first 50 in file order are
            // skipped.
            int skipped = Math.max(0, entries.size() - ceiling);
            for (int i = skipped; i < entries.size(); i++) {
                JsonObject entry = entries.get(i).getAsJsonObject();
                TierSource source = TierSource.byId(entry.get("source").getAsString());
                // An entry for a source id that no longer resolves is skipped and not counted as
                // restored.
                if (source == null) {
                    continue;
                }
                UUID uuid = UUID.fromString(entry.get("uuid").getAsString());
                long fetchedAt = entry.get("fetchedAt").getAsLong();
                boolean missing = entry.get("missing").getAsBoolean();
                // A negative entry, or one written without a profile, is restored with null tiers.
                PlayerTiers tiers = missing || !entry.has("profile")
                        ? null
                        : PlayerTiers.parse(source, uuid, entry.getAsJsonObject("profile"));
                TierService.restore(uuid, source, tiers, fetchedAt, missing);
                restored++;
            }

            if (skipped > 0) {
                TeldeTorClient.LOGGER.info("Restored {} cached tier entries, dropped {} older ones", restored, skipped);
            } else {
                TeldeTorClient.LOGGER.info("Restored {} cached tier entries", restored);
            }
        } catch (IOException | RuntimeException e) {
            // A bad entry stops the loop here, but entries already handed to TierService.restore
            // stay restored.
            TeldeTorClient.LOGGER.warn("Could not read the tier cache; starting empty", e);
        }
    }

    /**
     * Writes the cache to disk off the calling thread. Only one save runs at a
     * time; a request made while one is in progress is skipped.
     */
    public static void saveAsync() {
        // Short-circuiting means the flag is only claimed when persistence is on, so a disabled
        // config never leaves it stuck.
        if (!TeldeTorClient.config().persistCache || !SAVING.compareAndSet(false, true)) {
            return;
        }
        // The flag is cleared in finally so that a save that throws cannot block every later save.
        TierHttp.scheduler().execute(() -> {
            try {
                save();
            } finally {
                SAVING.set(false);
            }
        });
    }

    /**
     * Writes synchronously on the calling thread. I/O failures are logged, never thrown. Does
     * nothing while persistence is disabled.
     */
    public static void save() {
        if (!TeldeTorClient.config().persistCache) {
            return;
        }

        JsonArray entries = new JsonArray();
        TierService.forEachCached((uuid, source, tiers, fetchedAt, missing) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", uuid.toString());
            entry.addProperty("source", source.id());
            entry.addProperty("fetchedAt", fetchedAt);
            entry.addProperty("missing", missing);
            if (tiers != null) {
                entry.add("profile", serialise(tiers));
            }
            entries.add(entry);
        });

        JsonObject root = new JsonObject();
        root.addProperty("version", FORMAT_VERSION);
        root.add("entries", entries);

        // Write to a temporary file and move it into place, so a crash
        // mid-write never leaves the live cache truncated.
        Path temp = PATH.resolveSibling(PATH.getFileName() + ".tmp");
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            try {
                Files.move(temp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Some file systems refuse atomic moves. A plain replace still swaps in a fully
                // written file.
                Files.move(temp, PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            TeldeTorClient.LOGGER.warn("Could not write the tier cache", e);
            try {
                // The leftover temp file is removed. A later save would overwrite it anyway.
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // Nothing more to do.
            }
        }
    }

    /**
     * Field names here must match what PlayerTiers.parse and Ranking.parse read back, including
     * "peak_tier", "peak_pos" and "desc". fetchedAt is stored on the entry, not in the profile.
     */
    private static JsonObject serialise(PlayerTiers tiers) {
        JsonObject json = new JsonObject();
        // A null UUID is written as JSON null. On load, PlayerTiers.parse then falls back to the
        // entry's uuid.
        json.addProperty("uuid", tiers.uuid() == null ? null : tiers.uuid().toString());
        json.addProperty("name", tiers.name());
        json.addProperty("region", tiers.region());
        json.addProperty("points", tiers.points());
        json.addProperty("overall", tiers.overall());

        JsonObject rankings = new JsonObject();
        for (Map.Entry<String, Ranking> entry : tiers.rankings().entrySet()) {
            Ranking r = entry.getValue();
            JsonObject value = new JsonObject();
            value.addProperty("tier", r.tier());
            value.addProperty("pos", r.pos());
            value.addProperty("peak_tier", r.peakTier());
            value.addProperty("peak_pos", r.peakPos());
            value.addProperty("attained", r.attained());
            value.addProperty("retired", r.retired());
            rankings.add(entry.getKey(), value);
        }
        json.add("rankings", rankings);

        JsonArray badges = new JsonArray();
        for (PlayerTiers.Badge badge : tiers.badges()) {
            JsonObject value = new JsonObject();
            value.addProperty("title", badge.title());
            value.addProperty("desc", badge.description());
            badges.add(value);
        }
        json.add("badges", badges);
        return json;
    }

    /** Deletes the on-disk cache. */
    public static void delete() {
        try {
            Files.deleteIfExists(PATH);
        } catch (IOException e) {
            TeldeTorClient.LOGGER.warn("Could not delete the tier cache", e);
        }
    }
}
