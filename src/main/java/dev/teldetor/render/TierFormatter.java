package dev.teldetor.render;

import dev.teldetor.KitDetector;
import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.PlayerTiers;
import dev.teldetor.api.Ranking;
import dev.teldetor.api.TierService;
import dev.teldetor.api.TierSource;
import dev.teldetor.config.TeldeTorConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

/** Turns cached tier data into coloured badge text. */
public final class TierFormatter {

    private TierFormatter() {}

    // Per tier: [highColour, lowColour].
    private static final int[][] TIER_COLORS = {
            {0x9E9E9E, 0x9E9E9E}, // 0
            {0xFFC93C, 0xE0A11B}, // 1
            {0xFF7A3D, 0xD9552A}, // 2
            {0xC77DFF, 0x9D4EDD}, // 3
            {0x4CC9F0, 0x3A86BD}, // 4
            {0x52D98A, 0x38A169}  // 5
    };

    private static final int UNRANKED_COLOR = 0x6E6E6E;
    private static final int SEPARATOR_COLOR = 0x4A4A4A;

    /** A single rendered badge: its colour, the text, and the ranking that produced it. */
    public record Badge(class_2561 text, int color, Ranking ranking, TierSource source,
                        String gamemodeKey) {}

    // ---- colours ----

    public static int tierColor(int tier, boolean high, boolean retired) {
        // Clamps out-of-range tiers: 7 uses tier 5's colours, a negative tier uses tier 0's.
        int idx = Math.max(0, Math.min(tier, TIER_COLORS.length - 1));
        int color = TIER_COLORS[idx][high ? 0 : 1];
        return retired ? desaturate(color) : color;
    }

    public static int tierColor(Ranking ranking) {
        return tierColor(ranking.tier(), ranking.isHigh(), ranking.retired());
    }

    private static int desaturate(int rgb) {
        // Blends each channel 55% with 45% of the grey mean, so channels stay within 0..255.
        // 0xFFC93C: grey 172, giving r 217, g 187, b 110, i.e. 0xD9BB6E.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int gray = (r + g + b) / 3;
        r = (int) (r * 0.55 + gray * 0.45);
        g = (int) (g * 0.55 + gray * 0.45);
        b = (int) (b * 0.55 + gray * 0.45);
        return (r << 16) | (g << 8) | b;
    }

    // ---- labels ----

    public static String label(Ranking r, boolean retiredPrefix) {
        StringBuilder s = new StringBuilder(4);
        // The result is at most four characters, e.g. "RHT2", while the tier has one digit.
        if (retiredPrefix && r.retired()) s.append('R');
        s.append(r.isHigh() ? 'H' : 'L');
        s.append('T').append(r.tier());
        return s.toString();
    }

    public static class_2561 colored(Ranking r, boolean retiredPrefix) {
        return class_2561.method_43470(label(r, retiredPrefix))
                .method_10862(plain(tierColor(r)));
    }

    // ---- badge pipeline ----

