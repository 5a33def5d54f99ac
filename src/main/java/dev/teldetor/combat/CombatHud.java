/*
 * Draws a card for the opponent CombatTracker reports, once per render call. cardFor keeps the
 * merged kits and formatted labels in one static Card, keyed by opponent, TierService generation
 * and config generation, so that work reruns only when one of these changes. It still re-requests
 * profiles about once a second. render sizes the card from that data, places it at the configured
 * anchor, and paints the background, border, accent bar, header, kit grid and summary in that
 * order.
 */
package dev.teldetor.combat;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.PlayerTiers;
import dev.teldetor.api.Ranking;
import dev.teldetor.api.TierService;
import dev.teldetor.api.TierSource;
import dev.teldetor.config.TeldeTorConfig;
import dev.teldetor.render.KitIcons;
import dev.teldetor.render.TierFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Draws the floating card shown during PvP.
 *
 * <p>The card shows the opponent's name and region, a row of kits with their
 * tiers beneath them, and one summary line with overall rank and points.
 */
public final class CombatHud {
    private CombatHud() {
    }

    /**
     * Layout sizes in pixels: PADDING surrounds the content, ICON is the side of a kit icon,
     * ICON_GAP separates grid cells, and HEADER_HEIGHT is the row for name and region.
     */
    private static final int PADDING = 5;
    private static final int ICON = 16;
    private static final int ICON_GAP = 3;
    private static final int HEADER_HEIGHT = 12;

    private static final int BACKGROUND = 0xC8101014;
    private static final int BORDER = 0x60FFFFFF;
    private static final int MUTED = 0xFF9A9A9A;
    private static final int WHITE = 0xFFFFFFFF;

    /** A kit's best ranking and the source it came from. */
    private record Kit(String key, Ranking ranking, TierSource source) {
    }

    /**
     * Laid-out card, rebuilt only when the opponent, the cached data or the
     * config changes.
     */
    private static final class Card {
        private final UUID opponent;
        /**
         * cardFor rebuilds the card when either of these generations differs from the current
         * value.
         */
        private final int dataGeneration;
        private final int configGeneration;
        private final PlayerTiers profile;
        private final List<Kit> kits;
        /**
         * Holds one label per entry of kits at the same index, which render relies on.
         */
        private final List<class_2561> labels;
        private final String subtitle;
        /** Re-request cadence — see {@link #WARM_INTERVAL_MS}. */
        private long warmedAt;

        Card(UUID opponent, int dataGeneration, int configGeneration, PlayerTiers profile,
             List<Kit> kits, List<class_2561> labels, String subtitle, long warmedAt) {
            this.opponent = opponent;
            this.dataGeneration = dataGeneration;
            this.configGeneration = configGeneration;
            this.profile = profile;
            this.kits = kits;
            this.labels = labels;
            this.subtitle = subtitle;
            this.warmedAt = warmedAt;
        }
    }

    /**
     * Holds only one card, so switching to another opponent always rebuilds.
     */
    private static Card card;

    private static Card cardFor(UUID opponent, TeldeTorConfig config) {
        int generation = TierService.generation();
        int configGen = TeldeTorConfig.generation();
        long now = System.currentTimeMillis();
        Card cached = card;
        // All three values must match for reuse. A store for any player bumps TierService's
        // generation, so an unchanged opponent's card is still rebuilt.
        if (cached != null && cached.opponent.equals(opponent)
                && cached.dataGeneration == generation
                && cached.configGeneration == configGen) {
            // Even an unchanged card calls request at most once per interval, so a stale or
            // missing entry is retried after its backoff. request itself skips entries that are
            // fresh or in backoff.
            if (now - cached.warmedAt >= WARM_INTERVAL_MS) {
                cached.warmedAt = now;
                requestAll(opponent, config);
            }
            return cached;
        }
        // Requests are sent before peeking, so the first sighting starts the fetches. This card
        // may show nothing until a store bumps the generation and the next call rebuilds it.
        requestAll(opponent, config);
        PlayerTiers profile = profileOf(opponent, config);
        List<Kit> kits = kitsOf(opponent, config);
        List<class_2561> labels = new ArrayList<>(kits.size());
        for (Kit kit : kits) {
            labels.add(TierFormatter.colored(kit.ranking(), config.showRetiredPrefix));
        }
        // warmedAt starts at now, so the first re-request comes one interval after a rebuild.
        cached = new Card(opponent, generation, configGen, profile, kits, labels, subtitle(profile), now);
        card = cached;
        return cached;
    }

