/*
 * Ladder of seven combat titles, each with a minimum point count, a colour and an icon texture.
 * forPoints relies on the constants being declared from the highest minimum to the lowest, and
 * each icon path is built from the constant's own name.
 */
package dev.teldetor.render;

import dev.teldetor.compat.Draw;

import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * Combat-point title ladder for the combat HUD.
 */
public enum CombatTitle {
    /**
     * Keep the minimums strictly descending, or forPoints will return a lower title too early.
     */
    COMBAT_GRANDMASTER("Combat Grandmaster", 400, 0xFFFFD970),
    COMBAT_MASTER("Combat Master", 250, 0xFFF0D68A),
    COMBAT_ACE("Combat Ace", 100, 0xFFE894AB),
    COMBAT_SPECIALIST("Combat Specialist", 50, 0xFFC7A3E8),
    COMBAT_CADET("Combat Cadet", 20, 0xFF82C4EC),
    COMBAT_NOVICE("Combat Novice", 10, 0xFF6FA8DE),
    ROOKIE("Rookie", 0, 0xFFB8B8B8);

    private static final int TEXTURE_SIZE = 64;

    private final String label;
    private final int minimumPoints;
    private final int color;
    private final class_2960 icon;

    CombatTitle(String label, int minimumPoints, int color) {
        this.label = label;
        this.minimumPoints = minimumPoints;
        this.color = color;
        // For example, COMBAT_ACE resolves to textures/title/combat_ace.png in the teldetor
        // namespace.
        this.icon = class_2960.method_60655("teldetor", "textures/title/" + name().toLowerCase() + ".png");
    }

    public String label() {
        return label;
    }

    public int color() {
        return color;
    }

    public int minimumPoints() {
        return minimumPoints;
    }

    /** Highest title whose point requirement is met; ROOKIE when none are. */
    public static CombatTitle forPoints(int points) {
        // The scan follows declaration order; for 75 points it passes 400, 250 and 100 and stops
        // at COMBAT_SPECIALIST (50).
        for (CombatTitle title : values()) {
            if (points >= title.minimumPoints) return title;
        }
        // Reached only for negative points, since ROOKIE's minimum of 0 catches every value from
        // zero up.
        return ROOKIE;
    }

    public void draw(class_332 context, int x, int y, int size) {
        Draw.texture(context, icon, x, y, 0, 0, size, size, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
    }
}
