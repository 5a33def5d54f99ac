package dev.teldetor.gui;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.PlayerTiers;
import dev.teldetor.api.Ranking;
import dev.teldetor.api.TierHttp;
import dev.teldetor.api.TierService;
import dev.teldetor.api.TierSource;
import dev.teldetor.compat.InputScreen;
import dev.teldetor.compat.Profiles;
import dev.teldetor.render.CombatTitle;
import dev.teldetor.render.KitIcons;
import dev.teldetor.render.KitTextures;
import dev.teldetor.render.PlayerModels;
import dev.teldetor.render.PlayerSkins;
import dev.teldetor.render.TierFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * A full-screen view of the closest other player's tiers.
 *
 * <p>The target is locked on open (and picked again when Update is pressed); the report then
 * follows that player even if someone walks closer. One panel per enabled tier site is
 * laid side by side, showing gamemodes and scores.
 */
public class NearestPlayerScreen extends InputScreen {

    private static final int MUTED = 0xFF9A9A9A;
    private static final int FAINT = 0xFF6A6A6A;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PEAK = 0xFFE08A3C;

    // panel chrome
    private static final int PANEL_BG = 0xC8101014;
    private static final int PANEL_BORDER = 0x50FFFFFF;
    // Width each tier panel tries to take when there is room — the preferred size, not a fixed
    // one. The render loop shrinks this (never below PANEL_MIN_WIDTH) when the screen cannot fit
    // every expanded site at full width, so adding a site narrows the panels instead of running
    // off the right edge. Recomputed per frame because the screen can be resized; field so the
    // kit-grid helpers read the width that is actually on screen.
    private static final int PANEL_WIDTH = 152;
    private static final int PANEL_MIN_WIDTH = 100;
    private int panelWidth = PANEL_WIDTH;
    // pixels reserved at the left for the player model — keeps wide panels from stealing
    // the room the model needs.
    private static final int MODEL_GUTTER = 72;
    // Throttle re-requests for the locked target so panels repaint as caches fill without
    // calling the service on every frame.
    private static final long REQUEST_INTERVAL_MS = 1_000L;
    private long lastRequestAt;

    private static final int PANEL_GAP = 8;
    private static final int LOGO = 18;
    private static final int ICON = 22;
    private static final int CELL = 46;
    private static final int PER_ROW = 3;

    private final class_437 parent;

    private UUID target;
    private String targetName;
    private double distance;
    /** Kit the cursor is hovering on this frame — drives the full-size kit preview. */
    private String hoveredKit;
    private int mouseX, mouseY;

