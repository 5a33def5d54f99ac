/*
 * Tests KitDetector's results for a world whose scoreboard and local-player inventory are set per
 * case. hold puts items into inventory slots from 0 up, and scan waits before reading
 * KitDetector.describe. The cases check that scoreboard text naming two kits falls back to the
 * inventory, that a single kit named in an objective wins as "(scoreboard)", and that generation
 * changes only when the detected kit changes, not its source.
 */
package dev.teldetor;

import static org.junit.jupiter.api.Assertions.*;

import dev.teldetor.render.TierFormatter;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KitDetectorTest {
    class_269 board;

    @BeforeEach
    void setUp() {
        Fx.reset();
        board = Fx.world().method_8428();
    }

    /**
     * Slot i gets the item named by items[i]; slots beyond the array keep what an earlier hold put
     * there, so holding "air" is how slots are emptied.
     */
    static void hold(String... items) {
        for (int i = 0; i < items.length; i++) {
            Fx.MC.field_1724.method_31548().set(i, new class_1799(class_7923.field_41178.method_63535(class_2960.parse(items[i]))));
        }
    }

    /** Past the rescan interval, then what is detected. */
    static String scan() throws InterruptedException {
        // Each scan costs just over a second of test time.
        Thread.sleep(1_100);
        return KitDetector.describe();
    }

    @Test
    void withoutAWorldTheBadgeGamemodeIsTheConfiguredOne() {
        Fx.cfg().autoDetectKit = true;
        // With no world, autoDetectKit has nothing to read, and the configured list is what comes
        // back.
        Fx.MC.field_1687 = null;
        assertEquals(List.of("best"), TierFormatter.effectiveGamemodes(Fx.cfg()));
    }

    @Test
    void twoKitsInTextFallBackToInventoryAndOnlyAKeyChangeCounts() throws Exception {
        // A team whose prefix and suffix name two kits, Sword and Axe.
        board.teams.add(new class_268(class_2561.method_43470("Sword"), class_2561.method_43470(" | Axe")));
        hold("splash_potion", "diamond_helmet");
        assertEquals("pot (inventory)", scan());
        int generation = KitDetector.generation();
        board.teams.clear();
        board.objectives.add(new class_266(class_2561.method_43470("Diamond Pot")));
        assertEquals("pot (scoreboard)", scan());
        // Going from pot in the inventory to pot on the scoreboard keeps the same kit, so
        // generation must not move.
        assertEquals(generation, KitDetector.generation());
        board.objectives.clear();
        hold("splash_potion", "diamond_helmet", "netherite_boots");
        assertEquals("nethop (inventory)", scan());
        assertNotEquals(generation, KitDetector.generation());
    }

    @Test
    void inventoryRulesNeedTheirCompanions() throws Exception {
        hold("elytra", "totem_of_undying", "iron_sword");
        assertEquals("smp (inventory)", scan());
        // Emptying the three slots leaves nothing to detect, so describe gives null.
        hold("air", "air", "air");
        assertNull(scan());
    }
}
