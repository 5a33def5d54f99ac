/*
 * Tests TeldeTorConfig.load against files written by hand into the fixture's config directory. A
 * version-2 file is migrated and saved back as version 3. A current file has bad values replaced
 * in memory while its text stays exactly the same. An empty or unreadable file gives the defaults
 * and is left untouched.
 */
package dev.teldetor.config;

import static dev.teldetor.Fx.j;
import static dev.teldetor.api.TierSource.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.teldetor.Fx;
import dev.teldetor.config.TeldeTorConfig.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigLoadTest {
    Path file;

    @BeforeEach
    void setUp() {
        Fx.reset();
        file = Fx.CONFIG.resolve("teldetor.json");
    }

    JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void v2FileRunsOnlyTheV3Block() throws Exception {
        // Expected after migration: combatHud is kept, hiddenTagOnlyCrosshair is turned off,
        // sourceMode PVPTIERS_ONLY becomes the source list [PVPTIERS] and sourceCombine EVERY is
        // kept.
        Files.writeString(file, j("{'configVersion':2,'combatHud':true,'hiddenTagOnlyCrosshair':true,'sourceMode':'PVPTIERS_ONLY','sourceCombine':'EVERY'}"));
        TeldeTorConfig c = TeldeTorConfig.load();
        assertTrue(c.combatHud);
        assertFalse(c.hiddenTagOnlyCrosshair);
        assertEquals(List.of(PVPTIERS), c.sources());
        assertEquals(SourceCombine.EVERY, c.sourceCombine);
        assertEquals(3, saved().get("configVersion").getAsInt());
    }

    @Test
    void currentFileIsSanitisedButNotMigratedOrRewritten() throws Exception {
        // Each bad value here has a replacement checked below: mixed-case and unknown sources, a
        // null sourceCombine, an unknown position, a gamemode that is not in gamemodes, a null
        // unrankedText and numbers out of range.
        String text = j("{'configVersion':3,'combatHud':true,'sources':['PvPTiers','gone','pvptiers','subtiers'],"
                + "'sourceCombine':null,'position':'SIDEWAYS','gamemode':'axe','gamemodes':['mace','sword'],'unrankedText':null,"
                + "'cacheMinutes':0,'negativeCacheMinutes':5000,'combatHudSeconds':99,'hiddenTagOffset':-5,"
                + "'hiddenTagMaxDistance':1,'hiddenTagMaxPlayers':100,'maxCachedPlayers':10}");
        Files.writeString(file, text);
        TeldeTorConfig c = TeldeTorConfig.load();
        assertTrue(c.combatHud);
        // 'gone' is dropped and 'PvPTiers' and 'pvptiers' collapse into one lower-case entry.
        assertEquals(List.of("pvptiers", "subtiers"), c.sources);
        assertEquals(SourceCombine.BEST, c.sourceCombine);
        assertEquals(BadgePosition.BEFORE_NAME, c.position);
        // gamemode 'axe' is expected to become 'mace', the first entry of gamemodes.
        assertEquals("mace", c.gamemode);
        assertEquals("NR", c.unrankedText);
        // Out-of-range numbers are pulled to their limits: 0 to 1, 5000 to 1440, 99 to 60, -5 to
        // -1.0, 1 to 4.0, 100 to 64 and 10 to 32.
        assertEquals(1, c.cacheMinutes);
        assertEquals(1440, c.negativeCacheMinutes);
        assertEquals(60, c.combatHudSeconds);
        assertEquals(-1.0, c.hiddenTagOffset);
        assertEquals(4.0, c.hiddenTagMaxDistance);
        assertEquals(64, c.hiddenTagMaxPlayers);
        assertEquals(32, c.maxCachedPlayers);
        // Sanitising is in memory only; the file text is unchanged.
        assertEquals(text, Files.readString(file));
    }

    @Test
    void emptyOrBrokenFileFallsBackToCurrentDefaultsAndIsLeftAlone() throws Exception {
        // An empty file gives a version-3 config and stays empty.
        Files.writeString(file, "");
        TeldeTorConfig c = TeldeTorConfig.load();
        assertEquals(3, c.configVersion);
        assertEquals("", Files.readString(file));

        // JSON that will not parse also gives the defaults, enabled with MCTIERS and PVPTIERS and
        // 45 cache minutes, and the file is not overwritten.
        Files.writeString(file, "{oops");
        c = TeldeTorConfig.load();
        assertTrue(c.enabled);
        assertEquals(3, c.configVersion);
        assertEquals(List.of(MCTIERS, PVPTIERS), c.sources());
        assertEquals(45, c.cacheMinutes);
        assertEquals("{oops", Files.readString(file));
    }
}
