/*
 * Maps gamemode keys to kit visuals for the tier sources. spriteDirectory checks the
 * source-specific sprite sets first and the shared set last; draw turns that directory into a
 * texture path, or falls back to an item stack when none applies. glyph reuses the same directory
 * choice to pick a codepoint base and adds the key's position in GLYPH_ORDER, so a key has a glyph
 * only where it has a sprite. The source logos are drawn from fixed paths under textures/logo.
 */
package dev.teldetor.render;

import dev.teldetor.api.TierSource;
import dev.teldetor.compat.Draw;
import dev.teldetor.compat.Fonts;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_7923;

/**
 * Per-gamemode kit icons: sprites, fallback items and font glyphs.
 */
public final class KitIcons {

    /** Kit and logo sprites are 64x64 textures. */
    private static final int SIZE = 64;

    /**
     * Shared sprites under kit/; a key missing from this set and from the matching source-specific
     * set has no sprite and no glyph.
     */
    private static final Set<String> SPRITES = Set.of(
            "sword", "axe", "mace",
            "nethop", "neth_pot", "pot", "smp", "uhc", "vanilla");

    /** Gamemodes with PvPTiers-specific sprites. */
    private static final Set<String> PVPTIERS_SPRITES = Set.of(
            "sword", "axe", "mace",
            "neth_pot", "pot", "smp", "uhc",
            "crystal");

    /** Gamemodes with Subtiers-specific sprites. */
    private static final Set<String> SUBTIERS_SPRITES = Set.of(
            "bow", "og_vanilla", "manhunt", "bed", "trident",
            "dia_smp", "dia_crystal", "debuff", "creeper",
            "speed", "minecart", "elytra");

    /**
     * Map.ofEntries rejects duplicate keys while the class initialises; keys without an entry get
     * FALLBACK from item().
     */
    private static final Map<String, class_1799> ITEMS = Map.ofEntries(
            Map.entry("vanilla",    new class_1799(class_1802.field_8270)),
            Map.entry("sword",      new class_1799(class_1802.field_8802)),
            Map.entry("axe",        new class_1799(class_1802.field_8556)),
            Map.entry("pot",        new class_1799(class_1802.field_8436)),
            Map.entry("nethop",     new class_1799(class_1802.field_22028)),
            Map.entry("neth_pot",   new class_1799(class_1802.field_22020)),
            Map.entry("uhc",        new class_1799(class_1802.field_8463)),
            Map.entry("smp",        new class_1799(class_1802.field_8288)),
            // Looked up by id, with a fallback when the registry has no such item.
            Map.entry("mace",       stack("mace", class_1802.field_8371)),
            Map.entry("crystal",    new class_1799(class_1802.field_8301)),
            Map.entry("elytra",     new class_1799(class_1802.field_8833)),
            Map.entry("bow",        new class_1799(class_1802.field_8102)),
            Map.entry("og_vanilla", new class_1799(class_1802.field_8583)),
            Map.entry("manhunt",    new class_1799(class_1802.field_8251)),
            Map.entry("bed",        new class_1799(class_1802.field_8789)),
            Map.entry("trident",    new class_1799(class_1802.field_8547)),
            Map.entry("dia_smp",    new class_1799(class_1802.field_8058)),
            Map.entry("dia_crystal",new class_1799(class_1802.field_8477)),
            Map.entry("debuff",     new class_1799(class_1802.field_8150)),
            Map.entry("creeper",    new class_1799(class_1802.field_8681)),
            Map.entry("speed",      new class_1799(class_1802.field_8479)),
            Map.entry("minecart",   new class_1799(class_1802.field_8045))
    );

    /** Registry lookup that falls back when the id resolves to air. */
    private static class_1799 stack(String id, class_1792 fallback) {
        // Looks up minecraft:<id> and compares the result against class_1802.field_8162 by
        // reference.
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", id));
        return new class_1799(item != class_1802.field_8162 ? item : fallback);
    }

    /** Item shown for gamemodes without an entry. */
    private static final class_1799 FALLBACK = new class_1799(class_1802.field_8371);

    /**
     * Per-gamemode glyphs in private-use codepoints: a gamemode's index in
     * this list is added to its source's glyph base.
     */
    private static final List<String> GLYPH_ORDER = List.of(
            "sword", "axe", "mace", "nethop", "neth_pot",
            "pot", "smp", "uhc", "vanilla", "crystal", "elytra",
            "bow", "og_vanilla", "manhunt", "bed", "trident", "dia_smp",
            "dia_crystal", "debuff", "creeper", "speed", "minecart");

