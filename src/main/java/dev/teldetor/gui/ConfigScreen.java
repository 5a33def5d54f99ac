/*
 * Builds a settings screen of cycle buttons whose click handlers assign config fields directly. A
 * column and row cursor places each button. Init resets the cursor, and each added button advances
 * it, moving to a new column when the next row would reach the bottom band. Boolean toggles and
 * fixed integer choices both go through the generic cycle builder. The gamemode button opens a
 * separate screen, and refreshGamemodeLabel lets package code rewrite that button's text
 * afterwards. Closing saves the config and returns to the parent.
 */
package dev.teldetor.gui;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.CacheStore;
import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.TierService;
import dev.teldetor.api.TierSource;
import dev.teldetor.compat.InputScreen;
import dev.teldetor.config.TeldeTorConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * Settings, laid out in columns. Saves the config when it closes.
 */
public class ConfigScreen extends InputScreen {
    private static final int WIDGET_WIDTH  = 158;
    private static final int WIDGET_HEIGHT = 20;


    private final class_437 parent;
    /**
     * The single config object that every setter edits and that method_25419 saves.
     */
    private final TeldeTorConfig config = TeldeTorClient.config();

    /**
     * Layout cursor for the next widget. nextX and nextY read it, and advance moves it.
     */
    private int column;
    private int row;
    /**
     * Kept so refreshGamemodeLabel can rewrite this button's text. It is null until init has run.
     */
    private class_4185 gamemodeWidget;


