/*
 * Drives the mod's screens with typed keys, clicks and scrolls, then checks the drawn frames.
 * GameRun.frames splits the output so that f[i] ends with the i-th frame, and f[0] is usually the
 * wait that lets the lookups settle. Positions and sizes in the expected lines are the screen
 * coordinates the run prints.
 */
package dev.teldetor.jobs;

import static dev.teldetor.jobs.GameRun.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The mod's screens, as drawn frames. */
class ScreenJobsTest {

    @Test
    void lookupScreen() throws Exception {
        // f[1] is the lookup screen. Typing a name and pressing the key opens that profile (f[2]),
        // clicking a row opens Alex_Axe's (f[3]), and the compare button opens f[4].
        String[] f = frames(run(null, SETTLED + """
                key key.teldetor.lookup
                frame
                type Pot_Queen
                press 257
                frame
                esc
                clickat 400 70
                frame
                esc
                click Compare two players
                frame
                """));
        has(f[1], "screen LookupScreen", "Players online (8)", "texture 311,65 9x9 minecraft:skins/alex_axe",
                "title/combat_ace.png", "\"Alex_Axe\"", "\"\\uE002 HT1\"", "\"Steve_PvP\"", "\"Rookie_Ray\"", "\"Ghost_Gary\"");
        has(f[2], "screen ProfileScreen", "\"Pot_Queen\"");
        has(f[3], "screen ProfileScreen", "\"Alex_Axe\"");
        has(f[4], "screen CompareScreen", "\"Head to head\"");
        // 41 online: more rows than fit, so the list scrolls.
        Path dir = dir(null);
        // The local player plus P10 to P49 makes 41 online. Each uuid ends in the two digits of i,
        // so P10 gets ...000000000010.
        StringBuilder world = new StringBuilder("{\"local\": {\"name\": \"Rookie_Ray\", \"uuid\": "
                + "\"00000000-0000-4000-8000-000000000006\", \"pos\": [0, 64, 0]}, \"players\": [");
        // The comma goes before every entry except the first, where i == 10.
        for (int i = 10; i < 50; i++) {
            world.append(i > 10 ? "," : "").append("{\"name\": \"P").append(i)
                    .append("\", \"uuid\": \"00000000-0000-4000-8000-0000000000").append(i).append("\"}");
        }
        write(dir.resolve("world.json"), world + "]}");
        // Scrolling three steps puts P13 on the top row at y 66, so P10 to P12 are out of view and
        // P12 must be absent.
        String scrolled = run(dir, "key key.teldetor.lookup\nscroll 400 200 -3\nframe\n", NO_SITES);
        has(scrolled, "Players online (41)", "text 323,66 \"P13\"", "scroll for more");
        lacks(scrolled, "\"P12\"");
    }

    @Test
    void profileScreen() throws Exception {
        // No tab list, so the dead PvPTiers hears only the start's tierlists call (its 2 s backoff waited out)
        // before the profile's own request; its kits are hovered once both sites have answered.
        Path dir = dir(null);
        write(dir.resolve("world.json"), "{\"local\": {\"name\": \"Rookie_Ray\", \"uuid\": "
                + "\"00000000-0000-4000-8000-000000000006\", \"pos\": [0, 64, 0], \"tab\": false}}");
        // Waiting for "backing off" and then "ok" makes sure the start's tierlists call and its
        // backoff are over. f[0] is the profile once the MCTiers data, the PvPTiers error and the
        // hovered kit image are all drawn.
        String[] f = frames(run(dir, """
                /tv status until PvPTiers: backing off
                /tv status until PvPTiers: ok
                /tv lookup Alex_Axe
                clickat 270 77
                frame until PvPTiers unreachable && 20 Jan 24 && kit_image/axe
                clickat 427 414
                frame
                click Refresh
                frame until site unavailable
                /tv lookup Nobody_Here
                frame until not listed
                """, "pvptiers.url=http://127.0.0.1:1"));
        has(f[0], "screen ProfileScreen", "\"Alex_Axe\"", "entity 19,36 40x60 \"Alex_Axe\"", "\"NA   #2 overall   180 points\"",
                "title/combat_ace.png", "\"Combat Ace\"", "\"MCTiers\"", "texture 263,70 14x14 teldetor:textures/kit/axe.png",
                "\"20 Jan 24\"", "\"Axe\"", "\"HT1\"", "kit/mace.png", "kit/sword.png", "\"peak HT2\"", "\"Sword\"", "\"LT3\"",
                "\"PvPTiers\"", "\"PvPTiers unreachable\"", "\"Axe Specialist\"", "160x160 teldetor:kit_image/axe");
        has(f[1], "\"Axe Specialist\"", "\"Axe Specialist\"", "\"High Tier 1 in Axe\"");
        // Refresh asks the dead site again, so the screen shows a retry countdown whose seconds
        // vary with timing.
        matches(f[2], "\"site unavailable · retry \\d+s\"");
        has(f[3], "\"Nobody_Here\"", "\"MCTiers\"", "\"not listed\"");
    }