    /**
     * All badges for the player: every active source, for each effective gamemode.
     *
     * @param allowFetch true → request uncached data; false → cache only.
     */
    public static List<Badge> badgesFor(UUID uuid, boolean allowFetch) {
        TeldeTorConfig cfg = TeldeTorClient.config();
        List<TierSource> sources = activeSources(cfg);
        // A detected kit overrides the configured gamemode list.
        List<String> gamemodes = effectiveGamemodes(cfg);
        List<Badge> out = new ArrayList<>(gamemodes.size() * sources.size());
        Set<String> seen = new HashSet<>(); // source+gamemode dedupe

        for (String configured : gamemodes) {
            List<Badge> group = new ArrayList<>(sources.size());
            for (TierSource source : sources) {
                PlayerTiers data = allowFetch ? TierService.request(uuid, source)
                        : TierService.peek(uuid, source);
                if (data == null) {
                    // A null result can also mean "not loaded yet". The unranked badge appears
                    // only once the service reports the player missing, not while a request is
                    // pending.
                    if (cfg.showUnranked && TierService.isKnownMissing(uuid, source)) {
                        group.add(unranked(source));
                    }
                    continue;
                }
                String key = resolveGamemodeKey(configured, data);
                // "best" yields a null key when the player has no strongest gamemode. That path is
                // treated as unranked.
                Ranking r = key == null ? null : data.ranking(key);
                if (r == null) {
                    if (cfg.showUnranked) group.add(unranked(source));
                    continue;
                }
                group.add(buildBadge(cfg, source, key, r));
            }

            // BEST: within one gamemode, only the single strongest badge across
            // sources survives — the lowest ranking score wins.
            if (cfg.sourceCombine == TeldeTorConfig.SourceCombine.BEST && group.size() > 1) {
                // Runs before the dedupe below, so the survivor is still checked against badges
                // from earlier gamemodes.
                group = List.of(bestOf(group));
            }

            for (Badge b : group) {
                // Unranked badges carry a null gamemode key, so each source shows at most one
                // unranked badge in total, however many gamemodes miss. Two entries resolving to
                // the same key (e.g. "gm:kit" and "kit") also show once.
                if (seen.add(b.source().id() + ":" + b.gamemodeKey())) out.add(b);
            }
        }
        return out;
    }

    /**
     * Kit auto-detect: while active and a kit is detected, that kit is the ONLY
     * effective gamemode. Otherwise the configured selection stands.
     */
    public static List<String> effectiveGamemodes(TeldeTorConfig cfg) {
        if (cfg.autoDetectKit) {
            String detected = KitDetector.detected();
            if (detected != null) return List.of(detected);
        }
        return cfg.gamemodes();
    }

    /** BEST collapse: the badge with the lowest ranking score; an unranked leader is
     *  replaced by the next badge. */
    private static Badge bestOf(List<Badge> group) {
        Badge best = group.get(0);
        for (Badge b : group) {
            // An unranked leader is always replaced, even by another unranked badge. If the whole
            // group is unranked, the last one is kept.
            if (best.ranking() == null) { best = b; continue; }
            if (b.ranking() != null && b.ranking().score() < best.ranking().score()) {
                best = b;
            }
        }
        return best;
    }

    private static Badge buildBadge(TeldeTorConfig cfg, TierSource source, String key, Ranking r) {
        int color = tierColor(r);
        class_5250 text = class_2561.method_43473();
        if (cfg.showKitIcon) {
            class_2561 icon = KitIcons.glyph(source, key);
            if (icon != null) {
                text.method_10852(icon)
                        .method_10852(class_2561.method_43470(" ").method_10862(plain(SEPARATOR_COLOR)));
            }
        }
        text.method_10852(class_2561.method_43470(label(r, cfg.showRetiredPrefix)).method_10862(plain(color)));
        // The peak is drawn in a desaturated colour so it reads as secondary to the current tier.
        if (cfg.showPeakWhenDecayed && r.hasDecayed()) {
            Ranking peak = r.peak();
            text.method_10852(class_2561.method_43470(" ↑").method_10862(plain(SEPARATOR_COLOR)))
                    .method_10852(class_2561.method_43470(label(peak, false))
                            .method_10862(plain(desaturate(tierColor(peak)))));
        }
        if (cfg.showGamemodeLabel) {
            text.method_10852(class_2561.method_43470(" " + GamemodeRegistry.titleOf(source, key))
                    .method_10862(plain(SEPARATOR_COLOR)));
        }
        return new Badge(text, color, r, source, key);
    }

    private static Badge unranked(TierSource source) {
        TeldeTorConfig cfg = TeldeTorClient.config();
        return new Badge(
                class_2561.method_43470(cfg.unrankedText).method_10862(plain(UNRANKED_COLOR)),
                UNRANKED_COLOR, null, source, null);
    }

