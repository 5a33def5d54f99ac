/*
 * Shows a username search field, a launcher for comparing two players and a scrollable list of the
 * players the current handler reports, where each row opens that player's profile screen. Setup
 * builds the widgets and takes one snapshot of the list through refreshOnline, ordered by the
 * score of each player's first badge. Scrolling, clicking and drawing share one row geometry
 * through listTop, visibleRows and rowAt, with scroll as the index of the first drawn row. Titles
 * and badges are looked up again each frame from cached data only.
 */
package dev.teldetor.gui;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.PlayerTiers;
import dev.teldetor.api.TierService;
import dev.teldetor.api.TierSource;
import dev.teldetor.compat.InputScreen;
import dev.teldetor.compat.Profiles;
import dev.teldetor.render.CombatTitle;
import dev.teldetor.render.PlayerSkins;
import dev.teldetor.render.TierFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_640;

import org.lwjgl.glfw.GLFW;

/**
 * The search box, a button to compare two players and the list of everyone
 * online.
 *
 * <p>The list is sorted by rank, so who here is ranked highest is answered without
 * searching anything. Its rows carry their head, combat title and tier badges.
 * Clicking a row opens their card.
 */
public class LookupScreen extends InputScreen {

    private final class_437 parent;

    /**
     * Limited to 16 characters and given focus when the screen is set up.
     */
    private class_342 search;

    /**
     * Held as data and resolved at draw time, so a click opens the player by name
     * and uuid rather than by a screen element.
     */
    private record Entry(String name, UUID uuid, int score) {
    }

    /**
     * A snapshot taken at setup and not updated while the screen stays open; it changes only when
     * setup runs again.
     */
    private List<Entry> online = List.of();
    /**
     * Index of the first drawn row, kept by onScroll within 0..size - visibleRows.
     */
    private int scroll;