    @Test
    void compareScreen() throws Exception {
        // Scrolled down, then two players with shorter sections compared in their place.
        String[] f = frames(run(null, "/tv compare Steve_PvP Alex_Axe\nframe until leads 7 – 1 && pvptiers/axe.png\n"
                + "scroll 427 200 -3\nframe\nclickat 300 30\n" + "press 259\n".repeat(9) + "type Mace_Max\n"
                + "clickat 500 30\n" + "press 259\n".repeat(8) + "type Pot_Queen\nclick Compare\n"
                + "frame until even 2 – 2 && Pot_Queen leads 2 – 0\n"
                + "disconnect\n/tv compare Steve_PvP Alex_Axe\nframe until skins/alex_axe\n"));
        has(f[0], "screen CompareScreen", "field 267,24 140x18 \"Steve_PvP\"", "\"Alex_Axe\"", "\"Combat Grandmaster\"",
                "\"430 points\"", "logo/mctiers.png", "kit/sword.png", "\"Sword\"", "\"HT1\"", "\"LT3\"", "\"Vanilla\"",
                "\"HT2\"", "\"—\"", "\"Steve_PvP leads 7 – 1\"", "logo/pvptiers.png", "pvptiers/axe.png", "\"—\"", "\"HT2\"");
        // After scrolling, the MCTiers section is off screen while the PvPTiers tally of 4 – 1 is
        // shown.
        has(f[1], "\"Steve_PvP leads 7 – 1\"", "\"Steve_PvP leads 4 – 1\"");
        lacks(f[1], "logo/mctiers.png");
        // f[2] compares Mace_Max and Pot_Queen, and each section gets its own tally: one even, one
        // a lead.
        has(f[2], "\"Mace_Max\"", "texture 277,110 12x12 teldetor:textures/logo/mctiers.png", "\"even 2 – 2\"",
                "\"Pot_Queen leads 2 – 0\"");
        // With no world the busts are drawn flat, with slim arms for a slim skin.
        has(f[3], "texture 277,68 12x36 minecraft:skins/steve_pvp", "texture 532,68 9x36 minecraft:skins/alex_axe",
                "texture 565,68 9x36 minecraft:skins/alex_axe");
    }

    @Test
    void settingsAndGamemodePicker() throws Exception {
        Path dir = dir(null);
        // After the fixed best mode, picking Sword, Axe, Mace, Pot and UHC fills the six slots, so
        // SMP and Vanilla are refused with a notice. Reset followed by Sword leaves best plus one.
        String[] f = frames(run(dir, """
                /tv status until cached players: 8
                /tv config
                click Gamemodes
                click Sword
                click Axe
                frame
                click Mace
                click Pot
                click UHC
                click SMP
                click Vanilla
                frame
                click Reset
                click Sword
                click Done
                frame
                resize 854 270
                click Chat: Off
                click Chain name to tag
                click Combine
                click Clear cache
                frame
                click Done
                """));
        has(f[0], "screen GamemodeScreen", "\"1. Best mode\"", "\"2. Sword\"", "\"3. Axe\"", "| \\uE001 ", "| \\uE002 ");
        has(f[1], "\"Vanilla\"", "\"6. UHC\"", "\"5. Pot\"", "\"4. Mace\"", "\"At most 6 gamemodes at once\"");
        has(f[2], "screen ConfigScreen", "\"Gamemodes: Best +1\"", "\"8 players cached\"");
        // Each click flips a setting: Chat and Combine change, the chain option turns off, and
        // Clear cache empties the count. The saved file then confirms these changes.
        has(f[3], "\"Combine: One per site\"", "\"Chat: On\"");
        lacks(f[3], "8 players cached");
        has(Files.readString(conf(dir, "teldetor.json")), "\"sourceCombine\": \"EVERY\"",
                "\"gamemodes\": [\n    \"best\",\n    \"sword\"\n  ]", "\"showInTabList\": true",
                "\"showInChat\": true", "\"hiddenTagShowName\": false");
    }

    @Test
    void nearestPlayerScreen() throws Exception {
        String[] f = frames(run(null, """
                key key.teldetor.nearest
                click Update
                frame until "430" && pvptiers/sword.png
                click Full profile
                frame
                disconnect
                key key.teldetor.nearest
                frame
                """));
        // The distance is from the local player at 0,64,0 to Steve_PvP at 0,64,2.5, which gives
        // 2.5 blocks.
        has(f[0], "screen NearestPlayerScreen", "\"Steve_PvP\"", "\"2.5 blocks away\"", "logo/mctiers.png", "\"Region\"",
                "\"EU\"", "\"#1\"", "\"430\"", "combat_grandmaster.png", "22x22 teldetor:textures/kit/sword.png", "\"HT1\"",
                "logo/pvptiers.png", "\"265\"", "pvptiers/sword.png");
        has(f[1], "screen ProfileScreen", "\"Steve_PvP\"");
        // After the disconnect there are no players, so the screen shows its empty message.
        has(f[2], "screen NearestPlayerScreen", "\"No other players nearby\"");
    }
}