    public ConfigScreen(class_437 parent) {
        super(class_2561.method_43470("TeldeTor settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Init rebuilds every widget, so the cursor must restart at the top-left or the buttons
        // would drift.
        column = 0;
        row = 0;

        toggle("Enabled", config.enabled, value -> config.enabled = value,
                "Master switch for every TeldeTor display.");


        // Adds one toggle per source in enum order. Each starts On when the configured source list
        // contains that source.
        for (TierSource site : TierSource.values()) {
            toggle(site.displayName(), config.sources().contains(site),
                    value -> config.setSourceEnabled(site, value), sourceTooltip(site));
        }

        cycle("Combine", TeldeTorConfig.SourceCombine.values(), config.sourceCombine,
                mode -> mode.label, value -> config.sourceCombine = value,
                "When more than one site ranks the same kit: show the best placement, or one badge per site side by side.");

        gamemodeButton();
        toggle("Auto-detect kit", config.autoDetectKit, value -> config.autoDetectKit = value,
                "Work out which kit you are playing from the scoreboard and your inventory, "
                        + "and show that gamemode instead of the row above. Falls back to the row "
                        + "whenever it cannot tell.");

        cycle("Badge position", TeldeTorConfig.BadgePosition.values(), config.position,
                position -> position.label, value -> config.position = value, null);

        toggle("Nametags", config.showInNametags, value -> config.showInNametags = value,
                "Show tiers above players' heads.");
        toggle("Tab list", config.showInTabList, value -> config.showInTabList = value,
                "Show tiers in the player list. This is also what warms the cache.");
        toggle("Chat", config.showInChat, value -> config.showInChat = value,
                "Prefix player names in chat with their tier.");
        toggle("Show unranked", config.showUnranked, value -> config.showUnranked = value,
                "Display a marker for players the sites have never ranked.");
        toggle("Retired prefix", config.showRetiredPrefix, value -> config.showRetiredPrefix = value,
                "Render retired placements as RHT1 rather than HT1.");
        toggle("Show peak tier", config.showPeakWhenDecayed, value -> config.showPeakWhenDecayed = value,
                "Append the player's best-ever tier when they have dropped since.");

        toggle("Badge server names", config.decorateServerNametags,
                value -> config.decorateServerNametags = value,
                "Put the badge on the name the server draws itself, instead of a tag above it.");
        toggle("Tag if server hides", config.showTagWhenServerHidesIt,
                value -> config.showTagWhenServerHidesIt = value,
                "Most PvP servers hide the vanilla nametag. This draws the tier badge anyway.");
        toggle("Chain name to tag", config.hiddenTagShowName,
                value -> config.hiddenTagShowName = value,
                "On: that tag reads <kit> LT3 | Name. Off: the badge alone above the server's own name.");
        toggle("Only crosshair", config.hiddenTagOnlyCrosshair,
                value -> config.hiddenTagOnlyCrosshair = value,
                "On: tag only the player you are looking at. Off: tag every nearby player.");
        cycleInt("Max tagged", new int[]{5, 10, 15, 20, 30, 50}, config.hiddenTagMaxPlayers,
                count -> count + " players", value -> config.hiddenTagMaxPlayers = value,
                "Tag only the nearest this many players.");
        // The stored distance is rounded so it can be matched against the integer options.
        cycleInt("Tag range", new int[]{16, 24, 32, 48, 64}, (int) Math.round(config.hiddenTagMaxDistance),
                blocks -> blocks + " blocks", value -> config.hiddenTagMaxDistance = value,
                "Hard distance limit, applied before the count above.");
        toggle("Kit logo", config.showKitIcon, value -> config.showKitIcon = value,
                "Show the gamemode's logo before the tier, e.g. \u2694 LT3 | Name.");
        toggle("Combat HUD", config.combatHud, value -> config.combatHud = value,
                "Show an opponent card while you are fighting someone.");
        cycle("HUD position", TeldeTorConfig.HudAnchor.values(), config.combatHudAnchor,
                anchor -> anchor.label, value -> config.combatHudAnchor = value, null);
        toggle("HUD: all modes", config.combatHudShowAllModes,
                value -> config.combatHudShowAllModes = value,
                "List every gamemode on the card instead of just the configured one.");
        toggle("HUD: follow crosshair", config.combatHudFollowCrosshair,
                value -> config.combatHudFollowCrosshair = value,
                "Also show the card for whoever you are looking at.");

        cycleInt("Cache for", new int[]{15, 30, 45, 60, 120, 360}, config.cacheMinutes,
                minutes -> minutes + " min", value -> config.cacheMinutes = value,
                "How long a fetched profile stays fresh before it is refreshed.");
        toggle("Persist cache", config.persistCache, value -> config.persistCache = value,
                "Keep the cache on disk so tiers are on screen instantly next launch.");

        // Clears both the in-memory cache and the on-disk copy.
        method_37063(class_4185.method_46430(class_2561.method_43470("Clear cache"), button -> {
            TierService.clear();
            CacheStore.delete();
        }).method_46434(field_22789 / 2 - 160, field_22790 - 52, 100, WIDGET_HEIGHT).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(field_22789 / 2 - 50, field_22790 - 28, 100, WIDGET_HEIGHT).method_46431());
    }


    private static String sourceTooltip(TierSource site) {
        return switch (site) {
            case MCTIERS  -> "mctiers.com — Vanilla, Sword, Axe, Pot, Netherite OP, UHC, SMP, Mace.";
            case PVPTIERS -> "pvptiers.com — the same core kits plus Crystal and Elytra.";
            case SUBTIERS -> "subtiers.net — twelve kits neither of the others ranks: Bow, Manhunt, "
                    + "Bed, Trident, Creeper, Minecart, Speed, DeBuff, OG Vanilla, Diamond SMP, "
                    + "Diamond Vanilla, Elytra. Off by default; most players are not listed there.";
        };
    }


    /**
     * Column 0 sits left of centre and column 1 right of it; each later column sits one widget
     * width plus 8 px further right.
     */
    private int nextX() {
        // For example, at width 400, column 0 starts at x 38 and ends at 196. Column 1 starts at
        // 204, leaving an 8 px gap, and column 2 starts at 370.
        return field_22789 / 2 - WIDGET_WIDTH - 4 + column * (WIDGET_WIDTH + 8);
    }

    private int nextY() {
        return 40 + row * 22;
    }

    /**
     * At height 300 the limit is 222. Row 8 sits at y 216 and fits, but row 9 would sit at 238, so
     * it wraps to row 0 of the next column. That gives nine buttons per column.
     */
    private void advance() {
        row++;
        if (nextY() > field_22790 - 78) {
            row = 0;
            column++;
        }
    }

    private <T> void cycle(String label, T[] values, T initial, Function<T, String> naming,
                           Consumer<T> setter, String tooltip) {
        // If the initial value is not among the options, the button starts on the first one.
        int start = 0;
        for (int i = 0; i < values.length; i++) if (values[i].equals(initial)) { start = i; break; }

        // A one-element array gives the click lambda a position it can change, and each button
        // gets its own.
        int[] index = {start};

        class_4185 button = class_4185.method_46430(
                class_2561.method_43470(label + ": " + naming.apply(values[index[0]])),
                widget -> {
                    // Steps forward and wraps from the last option back to the first. The setter
                    // runs before the label is updated.
                    index[0] = (index[0] + 1) % values.length;
                    T value = values[index[0]];
                    setter.accept(value);
                    widget.method_25355(class_2561.method_43470(label + ": " + naming.apply(value)));
                }).method_46434(nextX(), nextY(), WIDGET_WIDTH, WIDGET_HEIGHT).method_46431();

        // A null tooltip leaves the button without one.
        if (tooltip != null) {
            button.method_47400(class_7919.method_47407(class_2561.method_43470(tooltip)));
        }

        method_37063(button);
        advance();
    }

    private void toggle(String label, boolean initial, Consumer<Boolean> setter, String tooltip) {
        // A toggle is a two-value cycle that starts on true, so a click from On sets false and a
        // second click sets true.
        cycle(label, new Boolean[]{true, false}, initial,
                value -> value ? "On" : "Off", setter, tooltip);
    }

    private void cycleInt(String label, int[] options, int initial, Function<Integer, String> naming,
                          Consumer<Integer> setter, String tooltip) {
        // Boxes the options so the generic cycle can take them and compare them with equals.
        Integer[] boxed = new Integer[options.length];
        for (int i = 0; i < options.length; i++) boxed[i] = options[i];

        // an off-menu saved value falls back to the first option
        Integer current = initial;
        boolean known = false;
        for (Integer option : boxed) if (option.equals(current)) { known = true; break; }

        // The fallback only changes what the button shows at first. The config keeps its saved
        // value until the button is clicked. For example, a saved range of 40 shows "16 blocks".
        cycle(label, boxed, known ? current : boxed[0], naming, setter, tooltip);
    }


    private void gamemodeButton() {
        // Opens the gamemode screen with this screen as its parent.
        class_4185 button = class_4185.method_46430(gamemodeLabel(),
                widget -> field_22787.method_1507(new GamemodeScreen(this)))
                .method_46434(nextX(), nextY(), WIDGET_WIDTH, WIDGET_HEIGHT).method_46431();
        gamemodeWidget = button;
        button.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Pick the gamemodes the badge shows. Several can be shown at once, "
                        + "side by side, in the order you pick them. "
                        + "\"Best\" is whichever mode the player ranks highest in.")));
        method_37063(button);
        advance();
    }


    private class_2561 gamemodeLabel() {
        List<String> keys = config.gamemodes();
        List<String> titles = new ArrayList<>(keys.size());
        for (String key : keys) {
            // "best" in any case shows as "Best". Every other key is titled through the MCTIERS
            // source.
            titles.add("best".equalsIgnoreCase(key) ? "Best"
                    : GamemodeRegistry.titleOf(TierSource.MCTIERS, key));
        }

        int shown = titles.size();
        String text = String.join(", ", titles);
        // The measured text always includes the " +N" suffix, and titles are dropped from the end
        // until it fits within the button width minus 12. At least one title is always kept. For
        // example, three long titles that do not fit may end as "Sword, Axe +1".
        while (shown > 1 && field_22793.method_1727("Gamemodes: "
                + text + " +" + (titles.size() - shown)) > WIDGET_WIDTH - 12) {
            shown--;
            text = String.join(", ", titles.subList(0, shown));
        }
        if (shown < titles.size()) text = text + " +" + (titles.size() - shown);

        return class_2561.method_43470("Gamemodes: " + text);
    }

    void refreshGamemodeLabel() {
        // The null check covers calls made before init has created the button.
        if (gamemodeWidget != null) gamemodeWidget.method_25355(gamemodeLabel());
    }


    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        context.method_27534(field_22793,
                class_2561.method_43470("TeldeTor").method_10862(class_2583.field_24360.method_10982(true)),
                field_22789 / 2, 14, 0xFFFFFFFF);

        // Reads the cached player count every frame, so it updates right after "Clear cache".
        context.method_27534(field_22793,
                class_2561.method_43470(TierService.cachedPlayers() + " players cached"),
                field_22789 / 2, field_22790 - 66, 0xFF707070);
    }


    @Override
    public void method_25419() {
        // Saves before switching screens. "Done" routes here, so clicking it saves as well.
        config.save();
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