    /** How often an unchanged card re-requests its opponent's profiles. */
    private static final long WARM_INTERVAL_MS = 1_000;

    private static void requestAll(UUID opponent, TeldeTorConfig config) {
        for (TierSource source : TierFormatter.activeSources(config)) {
            TierService.request(opponent, source);
        }
    }

    /** Drops the cached card. */
    public static void reset() {
        card = null;
    }

    public static void render(class_332 context) {
        var config = TeldeTorClient.config();
        if (!config.enabled || !config.combatHud) return;

        var client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1690.field_1842 || client.field_1755 != null) return;

        UUID opponent = CombatTracker.currentOpponent();
        if (opponent == null) return;

        class_327 font = client.field_1772;

        Card built = cardFor(opponent, config);
        PlayerTiers profile = built.profile;
        List<Kit> kits = built.kits;

        String name = CombatTracker.opponentName();
        // The name falls back from the tracker's name to the profile's name, then to the first 8
        // characters of the UUID string.
        if (name == null) name = profile != null ? profile.name() : opponent.toString().substring(0, 8);

        // ----- size the card ----------------------------------------------
        int cellWidth = Math.max(ICON, font.method_1727("RHT1")) + ICON_GAP;
        // Each cell is as wide as an icon or the literal "RHT1", whichever is wider, plus the gap.
        // With no kits the grid still counts one cell.
        int grid = cellWidth * Math.max(1, kits.size());
        String subtitle = built.subtitle;

        // Example: 3 kits with a cell width of 19 give a grid of 57, and a name 40 wide gives 70.
        // With an empty subtitle the width is 70 + 10 = 80.
        int width = Math.max(grid, Math.max(font.method_1727(name) + 30, font.method_1727(subtitle))) + PADDING * 2;
        // The height mirrors how render advances row below. It adds one text line for the
        // placeholder, or an icon plus a label line plus 1. A subtitle line plus 2 is added only
        // when the subtitle is not empty.
        int height = PADDING * 2 + HEADER_HEIGHT
                + (kits.isEmpty() ? font.field_2000 : ICON + font.field_2000 + 1)
                + (subtitle.isEmpty() ? 0 : font.field_2000 + 2);

        int sw = context.method_51421();
        int sh = context.method_51443();
        // Left anchors sit 6 pixels in and right anchors 6 pixels from the right edge. TOP_CENTER
        // centres the card, and the y switch puts TOP_CENTER at the top.
        int x = switch (config.combatHudAnchor) {
            case TOP_LEFT, BOTTOM_LEFT -> 6;
            case TOP_RIGHT, BOTTOM_RIGHT -> sw - width - 6;
            case TOP_CENTER -> (sw - width) / 2;
        };
        int y = switch (config.combatHudAnchor) {
            case TOP_LEFT, TOP_RIGHT, TOP_CENTER -> 6;
            case BOTTOM_LEFT, BOTTOM_RIGHT -> sh - height - 6;
        };

        context.method_25294(x, y, x + width, y + height, BACKGROUND);
        drawBorder(context, x, y, width, height, BORDER);

        // A thin accent bar shows whether the last hit was taken or dealt.
        boolean incoming = CombatTracker.lastEventWasIncoming();
        context.method_25294(x, y, x + 2, y + height, incoming ? 0xFFFF5C5C : 0xFF5CFF8A);

        // ----- header: name, region ---------------------------------------
        int row = y + PADDING;
        context.method_51439(font, class_2561.method_43470(name)
                        .method_10862(class_2583.field_24360.method_10982(true)),
                x + PADDING, row, WHITE, true);

        // The region is drawn right-aligned on the name row, ending PADDING from the right edge.
        if (profile != null && !profile.region().isBlank()) {
            class_2561 region = class_2561.method_43470(profile.region());
            context.method_51439(font, region,
                    x + width - PADDING - font.method_27525(region), row,
                    0xFF000000 | TierFormatter.regionColor(profile.region()), true);
        }
        row += HEADER_HEIGHT;

