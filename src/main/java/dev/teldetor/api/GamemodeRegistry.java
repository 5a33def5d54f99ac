package dev.teldetor.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.render.KitTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The gamemodes each source offers.
 *
 * <p>Each source starts with a default list, which {@link #refresh()} replaces
 * with the source's own tierlists response when that can be fetched.
 */
public final class GamemodeRegistry {

    public record Gamemode(TierSource source, String key, String title) {
        /** Cross-source identifier, e.g. {@code mctiers:nethop}. */
        public String id() {
            // byId splits at the first colon, so a source id containing ':' would not round-trip.
            return source.id() + ":" + key;
        }
    }

    /** Gamemodes per source, in source order. Guarded by its own lock. */
    private static final Map<TierSource, Map<String, Gamemode>> MODES = new LinkedHashMap<>();

    /**
     * Shorter titles for some gamemodes, used by {@link #titleOf} in place of
     * the registered title. Keyed by gamemode rather than source.
     */
    private static final Map<String, String> SHORT_TITLES = Map.of(
            "neth_pot", "Neth Pot",
            "nethop", "Neth Op"
    );

    static {
        // Default lists, used until a refresh succeeds.
        seed(TierSource.MCTIERS, Map.of(
                "vanilla", "Vanilla", "sword", "Sword", "axe", "Axe", "pot", "Pot",
                "nethop", "Netherite OP", "uhc", "UHC", "smp", "SMP", "mace", "Mace"
        ));
        seed(TierSource.PVPTIERS, Map.of(
                "sword", "Sword", "axe", "Axe", "pot", "Pot", "neth_pot", "Netherite Pot",
                "uhc", "UHC", "smp", "SMP", "mace", "Mace", "crystal", "Crystal", "elytra", "Elytra"
        ));
        // Map.ofEntries is needed because Map.of accepts at most ten pairs, and this list has
        // twelve.
        seed(TierSource.SUBTIERS, Map.ofEntries(
                Map.entry("bow", "Bow"),
                Map.entry("og_vanilla", "OG Vanilla"),
                Map.entry("manhunt", "Manhunt"),
                Map.entry("bed", "Bed"),
                Map.entry("trident", "Trident"),
                Map.entry("dia_smp", "Diamond SMP"),
                Map.entry("elytra", "Elytra"),
                Map.entry("dia_crystal", "Diamond Vanilla"),
                Map.entry("debuff", "DeBuff"),
                Map.entry("creeper", "Creeper"),
                Map.entry("speed", "Speed"),
                Map.entry("minecart", "Minecart")
        ));
    }

    private GamemodeRegistry() {
    }

    /**
     * Only called from static initialisation, before any other thread can reach MODES, so the lock
     * is not taken. The LinkedHashMap keeps whatever order the given map iterates in, and Map.of
     * defines no order.
     */
    private static void seed(TierSource source, Map<String, String> modes) {
        Map<String, Gamemode> map = new LinkedHashMap<>();
        modes.forEach((key, title) -> map.put(key, new Gamemode(source, key, title)));
        MODES.put(source, map);
    }

    /** Refreshes every source's gamemode list. Safe to call repeatedly. */
    public static void refresh() {
        for (TierSource source : TierSource.values()) {
            // Each source refreshes on its own. A throttled, backlogged or failed request leaves
            // that source's current list in place. A 404 completes empty, so nothing is parsed.
            TierHttp.get(source, source.tierlistsUrl()
            ).thenAccept(body -> body.ifPresent(json -> parse(source, json))
            ).exceptionally(error -> {
                TeldeTorClient.LOGGER.debug("Could not refresh {} gamemodes, using defaults", source.displayName());
                return null;
            });
        }
    }

    private static void parse(TierSource source, String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // Build into a local and swap once complete, so readers never see
            // a half-filled list.
            Map<String, Gamemode> fresh = new LinkedHashMap<>();
            // Keys are kept in response order. A value that is not an object still registers, with
            // the key as its title.
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                String key = entry.getKey();
                String title = key;
                if (entry.getValue().isJsonObject()) {
                    JsonObject object = entry.getValue().getAsJsonObject();
                    if (object.has("title") && !object.get("title").isJsonNull()) {
                        title = object.get("title").getAsString();
                    }
                    // Register the kit icon named in the same payload.
                    if (object.has("kit_image") && !object.get("kit_image").isJsonNull()) {
                        // Icons are registered as entries are read. If a later entry throws, these
                        // registrations stay even though the list is not swapped in.
                        KitTextures.register(key, object.get("kit_image").getAsString());
                    }
                }
                fresh.put(key, new Gamemode(source, key, title));
            }
            // An empty result keeps the current list instead of blanking it.
            if (!fresh.isEmpty()) {
                // Only the swap is locked. The built map is never mutated after it is published.
                synchronized (MODES) {
                    MODES.put(source, fresh);
                }
            }
        } catch (RuntimeException e) {
            TeldeTorClient.LOGGER.warn("Malformed tierlists response from {}", source.displayName(), e);
        }
    }

    /** Returns the known gamemodes for the source, in source order. */
    public static List<Gamemode> of(TierSource source) {
        synchronized (MODES) {
            Map<String, Gamemode> modes = MODES.get(source);
            // The copy is taken under the lock, so callers can iterate without holding it.
            return modes == null ? List.of() : List.copyOf(modes.values());
        }
    }

    /** Returns every known gamemode across all sources. */
    public static List<Gamemode> all() {
        List<Gamemode> all = new ArrayList<>();
        for (TierSource source : TierSource.values()) {
            // Each source is read under a separate lock acquisition. A refresh in between can mix
            // old and new lists.
            all.addAll(of(source));
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Resolves which source to ask for a given gamemode key.
     *
     * <p>Prefers a user's enabled source that actually ranks that mode, then falls back
     * to any known source.
     *
     * @return the source to query, or {@code null} if no known source ranks the mode
     */
    public static TierSource sourceOf(String key) {
        // Enabled sources are tried in configured order first, then the remaining ones in enum
        // order.
        List<TierSource> enabled = TeldeTorClient.config().sources();
        for (TierSource source : enabled) {
            if (ranks(source, key)) {
                return source;
            }
        }
        for (TierSource source : TierSource.values()) {
            if (!enabled.contains(source) && ranks(source, key)) {
                return source;
            }
        }
        return null;
    }

    private static boolean ranks(TierSource source, String key) {
        synchronized (MODES) {
            Map<String, Gamemode> modes = MODES.get(source);
            return modes != null && modes.containsKey(key);
        }
    }

    /**
     * Resolves a namespaced {@code source:key} identifier back to a gamemode.
     *
     * <p>Returns {@code null} if either half does not resolve.
     */
    public static Gamemode byId(String id) {
        // Splits at the first colon, so "mctiers:a:b" looks up the key "a:b". A null id throws.
        int split = id.indexOf(':');
        if (split < 0) {
            return null;
        }
        TierSource source = TierSource.byId(id.substring(0, split));
        if (source == null) {
            return null;
        }
        synchronized (MODES) {
            Map<String, Gamemode> modes = MODES.get(source);
            return modes == null ? null : modes.get(id.substring(split + 1));
        }
    }

    /**
     * Returns the key that names the same mode on the other source, where one is known.
     */
    public static String equivalentOf(String key) {
        // The mapping is symmetric. Any other key has no known equivalent.
        return switch (key) {
            case "neth_pot" -> "nethop";
            case "nethop" -> "neth_pot";
            default -> null;
        };
    }

    /**
     * Returns the display title for the gamemode key, preferring a short title,
     * and falling back to the key itself if the registry does not recognise it.
     */
    public static String titleOf(TierSource source, String key) {
        // A short title applies to any source using that key, even one that does not register it.
        String abbreviated = SHORT_TITLES.get(key);
        if (abbreviated != null) {
            return abbreviated;
        }
        synchronized (MODES) {
            Map<String, Gamemode> modes = MODES.get(source);
            Gamemode gamemode = modes == null ? null : modes.get(key);
            return gamemode == null ? key : gamemode.title();
        }
    }
}
