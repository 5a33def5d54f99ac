/*
 * Lets the player choose and order badge gamemodes through a paged grid of toggle buttons, editing
 * a working copy of the configured list that is written back only when the screen closes. Setup
 * lays out as many three-column rows as fit between fixed top and bottom margins and rebuilds the
 * entry catalogue. Every click then goes through toggle or turnPage, and both end in refresh,
 * which relabels each slot from the current page and the pick order. Drawing reads the same picks
 * to render a sample badge strip, a timed warning and a page counter.
 */
package dev.teldetor.gui;

import dev.teldetor.KitDetector;
import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.Ranking;
import dev.teldetor.api.TierSource;
import dev.teldetor.compat.InputScreen;
import dev.teldetor.config.TeldeTorConfig;
import dev.teldetor.render.KitIcons;
import dev.teldetor.render.TierFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;

/**
 * Pick the gamemodes to show in badges - up to six, and they appear in the order
 * you clicked them: each picked button shows its position in that order. Paged in
 * a grid so the whole catalogue fits however small the window is.
 *
 * <p>While auto-detect is on, the header says what the auto-detector is reading
 * right now.
 *
 * <p>Manually-typed modes have no catalogue entry, so they ride along after the
 * list and are removable like anything else.
 */
public class GamemodeScreen extends InputScreen {

    /**
     * The grid spans COLUMNS * (BUTTON_WIDTH + GAP) - GAP = 3 * 108 - 4 = 320 pixels, and
     * ROW_HEIGHT leaves 2 pixels between rows of 20-pixel-high buttons.
     */
    private static final int COLUMNS = 3;
    private static final int BUTTON_WIDTH = 104;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 4;
    private static final int ROW_HEIGHT = 22;

    /**
     * ACCENT marks picked entries and a live detection, MUTED marks unpicked entries and hints,
     * and WARN is used for the notice.
     */
    private static final int ACCENT = 0xFF52D98A;
    private static final int MUTED = 0xFF9A9A9A;
    private static final int WARN = 0xFFFF6B6B;
    private static final int SEPARATOR = 0x4A4A4A;

    /**
     * Made-up rankings used only by the preview strip: the i-th pick uses SAMPLES[i % 6], so any
     * picks past the sixth would reuse them from the start.
     */
    private static final Ranking[] SAMPLES = {
            new Ranking(1, 0, 1, 0, 0L, false),
            new Ranking(2, 1, 2, 1, 0L, false),
            new Ranking(3, 0, 3, 0, 0L, false),
            new Ranking(4, 1, 4, 1, 0L, false),
            new Ranking(1, 1, 1, 1, 0L, false),
            new Ranking(5, 0, 5, 0, 0L, false),
    };

    /**
     * One grid cell: the key stored in the config and the title shown on its button.
     */
    private record Entry(String key, String title) {
    }

    private final class_437 parent;

    private final TeldeTorConfig config = TeldeTorClient.config();

    /** The picks, in the order they appear on the player - edited live. */
    private final List<String> selected = new ArrayList<>();
    /**
     * Rebuilt on each setup; a slot's entry is found at page * perPage() + slot.
     */
    private List<Entry> entries = List.of();
    /**
     * Slot buttons in row-major order; their count is the page size.
     */
    private final List<class_4185> slots = new ArrayList<>();
    private class_4185 previousPage;
    private class_4185 nextPage;
    /**
     * Zero-based; refresh clamps it back into range whenever the page count shrinks, for example
     * when a taller window gives more slots per page.
     */
    private int page;
    /**
     * Shown until noticeUntil, a System.currentTimeMillis timestamp, has passed; it is never
     * cleared, it just stops being drawn.
     */
    private String notice;
    private long noticeUntil;

    public GamemodeScreen(class_437 parent) {
        super(class_2561.method_43470("Gamemodes"));
        this.parent = parent;
        // Copies the configured picks so that edits stay local until closing saves them.
        selected.addAll(config.gamemodes());
    }

