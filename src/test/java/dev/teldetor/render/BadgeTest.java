/*
 * Checks how tier rankings become badges: the label and colour of one ranking, which site and
 * gamemode badges badgesFor yields under each config setting, and how decorate joins them to a
 * name. Each test starts from Fx.reset and the config Fx.cfg returns. It then seeds tier data
 * through Fx.give or TierService.restore, edits config fields and compares the badges as flat
 * strings built by keys.
 */
package dev.teldetor.render;

import static dev.teldetor.Fx.give;
import static dev.teldetor.api.TierSource.*;
import static dev.teldetor.render.TierFormatter.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.teldetor.Fx;
import dev.teldetor.api.Ranking;
import dev.teldetor.api.TierService;
import dev.teldetor.config.TeldeTorConfig;
import dev.teldetor.config.TeldeTorConfig.SourceCombine;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2561;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BadgeTest {
    /**
     * Tests change this config's fields directly, and badgesFor and decorate are expected to see
     * those changes without the config being passed to them.
     */
    TeldeTorConfig c;
    UUID id = UUID.randomUUID();

    @BeforeEach
    void setUp() {
        Fx.reset();
        c = Fx.cfg();
    }

    /**
     * Flattens each badge to source id, gamemode key and plain text, so a pvptiers sword LT2 badge
     * becomes "pvptiers:sword=LT2"; a null gamemode key prints as "null".
     */
    static List<String> keys(List<Badge> badges) {
        return badges.stream().map(b -> b.source().id() + ":" + b.gamemodeKey() + "=" + b.text().getString()).toList();
    }

    @Test
    void labelsCarryHalfTierAndRetiredPrefix() {
        // The assertions read tier 2 with position 0 as HT2, and position 1 as LT, as in the LT3
        // case; the second argument of label decides whether the retired R prefix is added.
        Ranking retired = new Ranking(2, 0, 2, 0, 0, true);
        assertEquals("RHT2", label(retired, true));
        assertEquals("HT2", label(retired, false));
        assertEquals("LT3", label(new Ranking(3, 1, 3, 1, 0, true), false));
    }

    @Test
    void coloursFollowTierHalfAndDesaturateWhenRetired() {
        // For tier 1 only the third argument differs between the first two cases, and it changes
        // the colour; tier -1 with both flags false has a fixed colour of its own.
        assertEquals(0xFFC93C, tierColor(1, true, false));
        assertEquals(0xD9BB6E, tierColor(1, true, true));
        assertEquals(0x52D98A, tierColor(7, true, false));
        assertEquals(0x9E9E9E, tierColor(-1, false, false));
    }

    @Test
    void bestKeepsTheStrongestSiteAndEveryKeepsEach() {
        give(id, MCTIERS, "{'sword':{'tier':3,'pos':0}}");
        give(id, PVPTIERS, "{'sword':{'tier':2,'pos':1}}");
        c.setGamemodes(List.of("sword"));
        // Only pvptiers is kept: its tier 2 outranks the mctiers tier 3, even though it is a low
        // (LT) and the other is a high (HT).
        assertEquals(List.of("pvptiers:sword=LT2"), keys(badgesFor(id, false)));
        c.sourceCombine = SourceCombine.EVERY;
        // With EVERY, both sites appear, mctiers before pvptiers.
        assertEquals(List.of("mctiers:sword=HT3", "pvptiers:sword=LT2"), keys(badgesFor(id, false)));
    }

    @Test
    void bestReplacesAnUnrankedLeaderAndUnrankedShowsOnlyWhenKnownMissing() {
        c.showUnranked = true;
        // mctiers is restored with null data for this player; even with showUnranked on, the
        // pvptiers HT4 badge replaces it rather than an NR badge appearing next to it.
        TierService.restore(id, MCTIERS, null, System.currentTimeMillis(), true);
        give(id, PVPTIERS, "{'axe':{'tier':4,'pos':0}}");
        assertEquals(List.of("pvptiers:axe=HT4"), keys(badgesFor(id, false)));
        c.sourceCombine = SourceCombine.EVERY;
        UUID pending = UUID.randomUUID();
        TierService.restore(pending, PVPTIERS, null, System.currentTimeMillis(), true);
        // A player whose only data is a null pvptiers entry gets one NR badge, with a null
        // gamemode key.
        assertEquals(List.of("pvptiers:null=NR"), keys(badgesFor(pending, false)));
        c.showUnranked = false;
        // With showUnranked off, the same player gets no decoration at all, so decoration returns
        // null.
        assertNull(decoration(badgesFor(pending, false)));
    }

    @Test
    void gamemodesResolveBestEquivalentsAndShowEachSiteKitOnce() {
        c.sourceCombine = SourceCombine.EVERY;
        give(id, MCTIERS, "{'sword':{'tier':2,'pos':1},'axe':{'tier':1,'pos':0}}");
        give(id, PVPTIERS, "{'neth_pot':{'tier':3,'pos':0},'sword':{'tier':1,'pos':1}}");
        c.setGamemodes(List.of("best", "nethop", "mc:sword"));
        // One badge per configured entry, in list order: best gives each site's top kit (mctiers
        // axe HT1, pvptiers sword LT1), nethop resolves to pvptiers neth_pot, and mc:sword picks
        // only the mctiers sword kit.
        assertEquals(List.of("mctiers:axe=HT1", "pvptiers:sword=LT1", "pvptiers:neth_pot=HT3", "mctiers:sword=LT2"),
                keys(badgesFor(id, false)));
    }

    @Test
    void decayedRankingShowsPeakAndGamemodeTitle() {
        c.showPeakWhenDecayed = true;
        c.showGamemodeLabel = true;
        give(id, PVPTIERS, "{'neth_pot':{'tier':3,'pos':1,'peak_tier':2,'peak_pos':0,'retired':true},'axe':{'tier':5,'pos':0}}");
        c.sources = List.of("pvptiers");
        c.setGamemodes(List.of("neth_pot", "axe"));
        c.sourceCombine = SourceCombine.EVERY;
        // The retired neth_pot ranking shows its current label with the R prefix, then the peak
        // after an arrow, then the kit title; axe has no separate peak in the data and shows only
        // label and title.
        assertEquals(List.of("pvptiers:neth_pot=RLT3 ↑HT2 Neth Pot", "pvptiers:axe=HT5 Axe"), keys(badgesFor(id, false)));
    }

    @Test
    void decorationJoinsBadgesAndSitesOnTheConfiguredSide() {
        give(id, MCTIERS, "{'sword':{'tier':1,'pos':0}}");
        give(id, PVPTIERS, "{'sword':{'tier':2,'pos':0}}");
        c.sourceCombine = SourceCombine.EVERY;
        class_2561 name = class_2561.method_43470("Steve");
        // Badges and name are joined by " | ", with the badges before the name until position is
        // set to AFTER_NAME.
        assertEquals("HT1 | HT2 | Steve", decorate(name, badgesFor(id, false)).getString());
        c.position = TeldeTorConfig.BadgePosition.AFTER_NAME;
        assertEquals("Steve | HT1 | HT2", decorate(name, badgesFor(id, false)).getString());
        // An empty badge list gives back the very same name instance, not a copy.
        assertSame(name, decorate(name, List.of()));
    }
}