        // ----- kits with tiers beneath ------------------------------------
        if (kits.isEmpty()) {
            // profile is null only when no active source has a cached profile. So "loading…" means
            // nothing has arrived yet, and "unranked" means profiles exist but no kit survived.
            context.method_51439(font, class_2561.method_43470(profile == null ? "loading…" : "unranked"),
                    x + PADDING, row, MUTED, true);
            row += font.field_2000;
        } else {
            int cellX = x + PADDING;
            for (int index = 0; index < kits.size(); index++) {
                Kit kit = kits.get(index);
                // Icon centered horizontally in its cell.
                KitIcons.draw(context, kit.source(), kit.key(), cellX + (cellWidth - ICON_GAP - ICON)  / 2, row);

                // Each label is centred within the cell width minus the gap. For example, a cell
                // of 19, a gap of 3 and a label 10 wide start the label 3 pixels in.
                class_2561 tier = built.labels.get(index);
                int tierX = cellX + (cellWidth - ICON_GAP - font.method_27525(tier)) / 2;
                context.method_51439(font, tier, tierX, row + ICON + 1, WHITE, true);

                cellX += cellWidth;
            }
            row += ICON + font.field_2000 + 1;
        }

        // ----- summary line -----------------------------------------------
        if (!subtitle.isEmpty()) {
            // The extra 2 pixels match the 2 added to the height for the subtitle line.
            context.method_51439(font, class_2561.method_43470(subtitle), x + PADDING, row + 2, MUTED, true);
        }
    }

    private static String subtitle(PlayerTiers profile) {
        // Each part appears only when its value is positive, for example "#12 overall  ·  340
        // points". When neither is positive the result is empty, and render then hides the line
        // and its height.
        if (profile == null) return "";
        StringBuilder text = new StringBuilder();
        if (profile.overall() > 0) text.append("#").append(profile.overall()).append(" overall");
        if (profile.points() > 0) {
            if (!text.isEmpty()) text.append("  ·  ");
            text.append(profile.points()).append(" points");
        }
        return text.toString();
    }

    private static PlayerTiers profileOf(UUID opponent, TeldeTorConfig config) {
        // Uses the first active source, in configured order, that has a cached profile. peek never
        // starts a fetch.
        for (TierSource source : TierFormatter.activeSources(config)) {
            PlayerTiers profile = TierService.peek(opponent, source);
            if (profile != null) return profile;
        }
        return null;
    }

    /**
     * The strongest result across active sources, once per kit.
     *
     * <p>A kit ranked on several sites appears once: the best tier wins, and
     * ties go to the earlier source in the configured order.
     */
    private static List<Kit> kitsOf(UUID opponent, TeldeTorConfig config) {
        Map<String, Kit> best = new LinkedHashMap<>();
        for (TierSource source : TierFormatter.activeSources(config)) {
            PlayerTiers profile = TierService.peek(opponent, source);
            if (profile == null) continue;

            // The merge keeps the lower score, which the code treats as the stronger result. On
            // equal scores the kit already stored wins, and that comes from the source visited
            // earlier.
            profile.rankings().forEach((key, ranking) -> best.merge(key, new Kit(key, ranking, source),
                    (earlier, later) -> earlier.ranking().score() <= later.ranking().score() ? earlier : later));
        }

        List<Kit> kits = new ArrayList<>(best.values());
        // Sorting is by ascending score, so kits.get(0) is the kit with the lowest score.
        kits.sort(Comparator.comparingInt(kit -> kit.ranking().score()));

        // A list with one kit or none skips the filter. An empty list reaches render's placeholder
        // text.
        if (!config.combatHudShowAllModes && kits.size() > 1) {
            // Only the configured gamemodes, in configured order, one result
            // per mode. A mode only another source has is found through its
            // equivalent; if none match, the best kit is shown alone.
            List<Kit> configured = new ArrayList<>(kits.size());
            for (String key : TierFormatter.effectiveGamemodes(config)) {
                Kit kit = best.get(key);
                if (kit == null) {
                    String equivalent = GamemodeRegistry.equivalentOf(key);
                    // When equivalentOf returns null or its key is absent, the mode is skipped.
                    kit = equivalent == null ? null : best.get(equivalent);
                }
                if (kit != null) configured.add(kit);
            }
            return configured.isEmpty() ? List.of(kits.get(0)) : configured;
        }
        return kits;
    }

    private static void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        // The four edges are each one pixel thick. The side strips run from y + 1 to y + height -
        // 1, so they don't repaint the corners covered by the top and bottom strips.
        context.method_25294(x, y, x + width, y + 1, color);
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        context.method_25294(x, y + 1, x + 1, y + height - 1, color);
        context.method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }
}