    /**
     * Resolves a config gamemode entry against a player's data: "best" → the player's
     * strongest gamemode; "gm:kit" or bare "kit" → that kit's entry, with registry
     * equivalents as a fallback.
     */
    private static String resolveGamemodeKey(String configured, PlayerTiers data) {
        if ("best".equalsIgnoreCase(configured)) return data.bestGamemode();
        int colon = configured.indexOf(':');
        // Anything before the first colon is dropped: "gm:sword" looks up "sword".
        String key = colon >= 0 ? configured.substring(colon + 1) : configured;
        if (data.ranking(key) == null) {
            String equivalent = GamemodeRegistry.equivalentOf(key);
            if (equivalent != null && data.ranking(equivalent) != null) return equivalent;
        }
        // If neither the key nor its equivalent is ranked, the raw key is returned and the
        // caller's lookup gives null, which means unranked.
        return key;
    }

    /** The sources from the config. */
    public static List<TierSource> activeSources(TeldeTorConfig cfg) {
        return cfg.sources();
    }

    // ---- decoration & hiding ----

    /** The badge text alone: badges separated by a bar. Null if there are no badges. */
    public static class_2561 decoration(List<Badge> badges) {
        // Null rather than an empty component, so decorateWith leaves the name untouched.
        if (badges.isEmpty()) return null;
        class_5250 out = class_2561.method_43473();
        for (int i = 0; i < badges.size(); i++) {
            if (i > 0) {
                out.method_10852(class_2561.method_43470(" | ").method_10862(plain(SEPARATOR_COLOR)));
            }
            out.method_10852(badges.get(i).text());
        }
        return out;
    }

    /** Returns the name with the badges appended (or prepended, per config). */
    public static class_2561 decorate(class_2561 original, List<Badge> badges) {
        return decorateWith(original, decoration(badges));
    }

    /** Attaches a decoration to a name; null decoration → name unchanged. */
    public static class_2561 decorateWith(class_2561 original, class_2561 badges) {
        if (badges == null) return original;
        // The separator always sits between badges and name, whichever side the badges go on.
        if (badgeBeforeName()) {
            return class_2561.method_43473().method_10852(badges).method_10852(separator()).method_10852(original);
        }
        return class_2561.method_43473().method_10852(original).method_10852(separator()).method_10852(badges);
    }

    /**
     * The component with a separator on the name's side, placed the same way the
     * badges are.
     */
    public static class_2561 attachment(class_2561 component) {
        // Mirrors decorateWith: the separator goes on the side facing the name.
        if (badgeBeforeName()) {
            return class_2561.method_43473().method_10852(component).method_10852(separator());
        }
        return class_2561.method_43473().method_10852(separator()).method_10852(component);
    }

    public static boolean badgeBeforeName() {
        return TeldeTorClient.config().position == TeldeTorConfig.BadgePosition.BEFORE_NAME;
    }

    private static class_2561 separator() {
        return class_2561.method_43470(" | ").method_10862(plain(SEPARATOR_COLOR));
    }

    /** Nametag text for "show the player name too" hidden mode. */
    public static class_2561 hiddenLabel(class_1657 player, class_2561 badges) {
        if (!TeldeTorClient.config().hiddenTagShowName) return badges;
        class_2561 name = player.method_5476();
        // Falls back to the badges alone when the player has no display name.
        return name == null ? badges : decorateWith(name, badges);
    }

    /** Colour for a region group label (NA/EU/AS/AU/OCE/SA/ME/AF). */
    public static int regionColor(String code) {
        if (code == null) return 0xAAAAAA;
        // Case-insensitive; null and unknown codes share the grey fallback.
        return switch (code.toUpperCase()) {
            case "NA" -> 0x4CC9F0;
            case "EU" -> 0x52D98A;
            case "AS" -> 0xFF7A3D;
            case "AU", "OCE" -> 0xC77DFF;
            case "SA" -> 0xFFC93C;
            case "ME", "AF" -> 0xFF5C8A;
            default -> 0xAAAAAA;
        };
    }

