/*
 * Shows one player's standing on each configured tier site, side by side. Initialisation starts
 * one asynchronous request per source, by uuid when one was given and by name otherwise. Each
 * answer lands in results or errors from whichever thread completes it, and a per-round counter
 * tracks how many are still due. Each frame reads those maps to draw a heading, the player model,
 * a summary taken from one available result, one column of ranked kits per source, and a badge
 * line merged across sources. The column and badge passes record the hovered kit and the badge
 * line position, and the preview and tooltip drawn last in the same frame read them.
 */
package dev.teldetor.gui;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.PlayerTiers;
import dev.teldetor.api.Ranking;
import dev.teldetor.api.TierHttp;
import dev.teldetor.api.TierService;
import dev.teldetor.api.TierSource;
import dev.teldetor.compat.InputScreen;
import dev.teldetor.render.CombatTitle;
import dev.teldetor.render.KitIcons;
import dev.teldetor.render.KitTextures;
import dev.teldetor.render.PlayerModels;
import dev.teldetor.render.PlayerSkins;
import dev.teldetor.render.TierFormatter;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * One player across every enabled tier site: per-gamemode tiers with the kit's icon and full name,
 * plus region, overall rank, points and badges.
 */
public class ProfileScreen extends InputScreen {

    /**
     * Formats a ranking's attained time in the system zone as day, short month and two-digit year.
     * Only wide columns show it.
     */
    private static final DateTimeFormatter ATTAINED =
            DateTimeFormatter.ofPattern("d MMM yy").withZone(ZoneId.systemDefault());

    private static final int MUTED = 0xFF9A9A9A;
    private static final int HEADING = 0xFFFFFFFF;
    /**
     * Width in pixels kept free on the left for the player model. Column layout starts to its
     * right.
     */
    private static final int MODEL_GUTTER = 78;

    private final class_437 parent;
    private final String query;
    private final UUID uuid;

    /**
     * Concurrent maps, because the future callbacks in load write here while the draw code
     * iterates them. A source sits in at most one of the two maps per round.
     */
    private final Map<TierSource, PlayerTiers> results = new ConcurrentHashMap<>();
    private final Map<TierSource, String> errors = new ConcurrentHashMap<>();
    /**
     * Requests still outstanding. While above zero, empty columns say "loading…" instead of "no
     * data". Each round of requests gets a counter of its own.
     */
    private volatile AtomicInteger pending = new AtomicInteger();

    /**
     * Reset at the start of every frame and set by renderColumn when the mouse is over a kit icon.
     * renderKitPreview reads it afterwards in the same frame.
     */
    private String hoveredKit;
    /**
     * Minus one means no badge line was drawn this frame, which disables the badge tooltip.
     */
    private int badgeLineY = -1;
    private int badgeLineWidth;
    private int mouseX;
    private int mouseY;

    public ProfileScreen(class_437 parent, String query) {
        this(parent, query, null);
    }

    /** When a uuid is supplied it's the source of truth; every request is made against it. */
    public ProfileScreen(class_437 parent, String displayName, UUID uuid) {
        super(class_2561.method_43470(displayName));
        this.parent = parent;
        // With no uuid, this text is both the title and the name sent to each site for lookup.
        this.query = displayName;
        this.uuid = uuid;
    }