    public NearestPlayerScreen(class_437 parent) {
        super(class_2561.method_43470("Nearest player"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // A target is only picked when none is set yet. Running this setup again keeps the locked
        // player, and only Update switches target.
        if (this.target == null) {
            retarget();
        }
        // Update picks whoever is nearest right now and refetches them; Full profile opens the
        // profile screen for the current target.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Update"), b -> {
            // Update repeats the per-site request inside retarget and then fetches every enabled
            // site as well.
            retarget();
            if (target != null) {
                for (TierSource source : TeldeTorClient.config().sources()) {
                    TierService.fetch(target, source);
                }
            }
        }).method_46434(this.field_22789 / 2 - 80, this.field_22790 - 30, 75, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Full profile"), b -> {
            if (target != null) {
                this.field_22787.method_1507(new ProfileScreen(this, targetName, target));
            }
        }).method_46434(this.field_22789 / 2 + 5, this.field_22790 - 30, 75, 20).method_46431());
    }

    private void retarget() {
        class_310 mc = class_310.method_1551();
        // Without a world or local player there is nothing to measure against, so the screen shows
        // the no-players message.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            target = null;
            return;
        }
        class_1657 nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (class_1657 candidate : mc.field_1687.method_18456()) {
            // Matched by UUID so the local player is never chosen as their own target.
            if (candidate.method_5667().equals(mc.field_1724.method_5667())) {
                continue;
            }
            // The distances compared here are squared. The square root is taken once for the
            // winner when the display distance is set.
            double d = mc.field_1724.method_5858(candidate);
            if (d < nearestDistance) {
                nearestDistance = d;
                nearest = candidate;
            }
        }
        if (nearest == null) {
            target = null;
            targetName = null;
            return;
        }
        target = nearest.method_5667();
        targetName = Profiles.name(nearest.method_7334());
        distance = Math.sqrt(nearestDistance);
        // Cache this player's display name so later lookups can resolve them by name.
        TierService.rememberName(target, targetName);

        // Start a request for every enabled site right away.
        for (TierSource source : TeldeTorClient.config().sources()) {
            TierService.request(target, source);
        }
    }

    // ---- rendering ---------------------------------------------------------------------------

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float partialTick) {
        // The base screen draws first; everything below paints over it.
        super.method_25394(ctx, mouseX, mouseY, partialTick);
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // Cleared before the panels draw because renderPanel sets it on a hit. The preview reads
        // it last, so a stale kit from an earlier frame never shows.
        hoveredKit = null;

        int cx = this.field_22789 / 2;
        if (target == null) {
            ctx.method_27534(this.field_22793, class_2561.method_43470("No other players nearby"),
                    cx, this.field_22790 / 2 - 4, MUTED);
            return;
        }

        // Player name and distance centred at the top, live model in the left gutter.
        int gutterY = Math.max(14, this.field_22790 / 2 - 100);
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(targetName)
                        .method_10862(class_2583.field_24360.method_10982(true)),
                cx, gutterY, WHITE);

        List<TierSource> panels = panels();
        if (panels.isEmpty()) {
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("Every tier site is switched off — turn one on in /tv config"),
                    cx, this.field_22790 / 2 - 4, MUTED);
            return;
        }
        // Re-request on a throttle (see REQUEST_INTERVAL_MS) so the panels fill in.
        long now = System.currentTimeMillis();
        // lastRequestAt starts at zero, so the first frame always requests, even though retarget
        // has just done so.
        if (now - lastRequestAt >= REQUEST_INTERVAL_MS) {
            lastRequestAt = now;
            for (TierSource source : panels) {
                TierService.request(target, source);
            }
        }

        // Size the panels to the room that actually exists: the panel width flexes from
        // PANEL_MIN_WIDTH up to PANEL_WIDTH, the gap stays fixed, and the whole run is centred
        // in the space right of the model gutter.
        int panelSpace = this.field_22789 - MODEL_GUTTER - 16;
        // With a panelSpace of 392 (a 480-wide screen), three panels get (392 - 16) / 3 = 125
        // each, and five would get 72, which the clamp raises to 100. The run is then 532 wide,
        // wider than the space.
        panelWidth = Math.max(PANEL_MIN_WIDTH,
                Math.min(PANEL_WIDTH, (panelSpace - PANEL_GAP * (panels.size() - 1)) / Math.max(1, panels.size())));

        // Live model — fall back to a static bust when the model cannot be drawn.
        int modelScale = this.field_22790 < 260 ? 14 : 20;
        if (!PlayerModels.draw(ctx, target, targetName, 36, gutterY + 96, modelScale, mouseX, mouseY)) {
            PlayerSkins.drawBust(ctx, target, targetName, 20, gutterY + 24, this.field_22790 < 260 ? 2 : 3);
        }
        ctx.method_27534(this.field_22793, class_2561.method_43470(
                String.format("%.1f blocks away", distance)),
                cx, gutterY + 11, MUTED);

        // One equal-height box for every panel this time around, so a site mid-fetch cannot stretch
        // its own column out of line with the rest and take the grid with it.
        int top = gutterY + 26;
        // The tallest panel sets the shared height, so every box lines up at the bottom.
        int height = 0;
        for (TierSource source : panels) {
            height = Math.max(height, panelHeight(source));
        }

        // The panel list cannot be empty here because that case returned earlier, so (size - 1) is
        // never negative.
        int totalWidth = panels.size() * panelWidth + (panels.size() - 1) * PANEL_GAP;
        // When the run is wider than panelSpace the centring offset clamps to zero, so the panels
        // start right at the model gutter.
        int left = MODEL_GUTTER + Math.max(0, (panelSpace - totalWidth) / 2);
        for (int i = 0; i < panels.size(); i++) {
            renderPanel(ctx, panels.get(i), left + i * (panelWidth + PANEL_GAP), top, height);
        }
        // Drawn after every panel so the preview sits on top of them.
        renderKitPreview(ctx);
    }

    private List<TierSource> panels() {
        // Only the sites enabled in the config get a panel.
        return TeldeTorClient.config().sources();
    }

    private int perRow() {
        // Shrink the grid before the cells when a panel is narrow, so a cell never bleeds across
        // the divider into the next column.
        return Math.max(1, Math.min(PER_ROW, (panelWidth - PANEL_GAP) / CELL));
    }

    private int panelHeight(TierSource source) {
        List<Kit> kits = kits(source);
        // Four kits at three per row make 2 rows, so 76 + 92 + 6 = 174. With no data or no kits it
        // still counts one row, so a blank panel reserves the same 128 as a one-row panel.
        int rows = Math.max(1, (kits.size() + perRow() - 1) / perRow());
        return 76 + rows * CELL + 6;
    }

    private void renderPanel(class_332 ctx, TierSource source, int x, int y, int height) {
        ctx.method_25294(x, y, x + panelWidth, y + height, PANEL_BG);
        drawBorder(ctx, x, y, panelWidth, height, PANEL_BORDER);
        // Accent rule in the site's colour.
        ctx.method_25294(x, y, x + panelWidth, y + 1, 0xFF000000 | source.accentColor());

        int lx = x + 6;
        int ty = y + 5;
        KitIcons.drawLogo(ctx, source, lx, ty, LOGO);
        ctx.method_51439(this.field_22793,
                class_2561.method_43470(source.displayName())
                        .method_10862(class_2583.field_24360.method_10982(true)),
                lx + LOGO + 5, ty + 5, 0xFF000000 | source.accentColor(), true);

        int gridTop = y + 26;
        PlayerTiers data = TierService.peek(target, source);
        // Without data, the region, points and kit grid are all skipped and only the status line
        // shows.
        if (data == null) {
            // Tell a throttled site apart from one that is still loading or has no entry.
            ctx.method_27534(this.field_22793, class_2561.method_43470(statusOf(source)),
                    x + panelWidth / 2, gridTop + 14, statusColor(source));
            return;
        }

        int sy = gridTop;
        // Optional rows (region, overall) each take 11 pixels and are skipped entirely when
        // absent, so the rows below move up.
        if (!data.region().isBlank()) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("Region"), x + 8, sy, MUTED, true);
            class_2561 reg = class_2561.method_43470(data.region());
            ctx.method_51439(this.field_22793, reg, x + panelWidth - 8 - this.field_22793.method_27525(reg), sy,
                    0xFF000000 | TierFormatter.regionColor(data.region()), true);
            sy += 11;
        }
        // An overall of zero or less is treated as unranked and the row is left out.
        if (data.overall() > 0) {
            // Small provider mark next to the overall rank.
            KitIcons.drawOverall(ctx, source, x + 7, sy - 1, 9);
            ctx.method_51439(this.field_22793, class_2561.method_43470("Overall"), x + 19, sy, MUTED, true);
            class_2561 ovr = class_2561.method_43470("#" + data.overall());
            ctx.method_51439(this.field_22793, ovr, x + panelWidth - 8 - this.field_22793.method_27525(ovr), sy, 0xFFE0653C, true);
            sy += 11;
        }
        // Points as reported by the site.
        ctx.method_51439(this.field_22793, class_2561.method_43470("Points"), x + 8, sy, MUTED, true);
        class_2561 pts = class_2561.method_43470(String.valueOf(data.points()));
        ctx.method_51439(this.field_22793, pts, x + panelWidth - 8 - this.field_22793.method_27525(pts), sy, WHITE, true);
        sy += 13;

        // Combat title — derived from the points.
        CombatTitle title = CombatTitle.forPoints(data.points());
        class_2561 titleText = class_2561.method_43470(title.label());
        // The 11 covers the 10-pixel title icon plus a 1-pixel gap before the label. A 40-wide
        // label gives 51, centred 50 pixels into a 152 panel.
        int titleWidth = 11 + this.field_22793.method_27525(titleText);
        int titleX = x + (panelWidth - titleWidth) / 2;
        title.draw(ctx, titleX, sy - 1, 10);
        ctx.method_51439(this.field_22793, titleText, titleX + 11, sy, title.color(), true);
        sy += 15;

        List<Kit> kits = kits(source);
        if (kits.isEmpty()) {
            ctx.method_27534(this.field_22793, class_2561.method_43470("unranked here"),
                    x + panelWidth / 2, sy + 8, FAINT);
            return;
        }
        int perRow = perRow();
        int rows = (kits.size() + perRow - 1) / perRow;
        for (int row = 0; row < rows; row++) {
            int rowStart = row * perRow;
            int inRow = Math.min(perRow, kits.size() - rowStart);
            // Centre partial rows so a lone kit does not hug the left edge.
            int startX = x + (panelWidth - inRow * CELL) / 2;
            for (int i = 0; i < inRow; i++) {
                Kit kit = kits.get(rowStart + i);
                int cellX = startX + i * CELL;
                int iconX = cellX + (CELL - ICON) / 2;
                KitIcons.draw(ctx, source, kit.key(), iconX, sy, ICON);

                // Remember the kit under the cursor for the full-size preview.
                if (mouseX >= iconX && mouseX < iconX + ICON && mouseY >= sy && mouseY < sy + ICON) {
                    hoveredKit = kit.key();
                }

                class_2561 tier = TierFormatter.colored(kit.ranking(), TeldeTorClient.config().showRetiredPrefix);
                ctx.method_51439(this.field_22793, tier,
                        cellX + (CELL - this.field_22793.method_27525(tier)) / 2, sy + ICON + 2, WHITE, true);
                // A decayed ranking also shows its peak in brackets on a second line below the
                // current tier.
                if (kit.ranking().hasDecayed()) {
                    Ranking peak = kit.ranking().peak();
                    class_2561 peakText = class_2561.method_43470("(" + TierFormatter.label(peak, false) + ")");
                    ctx.method_51439(this.field_22793, peakText,
                            cellX + (CELL - this.field_22793.method_27525(peakText)) / 2, sy + ICON + 12, PEAK, true);
                }
            }
            sy += CELL;
        }
    }

    /**
     * What to say while a panel is still blank: not listed, throttled, or still loading.
     */
    private String statusOf(TierSource source) {
        if (TierService.isKnownMissing(target, source)) {
            return "not listed";
        }
        if (TierHttp.isThrottled(source)) {
            // Integer division truncates, so 2999 ms shows as 2s. Anything under a second still
            // reads 1s rather than 0s.
            long secs = Math.max(1, TierHttp.throttledForMs(source) / 1000);
            return "site unavailable · retry " + secs + "s";
        }
        return "loading…";
    }

    /** Faint when not listed, red while the site is throttled, muted while loading. */
    private int statusColor(TierSource source) {
        if (TierService.isKnownMissing(target, source)) {
            return FAINT;
        }
        return TierHttp.isThrottled(source) ? 0xFFE05C5C : MUTED;
    }

    /**
     * Preview the kit under the cursor at full size, next to the cursor.
     */
    private void renderKitPreview(class_332 ctx) {
        if (hoveredKit == null) {
            return;
        }
        // The preview is at most 150 pixels square and shrinks on small screens, for example to
        // 120 on a 160-pixel-tall one.
        int splash = Math.min(150, Math.min(this.field_22789, this.field_22790) - 40);
        // Kept at least 4 pixels inside the right edge, even if that puts it under the cursor.
        int sx = Math.min(mouseX + 12, this.field_22789 - splash - 4);
        // The top stays at least 12 pixels down so the title drawn 10 pixels above the art stays
        // on screen.
        int sy = Math.min(Math.max(mouseY - splash / 2, 12), this.field_22790 - splash - 4);
        // A kit without art gets neither the picture nor its title.
        if (!KitTextures.drawContents(ctx, hoveredKit, sx, sy, splash)) {
            return; // no art for this kit
        }
        ctx.method_51439(this.field_22793,
                class_2561.method_43470(GamemodeRegistry.titleOf(TierSource.MCTIERS, hoveredKit))
                        .method_27692(class_124.field_1056),
                sx, sy - 10, MUTED, true);
    }

    /** Kits for one site, sorted by ranking score. */
    private List<Kit> kits(TierSource source) {
        PlayerTiers data = TierService.peek(target, source);
        if (data == null) {
            return List.of();
        }
        List<Kit> kits = new ArrayList<>(data.rankings().size());
        for (Map.Entry<String, Ranking> entry : data.rankings().entrySet()) {
            kits.add(new Kit(entry.getKey(), entry.getValue()));
        }
        // Ascending order, so the lowest score comes first.
        kits.sort(Comparator.comparingInt(kit -> kit.ranking().score()));
        return kits;
    }

    /**
     * The sides stop one pixel short of the top and bottom rows so no corner pixel is painted
     * twice; with the translucent PANEL_BORDER a doubled corner would show darker than the rest of
     * the edge.
     */
    private static void drawBorder(class_332 ctx, int x, int y, int width, int height, int color) {
        ctx.method_25294(x, y, x + width, y + 1, color);
        ctx.method_25294(x, y + height - 1, x + width, y + height, color);
        ctx.method_25294(x, y + 1, x + 1, y + height - 1, color);
        ctx.method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    private record Kit(String key, Ranking ranking) {
    }

    // Keep the background undimmed so the world stays visible behind the panels.
    @Override
    protected boolean dimBackground() {
        return false;
    }

    @Override
    public void method_25419() {
        // Closing goes back to the screen this one was opened from instead of straight to the
        // game.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        // The game keeps running while this screen is open.
        return false;
    }

}