    // ---- style helpers ----

    public static class_2583 plain(int rgb) {
        // Sets the colour and turns all five style flags off, so appended text never inherits them
        // from the component it is attached to.
        return class_2583.field_24360.method_36139(rgb).method_10982(false).method_10978(false)
                .method_36141(false).method_36140(false).method_30938(false);
    }

    // ---- cached display names ----

    private static final class CachedBadge {
        private final class_2561 decoration;
        private final int dataGeneration;
        private final int configGeneration;
        private final int kitGeneration;
        private long warmedAt;

        CachedBadge(class_2561 decoration, int dataGeneration, int configGeneration,
                    int kitGeneration, long warmedAt) {
            this.decoration = decoration;
            this.dataGeneration = dataGeneration;
            this.configGeneration = configGeneration;
            this.kitGeneration = kitGeneration;
            this.warmedAt = warmedAt;
        }

        boolean isValid(int data, int config, int kit) {
            return dataGeneration == data && configGeneration == config
                    && kitGeneration == kit;
        }
    }

    private static final long WARM_INTERVAL_MS = 1000;

    /** LRU cache; the bound follows the service's player cap. */
    private static int badgeCacheSize() { return TierService.maxCachedPlayers(); }

    private static final Map<UUID, CachedBadge> BADGE_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<UUID, CachedBadge>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<UUID, CachedBadge> e) {
                    // The bound is read on each insert. After the cap shrinks, at most one entry
                    // is removed per put.
                    return size() > badgeCacheSize();
                }
            });

    /**
     * The badges component alone, cached per player until the data, config or kit
     * generation changes. Null when nothing is resolved.
     */
    public static class_2561 cachedDecoration(UUID uuid, boolean allowFetch) {
        TeldeTorConfig cfg = TeldeTorClient.config();
        // -1 while auto-detect is off, so kit changes then do not invalidate entries.
        int kitGen = cfg.autoDetectKit ? KitDetector.generation() : -1;
        int dataGen = TierService.generation();
        int configGen = TeldeTorConfig.generation();
        CachedBadge entry = BADGE_CACHE.get(uuid);
        if (entry != null && entry.isValid(dataGen, configGen, kitGen)) {
            if (allowFetch) warm(uuid, cfg, entry);
            return entry.decoration;
        }

        // Zero means the first warm() with fetching allowed always requests.
        long warmedAt = 0;
        if (allowFetch) {
            warmedAt = System.currentTimeMillis();
            // Requests every source once here and then builds from cache only. Passing true to
            // badgesFor would request once per gamemode per source.
            requestAll(uuid, cfg);
        }
        class_2561 decoration = decoration(badgesFor(uuid, false));
        // A null decoration is cached too, so players with no badges are not rebuilt until a
        // generation changes.
        BADGE_CACHE.put(uuid, new CachedBadge(decoration, dataGen, configGen, kitGen, warmedAt));
        return decoration;
    }

    /** Re-requests all sources while a cached entry is in use, at most once per
     *  WARM_INTERVAL_MS. */
    private static void warm(UUID uuid, TeldeTorConfig cfg, CachedBadge entry) {
        long now = System.currentTimeMillis();
        // Throttles to one request round per player per second while the cached text keeps being
        // drawn.
        if (now - entry.warmedAt < WARM_INTERVAL_MS) return;
        entry.warmedAt = now;
        requestAll(uuid, cfg);
    }

    private static void requestAll(UUID uuid, TeldeTorConfig cfg) {
        List<TierSource> sources = activeSources(cfg);
        for (int i = 0; i < sources.size(); i++) {
            TierService.request(uuid, sources.get(i));
        }
    }

    public static void clearBadgeCache() {
        BADGE_CACHE.clear();
    }
}