    @Override
    protected void method_25426() {
        // Init runs again on every resize. Once any source has answered, or while requests are
        // outstanding, this guard keeps those answers instead of fetching again.
        if (results.isEmpty() && errors.isEmpty() && pending.get() == 0) load();
        // Buttons sit relative to the bottom edge: Refresh and Compare side by side 28 pixels up,
        // Back centred one row above them.
        int y = this.field_22790 - 28;
        // Refresh empties both maps before load. With nothing stored, columns fall back to the
        // loading text until answers return.
        method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"),
                button -> { results.clear(); errors.clear(); load(); })
                .method_46434(this.field_22789 / 2 - 105, y, 100, 20).method_46431());
        // The compare screen gets this screen as its parent and an empty second name.
        method_37063(class_4185.method_46430(class_2561.method_43470("Compare…"),
                button -> field_22787.method_1507(new CompareScreen(this, query, "")))
                .method_46434(this.field_22789 / 2 + 5, y, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
                .method_46434(this.field_22789 / 2 - 50, y - 24, 100, 20).method_46431());
    }

    /**
     * Each source's future writes its own entry into results or errors, then counts down the
     * counter of the round that started it.
     */
    private void load() {
        List<TierSource> sources = TeldeTorClient.config().sources();
        // Set before any request starts, so a future that completes immediately can't take the
        // count below zero. Requests of an earlier round count down that round's counter.
        AtomicInteger round = pending = new AtomicInteger(sources.size());
        for (TierSource source : sources) {
            CompletableFuture<Optional<PlayerTiers>> future = uuid != null
                    ? TierService.fetch(uuid, source)
                    : TierService.lookupByName(source, query);
            future.whenComplete((tiers, error) -> {
                // An empty Optional counts as a successful answer that doesn't list the player, so
                // it is stored as an error text rather than a result.
                if (error != null) errors.put(source, describe(source, error));
                else if (tiers.isEmpty()) errors.put(source, "not listed");
                else results.put(source, tiers.get());
                // Counted down only once the answer is stored, so no frame finds neither.
                round.decrementAndGet();
            });
        }
    }

    /** Unwraps a failed request and turns it into a short message for the column. */
    private static String describe(TierSource source, Throwable error) {
        // Futures wrap the real failure in CompletionException or ExecutionException, possibly
        // several times. The loop peels those layers while a cause exists.
        Throwable cause = error;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof TierHttp.ThrottledException throttle) {
            // Converts milliseconds to whole seconds with a floor of one. For example, 2500 ms
            // shows "retry 2s" and 400 ms shows "retry 1s" instead of zero.
            long seconds = Math.max(1, throttle.remainingMs() / 1000);
            return "site unavailable · retry " + seconds + "s";
        }
        if (cause instanceof HttpTimeoutException
                || cause instanceof ConnectException
                || cause instanceof UnknownHostException)
            return source.displayName() + " unreachable";
        // Any other failure shows its own message. A null or blank message falls back to a generic
        // "request failed" text.
        String message = cause.getMessage();
        return message != null && !message.isBlank() ? message : source.displayName() + " request failed";
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // The mouse position is kept so the column, preview and tooltip helpers can hit-test
        // without extra parameters.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        hoveredKit = null;

        // The heading uses the name from whichever stored result the map yields first, and falls
        // back to the typed query until any source answers.
        String name = results.values().stream().findFirst().map(PlayerTiers::name).orElse(query);
        class_2561 heading = class_2561.method_43470(name).method_10862(class_2583.field_24360.method_10982(true));
        context.method_27534(field_22793, heading, this.field_22789 / 2, 14, HEADING);

        // A supplied uuid wins. Otherwise the first non-null uuid among the results is used, so
        // the skin can appear only after a name lookup answers.
        UUID skinUuid = uuid != null ? uuid
                : results.values().stream().map(PlayerTiers::uuid).filter(Objects::nonNull).findFirst()
                        .orElse(null);
        if (columns().isEmpty()) {
            context.method_27534(field_22793,
                    class_2561.method_43470("Every tier site is switched off — turn one on in /tv config"),
                    this.field_22789 / 2, this.field_22790 / 2 - 4, MUTED);
            return;
        }

        List<TierSource> columns = columns();
        int gap = 10;
        int available = this.field_22789 - MODEL_GUTTER - 16;
        // Splits the free width evenly between columns and clamps each to 70–190 pixels. For
        // example, at width 480 with three sources: available is 480−78−16 = 386, and (386−20)/3
        // gives 122 per column, so the total is 386 and the first column starts at 78.
        int columnWidth = Math.max(70, Math.min(190, (available - gap * (columns.size() - 1)) / Math.max(1, columns.size())));
        int totalWidth = columns.size() * columnWidth + (columns.size() - 1) * gap;
        // When the clamp leaves spare width, the block of columns is centred within the area right
        // of the gutter. If the columns overflow, they start at the gutter edge.
        int firstColumn = MODEL_GUTTER + Math.max(0, (available - totalWidth) / 2);

        int modelScale = this.field_22790 < 260 ? 14 : 20;
        // Falls back to a flat skin bust when the 3D model can't be drawn. Screens shorter than
        // 260 pixels get the smaller scale for both.
        if (!PlayerModels.draw(context, skinUuid, name, 39, 96, modelScale, mouseX, mouseY))
            PlayerSkins.drawBust(context, skinUuid, name, 23, 30, this.field_22790 < 260 ? 2 : 3);

        PlayerTiers any = results.values().stream().findFirst().orElse(null);
        if (any != null) renderSummary(context, any);
        else if (pending.get() > 0)
            context.method_27534(field_22793, class_2561.method_43470("loading…"), this.field_22789 / 2, 34, MUTED);

        int columnTop = 54;
        int firstRow = columnTop + 18;
        int rows = 1;
        // The tallest column decides row spacing, so every column uses the same spacing. Sources
        // not yet loaded count as zero rows.
        for (TierSource source : columns) rows = Math.max(rows, rowCount(source));

        int floor = this.field_22790 - 56;
        String badges = badgeSummary();
        // A non-empty badge line reserves one text line plus 4 pixels above the button area.
        int bottom = badges.isEmpty() ? floor : floor - (field_22793.field_2000 + 4);
        // Row spacing is limited to 10–20 pixels. For example, at height 300 with no badges and 6
        // rows: floor is 244, first row 72, 172/6 = 28, clamped to 20.
        int spacing = fit(rows, bottom - firstRow);
        // If keeping the badge line would squeeze rows below 12 pixels, the line is dropped and
        // rows get its space back.
        if (!badges.isEmpty() && spacing < 12) {
            badges = "";
            bottom = floor;
            spacing = fit(rows, bottom - firstRow);
        }
        // The icon is 4 pixels smaller than the spacing, kept within 8–14. Continuing the example,
        // spacing 20 gives 14 and maxRows 172/20 = 8.
        int iconSize = Math.max(8, Math.min(14, spacing - 4));
        int maxRows = Math.max(1, (bottom - firstRow) / Math.max(1, spacing));
        for (int index = 0; index < columns.size(); index++)
            renderColumn(context, columns.get(index), firstColumn + index * (columnWidth + gap),
                    columnTop, columnWidth, spacing, iconSize, maxRows);
        renderBadges(context, badges, bottom + 2);
        // These run after every column so that hoveredKit and the badge line position from this
        // frame are set, and the overlays draw on top.
        renderKitPreview(context);
        renderBadgeTooltip(context);
    }

    /** The kit's own picture, enlarged while its icon is hovered. */
    private void renderKitPreview(class_332 context) {
        if (hoveredKit == null) return;
        // The preview is at most 160 pixels square and shrinks on small screens. Its position is
        // clamped to stay 4 pixels inside the right and bottom edges, and the bottom clamp wins
        // over the top one.
        int size = Math.min(160, Math.min(this.field_22789, this.field_22790) - 40);
        int x = Math.min(mouseX + 12, this.field_22789 - size - 4);
        int y = Math.min(Math.max(mouseY - size / 2, 4), this.field_22790 - size - 4);
        context.method_25294(x - 3, y - 3, x + size + 3, y + size + 3, 0xF0101014);
        context.method_25294(x - 3, y - 3, x + size + 3, y - 2, 0x60FFFFFF);
        context.method_25294(x - 3, y + size + 2, x + size + 3, y + size + 3, 0x60FFFFFF);
        // When the kit has no picture, the framed box shows a centred placeholder text.
        if (!KitTextures.drawContents(context, hoveredKit, x, y, size))
            context.method_27534(field_22793, class_2561.method_43470("no kit image"),
                    x + size / 2, y + size / 2 - 4, MUTED);
    }

    /** Region, overall rank and points as the headline, with the combat title beneath. */
    private void renderSummary(class_332 context, PlayerTiers tiers) {
        StringBuilder summary = new StringBuilder();
        // Region and overall rank are skipped when blank or not positive. Points are always shown,
        // even at zero.
        if (!tiers.region().isBlank()) summary.append(tiers.region()).append("   ");
        if (tiers.overall() > 0) summary.append("#").append(tiers.overall()).append(" overall   ");
        summary.append(tiers.points()).append(" points");
        context.method_27534(field_22793, class_2561.method_43470(summary.toString()),
                this.field_22789 / 2, 26, 0xFF000000 | TierFormatter.regionColor(tiers.region()));

        CombatTitle title = CombatTitle.forPoints(tiers.points());
        class_2561 titleText = class_2561.method_43470(title.label());
        // The 12 extra pixels hold the 10-pixel title emblem plus a gap, so emblem and label are
        // centred together.
        int titleWidth = 12 + field_22793.method_27525(titleText);
        int titleX = (this.field_22789 - titleWidth) / 2;
        title.draw(context, titleX, 37, 10);
        context.method_51439(field_22793, titleText, titleX + 12, 38, title.color(), true);
    }

    private int fit(int rows, int available) {
        // Zero rows, with nothing loaded yet, gets a default of 16. Otherwise the result is
        // clamped the same way as above.
        if (rows <= 0) return 16;
        return Math.max(10, Math.min(20, available / rows));
    }

    /** The configured tier sites, one column each. */
    private List<TierSource> columns() {
        return TeldeTorClient.config().sources();
    }

    private String trim(String text, int width) {
        if (width <= 0) return "";
        // Text that already fits is returned unchanged. Otherwise it is cut to leave room for a
        // trailing ellipsis, and a width narrower than the ellipsis itself yields just "…".
        if (field_22793.method_1727(text) <= width) return text;
        int ellipsis = field_22793.method_1727("…");
        return width <= ellipsis ? "…" : field_22793.method_27523(text, width - ellipsis) + "…";
    }

    /** Number of ranked kits for a source; zero while it hasn't loaded. */
    private int rowCount(TierSource source) {
        PlayerTiers tiers = results.get(source);
        return tiers == null ? 0 : tiers.rankings().size();
    }

    private void renderColumn(class_332 context, TierSource source, int x, int y, int columnWidth, int spacing, int iconSize, int maxRows) {
        context.method_51439(field_22793,
                class_2561.method_43470(source.displayName()).method_10862(class_2583.field_24360.method_10982(true)),
                x, y, 0xFF000000 | source.accentColor(), true);
        context.method_51738(x, x + columnWidth, y + 11, 0x40FFFFFF);

        int rowY = y + 18;
        PlayerTiers tiers = results.get(source);
        if (tiers == null) {
            // A stored error wins. Otherwise the column says loading while the current round still
            // has requests outstanding, and "no data" after that.
            String message = errors.getOrDefault(source, pending.get() > 0 ? "loading…" : "no data");
            context.method_51439(field_22793, class_2561.method_43470(message), x, rowY, MUTED, true);
            return;
        }
        if (tiers.rankings().isEmpty()) {
            context.method_51439(field_22793, class_2561.method_43470("unranked"), x, rowY, MUTED, true);
            return;
        }

        // Best score first.
        List<Map.Entry<String, Ranking>> ordered = tiers.rankings().entrySet().stream()
                .sorted((a, b) -> Integer.compare(a.getValue().score(), b.getValue().score()))
                .toList();
        int drawn = 0;
        int total = ordered.size();
        for (Map.Entry<String, Ranking> entry : ordered) {
            // When the list exceeds the row limit, the last slot holds a count instead of a kit.
            // For example, 8 kits and maxRows 5 draw 4 kits and then "+4 more".
            if (drawn == maxRows - 1 && total > maxRows) {
                context.method_51439(field_22793, class_2561.method_43470("+" + (total - drawn) + " more"), x, rowY, MUTED, true);
                return;
            }
            drawn++;
            Ranking ranking = entry.getValue();
            int iconY = rowY + (field_22793.field_2000 - iconSize) / 2;
            KitIcons.draw(context, source, entry.getKey(), x, iconY, iconSize);
            // Half-open bounds match the icon's drawn square exactly.
            if (mouseX >= x && mouseX < x + iconSize && mouseY >= iconY && mouseY < iconY + iconSize)
                hoveredKit = entry.getKey();
            class_2561 tier = TierFormatter.colored(ranking, true);
            // The tier label is right-aligned to the column edge. Everything else in the row is
            // fitted to its left.
            int tierX = x + columnWidth - field_22793.method_27525(tier);

            // Only one trailing note fits: the peak for a decayed tier, otherwise the attained date on
            // wide columns. The kit name is trimmed to stop short of it.
            class_2561 trailing = null;
            if (ranking.hasDecayed())
                trailing = class_2561.method_43470("peak " + TierFormatter.label(ranking.peak(), false));
            else if (ranking.attained() > 0 && columnWidth > 165)
                trailing = class_2561.method_43470(ATTAINED.format(Instant.ofEpochSecond(ranking.attained())));

            int nameX = x + iconSize + 4;
            int nameRight = tierX;
            if (trailing != null) {
                // The trailing note ends 6 pixels before the tier label. The kit name's right
                // limit moves to where the note starts.
                nameRight = tierX - field_22793.method_27525(trailing) - 6;
                context.method_51439(field_22793, trailing, nameRight, rowY,
                        ranking.hasDecayed() ? 0xFF707070 : 0xFF606060, true);
            }
            // The name is trimmed to end 4 pixels before whatever follows it. If nothing fits, an
            // empty string is drawn.
            context.method_51439(field_22793, class_2561.method_43470(trim(GamemodeRegistry.titleOf(source, entry.getKey()), nameRight - 4 - nameX)), nameX, rowY, MUTED, true);
            context.method_51439(field_22793, tier, tierX, rowY, HEADING, true);
            rowY += spacing;
        }
    }

    /** Title → description, de-duplicated: the same medal arrives once per site that mentions it. */
    private Map<String, String> badgeDescriptions() {
        // A LinkedHashMap keeps first-seen order. putIfAbsent keeps the description from the first
        // source that mentions a title.
        Map<String, String> unique = new LinkedHashMap<>();
        for (PlayerTiers tiers : results.values())
            for (PlayerTiers.Badge badge : tiers.badges())
                unique.putIfAbsent(badge.title(), badge.description());
        return unique;
    }

    private String badgeSummary() {
        return String.join("  ·  ", badgeDescriptions().keySet());
    }

    private void renderBadges(class_332 context, String summary, int y) {
        // An empty summary clears the stored position so no tooltip can be triggered.
        if (summary.isEmpty()) { badgeLineY = -1; return; }
        String text = summary;
        // Past 40 pixels of total margin, the text is cut to the width minus 50 and given an
        // ellipsis. The recorded width is the trimmed one that is actually drawn.
        if (field_22793.method_1727(text) > this.field_22789 - 40)
            text = field_22793.method_27523(text, this.field_22789 - 50) + "…";
        badgeLineY = y;
        badgeLineWidth = field_22793.method_1727(text);
        context.method_27534(field_22793, class_2561.method_43470(text), this.field_22789 / 2, y, 0xFFC9A227);
    }

    /** Lists every badge with its description while the badge line is hovered. */
    private void renderBadgeTooltip(class_332 context) {
        if (badgeLineY < 0 || mouseY < badgeLineY - 2 || mouseY > badgeLineY + field_22793.field_2000 + 2) return;
        // The line is drawn centred, so the hit box spans half the drawn width on each side of the
        // screen centre.
        if (mouseX < this.field_22789 / 2 - badgeLineWidth / 2 || mouseX > this.field_22789 / 2 + badgeLineWidth / 2) return;
        Map<String, String> badges = badgeDescriptions();
        if (badges.isEmpty()) return;

        List<class_2561> lines = new ArrayList<>();
        badges.forEach((title, desc) -> {
            lines.add(class_2561.method_43470(title).method_10862(class_2583.field_24360.method_36139(0xFFC9A227)));
            // Badges with a blank or null description get only their title line.
            if (desc != null && !desc.isBlank())
                lines.add(class_2561.method_43470(desc).method_10862(class_2583.field_24360.method_36139(MUTED)));
        });
        int boxWidth = 0;
        for (class_2561 line : lines) boxWidth = Math.max(boxWidth, field_22793.method_27525(line));
        // Each line takes the font height plus 1 pixel, with 6 pixels of padding.
        int boxHeight = lines.size() * (field_22793.field_2000 + 1) + 6;
        int x = Math.max(4, Math.min(mouseX + 10, this.field_22789 - boxWidth - 10));
        // The box opens above the badge line and is pushed down to stay at least 4 pixels from the
        // top. Horizontally, it follows the mouse but is kept off the right edge.
        int y = Math.max(4, badgeLineY - boxHeight - 4);
        context.method_25294(x - 3, y - 3, x + boxWidth + 3, y + boxHeight - 3, 0xF0101014);
        context.method_25294(x - 3, y - 3, x + boxWidth + 3, y - 2, 0x60FFFFFF);
        int lineY = y;
        for (class_2561 line : lines) {
            context.method_51439(field_22793, line, x, lineY, HEADING, true);
            lineY += field_22793.field_2000 + 1;
        }
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen this one was opened from, rather than to no screen.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