    // Each sprite directory has its own 256-codepoint range.
    private static final int GLYPH_BASE         = 0xE001;
    /**
     * The bases are 0x100 apart, and GLYPH_ORDER has 22 entries, so indices 0 to 21 stay inside
     * each range.
     */
    private static final int PVPTIERS_GLYPH_BASE = 0xE101;
    private static final int SUBTIERS_GLYPH_BASE = 0xE201;

    /** Returns the Component containing just the kit glyph, or null if no glyph exists. */
    public static class_2561 glyph(TierSource source, String gamemodeKey) {
        // Unknown keys return null before the source is consulted.
        int index = GLYPH_ORDER.indexOf(gamemodeKey);
        if (index < 0) return null;
        // Null when no sprite directory applies, e.g. MCTIERS with "crystal", which is neither in
        // the shared set nor source-specific for that source.
        Integer base = glyphBase(source, gamemodeKey);
        if (base == null) return null;
        // For example, MCTIERS with "pot" (index 5) gives 0xE001 + 5 = 0xE006, and PVPTIERS with
        // "crystal" (index 9) gives 0xE10A.
        int codepoint = base + index;
        return class_2561.method_43470(String.valueOf((char) codepoint))
                .method_10862(Fonts.kitFont(TierFormatter.plain(0xFFFFFF)));
    }

    private KitIcons() {
    }

    // Source-specific sprite directories first, then the shared one.
    private static String spriteDirectory(TierSource source, String gamemodeKey) {
        // Source-specific sets win: PVPTIERS "sword" uses kit/pvptiers/, while PVPTIERS "nethop"
        // falls through to the shared kit/ directory.
        if (source == TierSource.PVPTIERS && PVPTIERS_SPRITES.contains(gamemodeKey)) return "kit/pvptiers/";
        if (source == TierSource.SUBTIERS && SUBTIERS_SPRITES.contains(gamemodeKey)) return "kit/subtiers/";
        return SPRITES.contains(gamemodeKey) ? "kit/" : null;
    }

    private static Integer glyphBase(TierSource source, String gamemodeKey) {
        String dir = spriteDirectory(source, gamemodeKey);
        if (dir == null) return null;
        // spriteDirectory returns only these three strings or null, and null is handled above, so
        // default covers exactly kit/.
        return switch (dir) {
            case "kit/pvptiers/" -> PVPTIERS_GLYPH_BASE;
            case "kit/subtiers/" -> SUBTIERS_GLYPH_BASE;
            default              -> GLYPH_BASE;
        };
    }

    public static class_1799 item(String gamemodeKey) {
        // FALLBACK uses the same item as the fallback given for "mace".
        return ITEMS.getOrDefault(gamemodeKey, FALLBACK);
    }

    public static void draw(class_332 context, TierSource source, String gamemodeKey, int x, int y, int size) {
        String dir = spriteDirectory(source, gamemodeKey);
        // For example, SUBTIERS with "bow" gives textures/kit/subtiers/bow.png.
        String path = dir != null ? "textures/" + dir + gamemodeKey + ".png" : null;
        if (path != null) {
            blit(context, class_2960.method_60655("teldetor", path), x, y, size);
        } else {
            // The item path draws at x, y and ignores size.
            context.method_51427(item(gamemodeKey), x, y);
        }
    }

    public static void draw(class_332 context, TierSource source, String gamemodeKey, int x, int y) {
        // Defaults the size to 16.
        draw(context, source, gamemodeKey, x, y, 16);
    }

    /** Overall logo of a source. */
    public static void drawOverall(class_332 context, TierSource source, int x, int y, int size) {
        // MCTIERS uses "overall"; every other source uses "overall-" followed by its id.
        String file = source == TierSource.MCTIERS ? "overall" : "overall-" + source.id();
        blit(context, class_2960.method_60655("teldetor", "textures/logo/" + file + ".png"),
                x, y, size);
    }

    /** Compact per-source logo. */
    public static void drawLogo(class_332 context, TierSource source, int x, int y, int size) {
        blit(context, class_2960.method_60655("teldetor", "textures/logo/" + source.id() + ".png"),
                x, y, size);
    }

    private static void blit(class_332 context, class_2960 texture, int x, int y, int size) {
        // Every sprite and logo is passed the same 64-pixel SIZE for the remaining dimensions.
        Draw.texture(context, texture, x, y, 0, 0, size, size, SIZE, SIZE, SIZE, SIZE);
    }
}
