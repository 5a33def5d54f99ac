/*
 * Tests CacheStore's file round trip of TierService's cache. One test caches a full profile and a
 * miss, saves, clears, loads and checks the fields, the ranking order and the order of entries.
 * The other writes a cache file by hand and expects an entry for an unknown site to be dropped
 * while the known one loads.
 */
package dev.teldetor.api;

import static dev.teldetor.Fx.*;
import static dev.teldetor.api.TierSource.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.teldetor.Fx;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CacheStoreTest {
    /**
     * The second test writes this path and expects CacheStore.load to read it from there.
     */
    Path file = Fx.CONFIG.resolve("teldetor-cache.json");
    UUID id = UUID.randomUUID();

    @BeforeEach
    void setUp() {
        Fx.reset();
    }

    @Test
    void profilesAndMissesSurviveASaveAndLoad() {
        PlayerTiers t = parse(MCTIERS, id, "{'name':'Steve','region':'NA','points':50,'overall':3,"
                + "'rankings':{'sword':{'tier':2,'pos':1,'peak_tier':1,'peak_pos':0,'attained':99,'retired':true},'pot':{'tier':4}},"
                + "'badges':[{'title':'Champ','desc':'won'}]}");
        TierService.restore(id, MCTIERS, t, 1234L, false);
        // Null tiers with missing true record a miss rather than a profile.
        TierService.restore(id, PVPTIERS, null, 5678L, true);
        CacheStore.save();
        TierService.clear();
        CacheStore.load();

        PlayerTiers back = TierService.peek(id, MCTIERS);
        assertEquals(List.of(id, "Steve", "NA", 50, 3), List.of(back.uuid(), back.name(), back.region(), back.points(), back.overall()));
        assertEquals(t.rankings(), back.rankings());
        // Map equality ignores order, so the key lists are compared as well to check that ranking
        // order survives.
        assertEquals(List.copyOf(t.rankings().keySet()), List.copyOf(back.rankings().keySet()));
        assertEquals(t.badges(), back.badges());
        assertTrue(TierService.isKnownMissing(id, PVPTIERS));
        List<String> seen = new ArrayList<>();
        TierService.forEachCached((u, s, tiers, at, missing) -> seen.add(s.id() + at + missing));
        // Each entry reads as site id, fetchedAt and missing flag, so this checks both the
        // timestamps and the order of the entries.
        assertEquals(List.of("mctiers1234false", "pvptiers5678true"), seen);
    }

    @Test
    void unknownSitesAreSkipped() throws Exception {
        // Entry "gone" names no known site, while "subtiers" does.
        Files.writeString(file, j("{'version':3,'entries':[{'uuid':'" + id + "','source':'gone','fetchedAt':1,'missing':true},"
                + "{'uuid':'" + id + "','source':'subtiers','fetchedAt':1,'missing':true}]}"));
        CacheStore.load();
        assertEquals(1, TierService.cachedEntries());
        assertTrue(TierService.isKnownMissing(id, SUBTIERS));
    }
}
