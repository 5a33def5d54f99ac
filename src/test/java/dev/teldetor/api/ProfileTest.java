/*
 * Tests PlayerTiers.parse on loose JSON, and TierService.fetch on not-found and malformed answers
 * from the fixture server. The parse cases cover a non-numeric points value, rankings and badges
 * of the wrong shape, peaks, ties and uuid forms. The fetch cases check the retry by remembered
 * name, caching under both uuids, the cached miss, and that a bad body fails without being cached
 * as a miss or requested again.
 */
package dev.teldetor.api;

import static dev.teldetor.Fx.*;
import static dev.teldetor.api.TierSource.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.teldetor.Fx;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProfileTest {
    UUID id = UUID.randomUUID(), fallback = UUID.randomUUID();

    @BeforeEach
    void setUp() {
        Fx.reset();
    }

    @Test
    void profileKeepsRankedKitsPeakRetiredAndDistinctBadges() {
        // The JSON holds a non-numeric points value, a tier-0 ranking, a non-object ranking, a
        // duplicate badge title, a badge with no title and a non-object badge.
        PlayerTiers t = parse(MCTIERS, fallback, "{'uuid':'" + id + "','name':'Steve','region':'EU','points':'lots','overall':7,"
                + "'rankings':{'sword':{'tier':2,'pos':1,'peak_tier':1,'peak_pos':0,'attained':1700000000,'retired':true},"
                + "'axe':{'tier':0},'bad':5,'mace':{'tier':3}},"
                + "'badges':[{'title':'Champ','desc':'won'},{'title':'Champ','desc':'again'},{'desc':'x'},7]}");
        assertEquals(id, t.uuid());
        assertEquals("EU", t.region());
        // The string 'lots' gives 0 points.
        assertEquals(0, t.points());
        assertEquals(7, t.overall());
        // axe (tier 0) and bad (a bare number) are dropped, and sword and mace keep their file
        // order.
        assertEquals(List.of("sword", "mace"), List.copyOf(t.rankings().keySet()));
        Ranking sword = t.ranking("sword");
        // Worked case: tier 2 at pos 1 with peak tier 1 at pos 0 is expected to count as decayed,
        // and its peak is tier 1, pos 0, with retired false.
        assertEquals(new Ranking(2, 1, 1, 0, 1700000000L, true), sword);
        assertTrue(sword.hasDecayed());
        assertEquals(new Ranking(1, 0, 1, 0, 1700000000L, false), sword.peak());
        assertFalse(t.ranking("mace").hasDecayed());
        // sword, at tier 2, is expected over mace at tier 3.
        assertEquals("sword", t.bestGamemode());
        // The second Champ badge is dropped, a badge with no title gets "?", and the bare 7 is
        // skipped.
        assertEquals(List.of(new PlayerTiers.Badge("Champ", "won"), new PlayerTiers.Badge("?", "x")), t.badges());
    }

    @Test
    void uuidFormsAndTies() {
        String undashed = id.toString().replace("-", "");
        assertEquals(id, parse(PVPTIERS, fallback, "{'uuid':'" + undashed + "'}").uuid());
        assertEquals(fallback, parse(PVPTIERS, fallback, "{'uuid':'not-a-uuid'}").uuid());
        // pot and uhc tie at tier 2 pos 0, and pot, first in the object, is chosen; without a uuid
        // or name, the fallback and "?" are used.
        PlayerTiers t = parse(MCTIERS, fallback, "{'rankings':{'pot':{'tier':2,'pos':0},'uhc':{'tier':2,'pos':0}}}");
        assertEquals(fallback, t.uuid());
        assertEquals("?", t.name());
        assertEquals("pot", t.bestGamemode());
        // Tier -1 counts as unranked, so there is no best gamemode.
        PlayerTiers none = parse(MCTIERS, fallback, "{'rankings':{'pot':{'tier':-1}}}");
        assertFalse(none.isRanked());
        assertNull(none.bestGamemode());
    }

    @Test
    void notFoundRetriesByNameElseCachesAMiss() throws Exception {
        UUID site = UUID.randomUUID();
        // The uuid path has no route and answers 404; the remembered name then leads to this
        // search route.
        TierService.rememberName(id, "Alex");
        route("/pvptiers/api/search_profile/Alex", 200, j("{'uuid':'" + site + "','name':'Alex','rankings':{'axe':{'tier':2}}}"));
        assertEquals("Alex", TierService.fetch(id, PVPTIERS).get().orElseThrow().name());
        assertNotNull(TierService.peek(id, PVPTIERS));
        // The profile is cached under both the asked-for uuid and the uuid the site returned.
        assertNotNull(TierService.peek(site, PVPTIERS));

        // No route and no remembered name, so the fetch ends empty and records a miss instead of a
        // profile.
        assertEquals(Optional.empty(), TierService.fetch(fallback, MCTIERS).get());
        assertTrue(TierService.isKnownMissing(fallback, MCTIERS));
        assertNull(TierService.peek(fallback, MCTIERS));
    }

    @Test
    void malformedBodyFailsAndBacksOffTheKey() throws InterruptedException {
        String path = "/mctiers/api/v2/profile/" + id;
        // A JSON array where an object is needed makes parsing fail.
        route(path, 200, "[1]");
        assertThrows(ExecutionException.class, () -> TierService.fetch(id, MCTIERS).get());
        // A null request and a single hit after 300 ms show that the failure held back any new
        // request for this key.
        assertNull(TierService.request(id, MCTIERS));
        Thread.sleep(300);
        assertEquals(1, hits(path));
        assertFalse(TierService.isKnownMissing(id, MCTIERS));
    }
}
