/*
 * Checks that badges are spliced into existing text wherever a badged player's name occurs: in
 * chat messages, in tab list rows, and in the labels of text displays or entities standing near
 * players. setUp fills a tab list with Steve (HT1), Alex (HT3) and Bob (no tier data) and limits
 * sources to mctiers; the world tests place players through Fx.world and Fx.player. runs flattens
 * a text into text@colour pieces, so the tests can check that the original styling survives the
 * splice.
 */
package dev.teldetor.render;

import static dev.teldetor.Fx.*;
import static dev.teldetor.api.TierSource.MCTIERS;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.teldetor.Fx;
import dev.teldetor.config.TeldeTorConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_5250;
import net.minecraft.class_640;
import net.minecraft.class_745;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SplicingTest {
    /**
     * Single sword rankings on mctiers; HT1 and HT3 are the labels the assertions below expect
     * from them.
     */
    static final String HT1 = "{'sword':{'tier':1,'pos':0}}", HT3 = "{'sword':{'tier':3,'pos':0}}";
    TeldeTorConfig c;
    class_640 steve;

    @BeforeEach
    void setUp() {
        Fx.reset();
        c = cfg();
        c.sources = List.of("mctiers");
        class_634 tab = new class_634();
        // The chat and tab tests find online names through this tab list, which is set as
        // MC.networkHandler.
        MC.networkHandler = tab;
        // give returns the id it seeded, so this profile's uuid is the one that has the data.
        steve = new class_640(new GameProfile(give(UUID.randomUUID(), MCTIERS, HT1), "Steve"), null);
        tab.add(steve);
        tab.add(new class_640(new GameProfile(give(UUID.randomUUID(), MCTIERS, HT3), "Alex"), null));
        tab.add(new class_640(new GameProfile(UUID.randomUUID(), "Bob"), null));
    }

    static class_5250 lit(String s) {
        return class_2561.method_43470(s);
    }

    static class_5250 red(String s) {
        return class_2561.method_43470(s).method_10862(class_2583.field_24360.method_36139(0xFF0000));
    }

    /** Each styled run as text@colour. */
    static List<String> runs(class_2561 t) {
        List<String> out = new ArrayList<>();
        t.method_27658((style, s) -> {
            // A run without a colour prints as 0, as the " & @0" run in the display test shows.
            out.add(s + "@" + Integer.toHexString(style.color() == null ? 0 : style.color()));
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    @Test
    void chatPutsBadgesBeforeWholeOnlineNamesKeepingStyle() {
        class_2561 msg = class_2561.method_43470("hi Steve, Steve_2 and Bob: ").method_10852(red("Alex!"));
        // With showInChat off, the message comes back as the same instance.
        assertSame(msg, ChatDecorator.decorate(msg));
        c.showInChat = true;
        class_2561 out = ChatDecorator.decorate(msg);
        // Only whole names get badges: Steve_2 is left alone, and Bob has no data. In chat the
        // badge is followed by a plain space rather than " | ".
        assertEquals("hi HT1 Steve, Steve_2 and Bob: HT3 Alex!", out.getString());
        // The Alex badge is inserted inside the red run, and the name after it stays red.
        assertEquals("Alex!@ff0000", runs(out).get(runs(out).size() - 1));
    }

    @Test
    void tabSplicesBadgesAtNamesTheRowMentions() {
        // The badge goes just before the name inside the row, after the "[VIP] " prefix.
        assertEquals("[VIP] HT1 | Steve", TabDecorator.decorate(steve, lit("[VIP] Steve")).getString());
        c.position = TeldeTorConfig.BadgePosition.AFTER_NAME;
        // Names are found across sibling texts and for any tab player, not only the row's owner,
        // so Alex gets a badge inside Steve's row.
        assertEquals("Alex | HT3's pet, Steve | HT1", TabDecorator.decorate(steve, lit("Alex's pet, ").method_10852(lit("Steve"))).getString());
    }

    @Test
    void tabRowWithoutABadgedNameGetsTheEntrysOwnBadge() {
        // Bob has no badge, so the row owner's HT1 is placed in front of the whole row.
        assertEquals("HT1 | Bob waves", TabDecorator.decorate(steve, lit("Bob waves")).getString());
        c.prefetchTabList = false;
        class_640 nobody = new class_640(new GameProfile(UUID.randomUUID(), "Zed"), null);
        class_2561 row = lit("Zed");
        // With prefetchTabList off and no data for Zed, the row comes back as the same instance.
        assertSame(row, TabDecorator.decorate(nobody, row));
    }

    @Test
    void textDisplaySplicesEachPlayerUnderItIntoItsStyledRuns() {
        class_638 w = world();
        give(player(w, "Steve", 10, 64, 10).method_5667(), MCTIERS, HT1);
        give(player(w, "Alex", 10.5, 64, 11).method_5667(), MCTIERS, HT3);
        class_1297 display = new class_1297();
        display.x = 10.2;
        display.y = 66.5;
        display.z = 10.5;
        w.add(display);
        class_2561 text = class_2561.method_43473().method_10852(red("[VIP] steve")).method_10852(lit(" & ")).method_10852(red("Alex"));
        // The display is 0.2 and 0.5 blocks sideways of Steve and 0.3 and 0.5 of Alex, so both
        // names are badged. The lowercase steve still matches; each badge gets its tier colour and
        // the separator its own, while the red runs stay red.
        assertEquals(List.of("[VIP] @ff0000", "HT1@ffc93c", " | @4a4a4a", "steve@ff0000", " & @0", "HT3@c77dff", " | @4a4a4a", "Alex@ff0000"),
                runs(ServerNametags.decorateDisplay(display, text)));
        // At x 13 the display is 3 blocks sideways of Steve and 2.5 of Alex, and the text comes
        // back unchanged.
        display.x = 13;
        assertSame(text, ServerNametags.decorateDisplay(display, text));
    }

    @Test
    void entityLabelOverAPlayerIsBadgedUnlessItsNametagIsDrawn() {
        class_638 w = world();
        class_745 s = player(w, "Steve", -0.5, 64, -0.5);
        give(s.method_5667(), MCTIERS, HT1);
        class_1297 stand = new class_1297();
        stand.x = -1.2;
        stand.y = 65;
        stand.z = -0.2;
        w.add(stand);
        c.position = TeldeTorConfig.BadgePosition.AFTER_NAME;
        // The stand is 0.7 and 0.3 blocks sideways of Steve and one block above him, so its label
        // is badged after the bracketed name.
        assertEquals("[Steve] | HT1", ServerNametags.decorate(stand, lit("[Steve]")).getString());
        // null means no change is made; Steve_2 is not Steve's whole name.
        assertNull(ServerNametags.decorate(stand, lit("Steve_2")));
        // The player's own entity gets null here; only other entities over the player are badged.
        assertNull(ServerNametags.decorate(s, lit("Steve")));
        ServerNametags.noteVanillaLabel(s);
        // Once Steve's vanilla nametag has been noted, the stand over him is no longer badged.
        assertNull(ServerNametags.decorate(stand, lit("Steve")));
    }
}
