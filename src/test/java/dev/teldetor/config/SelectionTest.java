/*
 * Unit checks of the config's gamemode and source lists, and of GamemodeRegistry.sourceOf, which
 * reads the sources the config has enabled; each test starts from Fx.reset() and a fresh Fx.cfg().
 */
package dev.teldetor.config;

import static dev.teldetor.api.TierSource.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.teldetor.Fx;
import dev.teldetor.api.GamemodeRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SelectionTest {
    TeldeTorConfig c;

    @BeforeEach
    void setUp() {
        Fx.reset();
        c = Fx.cfg();
    }

    @Test
    void setGamemodesNormalisesDedupsAndCapsAtSix() {
        // Trace: " mc:sword " is trimmed and loses its prefix to become "sword", the later "sword"
        // is a repeat, ":" and null leave nothing, and "a:b:c" loses only its first prefix. Once
        // six entries remain, "x4" is dropped, and gamemode follows the first entry.
        c.setGamemodes(Arrays.asList(" mc:sword ", "axe", "sword", ":", null, "a:b:c", "x1", "x2", "x3", "x4"));
        assertEquals(List.of("sword", "axe", "b:c", "x1", "x2", "x3"), c.gamemodes());
        assertEquals("sword", c.gamemode);
        // When no entry survives, the list falls back to the single "best".
        c.setGamemodes(List.of(" ", "pvp:"));
        assertEquals(List.of("best"), c.gamemodes());
        assertEquals("best", c.gamemode);
    }

    @Test
    void sourcesDropUnknownAndRepeatsAndEnablingSorts() {
        c.sources = new ArrayList<>(List.of("subtiers", "MCTIERS", "bogus", "mctiers"));
        assertEquals(List.of(SUBTIERS, MCTIERS), c.sources());
        // Enabling a site that is already on only rewrites the raw list in lowercase, deduped and
        // in its old order. Enabling a new site sorts the list, and disabling twice is the same as
        // once.
        c.setSourceEnabled(MCTIERS, true);
        assertEquals(List.of("subtiers", "mctiers"), c.sources);
        c.setSourceEnabled(PVPTIERS, true);
        assertEquals(List.of(MCTIERS, PVPTIERS, SUBTIERS), c.sources());
        c.setSourceEnabled(MCTIERS, false);
        c.setSourceEnabled(MCTIERS, false);
        assertEquals(List.of(PVPTIERS, SUBTIERS), c.sources());
        c.sources = null;
        assertEquals(List.of(), c.sources());
    }

    @Test
    void gamemodeGoesToAnEnabledSiteThatRanksItElseAnyOther() {
        c.setSources(List.of(PVPTIERS, MCTIERS));
        assertEquals(PVPTIERS, GamemodeRegistry.sourceOf("sword"));
        assertEquals(MCTIERS, GamemodeRegistry.sourceOf("nethop"));
        c.setSources(List.of(MCTIERS));
        assertEquals(PVPTIERS, GamemodeRegistry.sourceOf("crystal"));
        assertEquals(SUBTIERS, GamemodeRegistry.sourceOf("bow"));
        assertNull(GamemodeRegistry.sourceOf("nope"));
    }
}