    @Override
    protected void method_25426() {
        // Entries are recomputed before the slots so that the catalogue includes any typed modes
        // in the current pick list.
        entries = entries();
        slots.clear();

        // Rows fill the space between the margins: a 240-pixel-tall screen gives (182 - 58) / 22 =
        // 5 rows, or 15 slots per page; at least one row is kept however small the window is.
        int rows = Math.max(1, (gridBottom() - gridTop()) / ROW_HEIGHT);
        // Centres the 320-pixel grid, so the first column starts 160 pixels left of the middle.
        int startX = field_22789 / 2 - (COLUMNS * (BUTTON_WIDTH + GAP) - GAP) / 2;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Each lambda captures its grid position, not an entry, so the same button serves
                // every page; toggle adds the page offset at click time.
                int slot = row * COLUMNS + column;
                class_4185 button = method_37063(class_4185
                        .method_46430(class_2561.method_43473(), widget -> toggle(slot))
                        .method_46434(startX + column * (BUTTON_WIDTH + GAP), gridTop() + row * ROW_HEIGHT,
                                BUTTON_WIDTH, BUTTON_HEIGHT)
                        .method_46431());
                slots.add(button);
            }
        }

        // The page arrows are stored because refresh shows or hides them.
        previousPage = method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> turnPage(-1))
                .method_46434(field_22789 / 2 - 160, field_22790 - 28, 20, 20).method_46431());
        nextPage = method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> turnPage(1))
                .method_46434(field_22789 / 2 - 136, field_22790 - 28, 20, 20).method_46431());

        // Reset goes back to the single "best" pick, the same fallback that toggle uses when a
        // removal empties the list.
        method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> {
            selected.clear();
            selected.add("best");
            refresh();
        }).method_46434(field_22789 / 2 + 56, field_22790 - 28, 46, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(field_22789 / 2 + 108, field_22790 - 28, 52, 20).method_46431());

        // Must run after the page arrows exist, because refresh reads previousPage and nextPage;
        // it also hides the surplus slots and labels the rest.
        refresh();
    }

    private int gridTop() {
        return 58;
    }

    private int gridBottom() {
        return field_22790 - 58;
    }

    private int perPage() {
        // Kept at least 1 so that pageCount never divides by zero.
        return Math.max(1, slots.size());
    }

    private int pageCount() {
        // Ceiling division: 16 entries with 15 slots per page give (16 + 14) / 15 = 2 pages, and
        // an empty list still counts as one page.
        return Math.max(1, (entries.size() + perPage() - 1) / perPage());
    }

    private void turnPage(int delta) {
        // floorMod wraps in both directions: from page 0 of 3, a delta of -1 gives page 2.
        page = Math.floorMod(page + delta, pageCount());
        refresh();
    }

    private void toggle(int slot) {
        int index = page * perPage() + slot;
        // A slot past the end of the catalogue on the last page does nothing.
        if (index >= entries.size()) {
            return;
        }

        String key = entries.get(index).key();
        // remove(Object) reports whether the key was present, so one call both tests and unpicks;
        // later picks each move up one place in the order.
        if (selected.remove(key)) {
            // There is no "show nothing" mode, so an emptied list quietly means
            // best
            if (selected.isEmpty()) {
                selected.add("best");
            }
        } else if (selected.size() >= TeldeTorConfig.MAX_GAMEMODES) {
            notice = "At most 6 gamemodes at once";
            noticeUntil = System.currentTimeMillis() + 2500;
        } else {
            selected.add(key);
        }

        refresh();
    }

    /**
     * Re-point every slot button at what it now shows: the page, and the position
     * a mode is picked in - a button's order has to be visible at a glance or the
     * ordering is invisible.
     */
    private void refresh() {
        // Pulls the page back into 0..pageCount-1 after the entries or the slot count have
        // changed.
        page = Math.max(0, Math.min(page, pageCount() - 1));

        for (int slot = 0; slot < slots.size(); slot++) {
            class_4185 button = slots.get(slot);
            int index = page * perPage() + slot;

            if (index >= entries.size()) {
                button.method_25355(class_2561.method_43473());
                button.field_22764 = false;
                continue;
            }

            Entry entry = entries.get(index);
            // The pick position is shown 1-based, so the third pick reads "3. Title" in the accent
            // colour, while unpicked entries show their plain title muted.
            int order = selected.indexOf(entry.key());
            button.field_22764 = true;
            button.method_25355(order < 0
                    ? class_2561.method_43470(entry.title())
                    .method_10862(class_2583.field_24360.method_36139(MUTED))
                    : class_2561.method_43470((order + 1) + ". " + entry.title())
                    .method_10862(class_2583.field_24360.method_36139(ACCENT)));
        }

        // The page arrows appear only when there is more than one page.
        boolean paged = pageCount() > 1;
        previousPage.field_22764 = paged;
        nextPage.field_22764 = paged;
    }

    /**
     * The source a gamemode lives in, defaulting to mctiers for a mode that is not
     * in any built-in catalogue.
     */
    private static TierSource sourceOf(String key) {
        TierSource source = GamemodeRegistry.sourceOf(key);
        return source == null ? TierSource.MCTIERS : source;
    }

    /**
     * Every gamemode the sources actually have along with how each names it, then
     * any manually typed modes after them, titled by their key - so a pick is
     * always removable.
     */
    private List<Entry> entries() {
        // Insertion order plus putIfAbsent keeps "best" first and titles a key offered by several
        // sources by the first of them in TierSource.values() order.
        Map<String, String> unique = new LinkedHashMap<>();
        unique.put("best", "Best mode");

        for (TierSource source : TierSource.values()) {
            for (GamemodeRegistry.Gamemode mode : GamemodeRegistry.of(source)) {
                unique.putIfAbsent(mode.key(), GamemodeRegistry.titleOf(source, mode.key()));
            }
        }

        // Picks not already in the map are added with their raw key as title, so a typed mode gets
        // a button and can be unpicked.
        for (String key : selected) {
            unique.putIfAbsent(key, key);
        }

        List<Entry> list = new ArrayList<>(unique.size());
        unique.forEach((key, title) -> list.add(new Entry(key, title)));
        return list;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        context.method_27534(field_22793,
                class_2561.method_43470("Gamemodes").method_10862(class_2583.field_24360.method_10982(true)),
                field_22789 / 2, 14, 0xFFFFFFFF);

        context.method_27534(field_22793,
                class_2561.method_43470("Click to add \u2014 they show in that order. Click again to remove."),
                field_22789 / 2, 28, MUTED);

        // Re-read every frame, so the header follows the detector live; a null detection reports
        // that the picks on this screen are in use.
        if (config.autoDetectKit) {
            String kit = KitDetector.detected();
            context.method_27534(field_22793, class_2561.method_43470(kit == null
                            ? "Auto-detect is on \u2014 nothing detected, so this row is in use"
                            : "Auto-detect is on \u2014 showing " + GamemodeRegistry.titleOf(sourceOf(kit), kit)
                            + " right now"),
                    field_22789 / 2, 42, kit == null ? MUTED : ACCENT);
        }

        // Positioned from its measured width so the preview sits centred just below the grid.
        class_2561 preview = preview();
        context.method_51439(field_22793, preview, field_22789 / 2 - field_22793.method_27525(preview) / 2,
                gridBottom() + 6, 0xFFFFFFFF, true);

        // While the notice lasts, it takes the line the page counter would otherwise use.
        if (notice != null && System.currentTimeMillis() < noticeUntil) {
            context.method_27534(field_22793, class_2561.method_43470(notice), field_22789 / 2,
                    gridBottom() + 20, WARN);
        } else if (pageCount() > 1) {
            context.method_27534(field_22793,
                    class_2561.method_43470("Page " + (page + 1) + " / " + pageCount()),
                    field_22789 / 2, gridBottom() + 20, MUTED);
        }
    }

    /** What the badge strip would read for the picks, in the order they will show. */
    private class_2561 preview() {
        class_5250 row = class_2561.method_43473();

        for (int i = 0; i < selected.size(); i++) {
            // The separator goes before every entry except the first.
            if (i > 0) {
                row.method_10852(class_2561.method_43470(" | ").method_10862(TierFormatter.plain(SEPARATOR)));
            }

            String key = selected.get(i);
            TierSource source = sourceOf(key);
            if (config.showKitIcon) {
                class_2561 glyph = KitIcons.glyph(source, key);
                if (glyph != null) {
                    row.method_10852(glyph).method_10852(class_2561.method_43470(" ")
                            .method_10862(TierFormatter.plain(SEPARATOR)));
                }
            }

            // Cycles the sample rankings so that neighbouring picks show different tiers.
            Ranking sample = SAMPLES[i % SAMPLES.length];
            row.method_10852(class_2561.method_43470(TierFormatter.label(sample, false))
                    .method_10862(TierFormatter.plain(TierFormatter.tierColor(sample))));
            // A "best" pick shows only its tier, with no gamemode title after it.
            if (config.showGamemodeLabel && !"best".equals(key)) {
                row.method_10852(class_2561.method_43470(" " + GamemodeRegistry.titleOf(source, key))
                        .method_10862(TierFormatter.plain(SEPARATOR)));
            }
        }

        // Falls back to "Player" when there is no local player to name the preview after.
        class_2561 name = class_2561.method_43470(field_22787.field_1724 == null
                        ? "Player" : field_22787.field_1724.method_5477().getString())
                .method_10862(TierFormatter.plain(0xFFFFFF));
        return TierFormatter.decorateWith(name, row);
    }

    @Override
    public void method_25419() {
        // Closing is the only point where the picks are persisted; the badge cache is cleared
        // after saving so that badges are rebuilt from the new list.
        config.setGamemodes(selected);
        config.save();
        TierFormatter.clearBadgeCache();

        // A ConfigScreen parent has its gamemode label refreshed before it is shown again.
        if (parent instanceof ConfigScreen settings) {
            settings.refreshGamemodeLabel();
        }
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