    public LookupScreen(class_437 parent) {
        super(class_2561.method_43470("TeldeTor"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The field runs from 120 pixels left of centre to 70 right of it, and the button fills
        // 76..120, so together they match the 240-pixel list column.
        search = new class_342(field_22793, field_22789 / 2 - 120, 34, 190, 20, class_2561.method_43470("Username"));
        search.method_1880(16);
        search.method_47404(class_2561.method_43470("Username\u2026")
                .method_10862(class_2583.field_24360.method_36139(0x707070)));
        method_37063(search);
        method_48265(search);

        method_37063(class_4185.method_46430(class_2561.method_43470("Look up"), button -> submit())
                .method_46434(field_22789 / 2 + 76, 34, 44, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Compare two players"),
                        button -> field_22787.method_1507(new CompareScreen(this, "", "")))
                .method_46434(field_22789 / 2 - 120, field_22790 - 52, 240, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(field_22789 / 2 - 120, field_22790 - 28, 240, 20).method_46431());

        refreshOnline();
    }

    /**
     * Rebuilt from the tab list each time the screen initialises, sorted by the
     * score of each player's first badge.
     */
    private void refreshOnline() {
        class_634 handler = field_22787.method_1562();
        // With no handler, the list stays empty and drawing shows the join hint.
        if (handler == null) {
            online = List.of();
            return;
        }
        List<Entry> entries = new ArrayList<>();
        for (class_640 player : handler.method_2880()) {
            // Entries without a profile or a name are skipped, since the row label and the sort
            // both need the name.
            if (player.method_2966() == null || Profiles.name(player.method_2966()) == null) {
                continue;
            }
            UUID uuid = Profiles.id(player.method_2966());
            List<TierFormatter.Badge> badges = TierFormatter.badgesFor(uuid, true);
            // Players without a ranked first badge get Integer.MAX_VALUE and so sort after every
            // ranked player; ties, including all unranked players, fall back to name order.
            int score = !badges.isEmpty() && badges.get(0).ranking() != null
                    ? badges.get(0).ranking().score() : Integer.MAX_VALUE;
            entries.add(new Entry(Profiles.name(player.method_2966()), uuid, score));
        }
        entries.sort(Comparator.comparingInt(Entry::score).thenComparing(Entry::name));
        online = entries;
    }

    private void submit() {
        // Trimmed so that a blank or whitespace-only search opens nothing.
        String name = search.method_1882().trim();
        if (!name.isEmpty()) {
            field_22787.method_1507(new ProfileScreen(this, name));
        }
    }

    @Override
    protected boolean onKeyPress(int key) {
        // Both the main Enter key and the keypad Enter key submit the search.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            submit();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double vertical) {
        // Subtracting moves toward the top on a positive wheel value, and the cast drops any
        // fraction; with 20 players and 9 visible rows, scroll stays within 0..11.
        scroll = Math.max(0, Math.min(scroll - (int) vertical, Math.max(0, online.size() - visibleRows())));
        return true;
    }

    @Override
    protected boolean onClick(double mouseX, double mouseY) {
        int row = rowAt(mouseY);
        // Only a click on an existing row inside the 240-pixel list column opens a profile;
        // anything else returns false.
        if (row < 0 || row >= online.size() || mouseX <= field_22789 / 2.0F - 120
                || mouseX >= field_22789 / 2.0F + 120) {
            return false;
        }
        Entry entry = online.get(row);
        field_22787.method_1507(new ProfileScreen(this, entry.name(), entry.uuid()));
        return true;
    }

    /**
     * Read from the services' cached tiers. Only reads - a row that finds nothing
     * simply shows no title until the player is looked up for real.
     */
    private CombatTitle titleOf(UUID uuid) {
        for (TierSource source : TierFormatter.activeSources(TeldeTorClient.config())) {
            PlayerTiers tiers = TierService.peek(uuid, source);
            // The first active source, in activeSources order, with positive cached points decides
            // the title.
            if (tiers != null && tiers.points() > 0) {
                return CombatTitle.forPoints(tiers.points());
            }
        }
        return null;
    }

    private int listTop() {
        return 66;
    }

    private int visibleRows() {
        // Rows are 12 pixels tall: a 240-pixel-tall screen gives (240 - 60 - 66) / 12 = 9 rows,
        // and at least one row is always kept.
        return Math.max(1, (field_22790 - 60 - listTop()) / 12);
    }

    private int rowAt(double mouseY) {
        if (mouseY < listTop() || mouseY > listTop() + visibleRows() * 12) {
            return -1;
        }
        // Adds scroll to turn a screen position into a list index: with scroll 5, a point 30
        // pixels below the top gives 5 + 2 = 7.
        return scroll + (int) ((mouseY - listTop()) / 12);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        context.method_27534(field_22793,
                class_2561.method_43470("TeldeTor").method_10862(class_2583.field_24360.method_10982(true)),
                field_22789 / 2, 14, 0xFFFFFFFF);

        if (online.isEmpty()) {
            context.method_27534(field_22793,
                    class_2561.method_43470("Join a server to see who's ranked around you"),
                    field_22789 / 2, listTop() + 8, 0xFF808080);
            return;
        }

        context.method_51439(field_22793,
                class_2561.method_43470("Players online (" + online.size() + ")"),
                field_22789 / 2 - 120, listTop() - 12, 0xFF9A9A9A, true);

        int hovered = rowAt(mouseY);
        int y = listTop();
        // Stops at the end of the list when fewer rows remain than fit on screen.
        int end = Math.min(online.size(), scroll + visibleRows());

        for (int i = scroll; i < end; i++) {
            Entry entry = online.get(i);
            if (i == hovered) {
                // The hover band spans the full list column, matching the area that onClick
                // accepts.
                context.method_25294(field_22789 / 2 - 120, y - 1,
                        field_22789 / 2 + 120, y + 10, 0x30FFFFFF);
            }

            List<TierFormatter.Badge> badges = TierFormatter.badgesFor(entry.uuid(), false);
            class_2561 decoration = TierFormatter.decoration(badges);

            int nameX = field_22789 / 2 - 116;
            PlayerSkins.drawHead(context, entry.uuid(), entry.name(), nameX, y - 1, 9);
            // The 9-pixel head plus a gap shifts the name right by 12 pixels, and a title shifts
            // it by 11 more.
            nameX += 12;

            CombatTitle title = titleOf(entry.uuid());
            if (title != null) {
                title.draw(context, nameX, y - 1, 9);
                nameX += 11;
            }

            context.method_51439(field_22793, class_2561.method_43470(entry.name()),
                    nameX, y, 0xFFE0E0E0, true);
            if (decoration != null) {
                // Badges are right-aligned to the column's inner edge, 116 pixels right of centre.
                context.method_51439(field_22793, decoration,
                        field_22789 / 2 + 116 - field_22793.method_27525(decoration), y, 0xFFFFFFFF, true);
            }
            y += 12;
        }

        // The hint appears only when the list is longer than the visible rows.
        if (online.size() > visibleRows()) {
            context.method_27534(field_22793, class_2561.method_43470("scroll for more"),
                    field_22789 / 2, listTop() + visibleRows() * 12 + 2, 0xFF606060);
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
