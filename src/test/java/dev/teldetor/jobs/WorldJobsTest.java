/*
 * Checks how badges appear in what the game draws and prints: nametags, tab rows, chat lines,
 * server-drawn labels, tags for hidden nametags, the combat HUD, model skins and kit detection.
 * Each test runs a script through GameRun.run and waits with "until" for the lookups it needs. It
 * then changes a setting in /tv config and compares the frames before and after.
 */
package dev.teldetor.jobs;

import static dev.teldetor.jobs.GameRun.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** What the mod adds to the game's own drawing and events. */
class WorldJobsTest {
    /**
     * Steve_PvP's nametag line in the default world, at 0,64,2.5; the tests append the drawn text
     * to it.
     */
    private static final String STEVE_TAG = "nametag Steve_PvP 0.0,64.0,2.5 ";

    @Test
    void nametagBadges() throws Exception {
        // f[0] has the badge before the name and no badge for Ghost_Gary. Flipping the badge
        // position puts it after the name in f[1], and switching nametags off leaves the raw name
        // in f[2].
        String[] f = frames(run(null, """
                frame until 2.5 "\\uE001 HT1 | Steve_PvP"
                /tv config
                click Badge position
                click Done
                frame
                /tv config
                click Nametags: On
                click Done
                frame
                """));
        has(f[0], STEVE_TAG + "\"\\uE001 HT1 | Steve_PvP\"", "nametag Ghost_Gary -5.0,64.0,-2.0 \"Ghost_Gary\"");
        has(f[1], STEVE_TAG + "\"Steve_PvP | \\uE001 HT1\"");
        has(f[2], STEVE_TAG + "\"Steve_PvP\"");
    }

    @Test
    void tabListBadges() throws Exception {
        Path dir = dir(null);
        // Steve_PvP's tab row shows a name other than his own, and Alex_Axe's row names both him
        // and Pot_Queen.
        write(dir.resolve("world.json"), """
                {"local": {"name": "Rookie_Ray", "uuid": "00000000-0000-4000-8000-000000000006", "pos": [0, 64, 0]},
                 "players": [{"name": "Steve_PvP", "uuid": "00000000-0000-4000-8000-000000000001", "tabName": "Stevie"},
                  {"name": "Alex_Axe", "uuid": "00000000-0000-4000-8000-000000000002", "tabName": "Pot_Queen & Alex_Axe"},
                  {"name": "Pot_Queen", "uuid": "00000000-0000-4000-8000-000000000004"}]}
                """);
        String[] f = frames(run(dir, "frame until \\uE001 LT5 | Rookie_Ray\" && \\uE001 HT1 | Stevie\""
                + " && \\uE106 HT2 | Pot_Queen & \\uE002 HT1 | Alex_Axe\"\n"
                + "/tv config\nclick Tab list: On\nclick Done\nframe\n"));
        // A row naming nobody gets its own badge; otherwise each name it mentions does.
        has(f[0], "tab \"\\uE001 LT5 | Rookie_Ray\"", "tab \"\\uE001 HT1 | Stevie\"",
                "tab \"\\uE106 HT2 | Pot_Queen & \\uE002 HT1 | Alex_Axe\"");
        // With the tab list option switched off, rows are drawn as given.
        has(f[1], "tab \"Stevie\"", "tab \"Pot_Queen & Alex_Axe\"");
    }

    @Test
    void chatBadges() throws Exception {
        // Chat badges start off, so the first message passes unchanged. After the toggle, the
        // badge goes inside the angle brackets, before the name.
        String out = run(null, """
                frame until \\uE001 HT1 | Steve_PvP
                chat <Steve_PvP> gg Ghost_Gary
                /tv config
                click Chat: Off
                click Done
                chat <Steve_PvP> gg Ghost_Gary
                """);
        has(out, "[chat] <Steve_PvP> gg Ghost_Gary\n", "[chat] <\\uE001 HT1 Steve_PvP> gg Ghost_Gary\n");
    }

    @Test
    void hiddenNametagTag() throws Exception {
        // f[0] draws a tag for Pot_Queen but none under Alex_Axe, Retired_Rex or Laggy_Larry. With
        // only-crosshair turned on, her tag is gone in f[1] until she is looked at. With the name
        // no longer chained, the tag in f[2] holds only the badge.
        String[] f = frames(run(null, """
                frame until 2.0 "\\uE106 HT2 | Pot_Queen" && RHT1 | Retired_Rex && HT3 | Laggy_Larry
                /tv config
                click Only crosshair: Off
                click Chain name to tag: On
                click Done
                frame
                look Pot_Queen
                frame
                """));
        has(f[0], "nametag Pot_Queen 4.0,64.0,2.0 \"\\uE106 HT2 | Pot_Queen\"");
        lacks(f[0], "nametag Alex_Axe", "nametag Retired_Rex", "nametag Laggy_Larry");
        lacks(f[1], "nametag Pot_Queen");
        has(f[2], "nametag Pot_Queen 4.0,64.0,2.0 \"\\uE106 HT2\"");
        // Steve_PvP and Alex_Axe stand nearer than Pot_Queen: no tag, in the frame her badge is known (tab list) or later.
        lacks(run("{\"hiddenTagMaxPlayers\": 2}", "frame until HT2 | Pot_Queen\nframe\n"), "nametag Pot_Queen");
    }

    @Test
    void serverLabelBadges() throws Exception {
        // A team prefix stays and the badge goes before it. A display holding two names gets a
        // badge for each name, while the separate Laggy_Larry display at the same spot stays raw.
        // After /tv mode uhc, Retired_Rex's badge changes to that mode's tier.
        String[] f = frames(run(null, "frame until \\uE002 HT1 | [Guild] Alex_Axe\""
                + " && \\uE004 RHT1 | Retired_Rex vs \\uE008 HT3 |\"\n"
                + "/tv mode uhc\nframe until \\uE108 LT4 | Retired_Rex vs \\uE008 HT3 |\"\n"));
        has(f[0], "nametag [Guild] Alex_Axe -3.0,66.1,3.0 \"\\uE002 HT1 | [Guild] Alex_Axe\"",
                "display 6.5,66.6,8.0 \"\\uE004 RHT1 | Retired_Rex vs \\uE008 HT3 |\"", "display 6.5,66.6,8.0 \"Laggy_Larry\"");
        has(f[1], "display 6.5,66.6,8.0 \"\\uE108 LT4 | Retired_Rex vs \\uE008 HT3 |\"");
    }

    @Test
    void combatHud() throws Exception {
        // With configVersion 3, combatHud is kept as true, unlike in an unversioned file. The HUD
        // first shows Steve_PvP, then the player who was hurt, then the one attacked.
        String[] f = frames(run("{\"configVersion\": 3, \"combatHud\": true}",
                "frame until 430 points\nhurt Pot_Queen\nframe until 35 points && pvptiers/pot.png\n"
                + "attack Alex_Axe\nframe until kit/axe.png\n"));
        has(f[0], "text 11,11 \"Steve_PvP\"", "\"EU\"", "16x16 teldetor:textures/kit/sword.png", "\"HT1\"",
                "\"#1 overall  ·  430 points\"");
        has(f[1], "text 11,11 \"Pot_Queen\"", "\"OCE\"", "pvptiers/pot.png", "\"HT2\"", "\"#4 overall  ·  35 points\"");
        has(f[2], "text 11,11 \"Alex_Axe\"", "\"NA\"", "kit/axe.png", "\"HT1\"");
    }

    @Test
    void skinsForModelPlayers() throws Exception {
        // Mace_Max is in no world; Alex_Axe is in the world but not in the tab list.
        Path dir = dir(null);
        // Mace_Max must get his skin although he is absent from the world, and Alex_Axe must get
        // his although "tab": false keeps him out of the tab list.
        write(dir.resolve("world.json"), "{\"local\": {\"name\": \"Rookie_Ray\", \"uuid\": \"00000000-0000-4000-8000-000000000006\"},"
                + " \"players\": [{\"name\": \"Alex_Axe\", \"uuid\": \"00000000-0000-4000-8000-000000000002\", \"pos\": [-3, 64, 3],"
                + " \"tab\": false}]}");
        String out = run(dir, "/tv lookup Mace_Max\nframe until Mace_Max\" skin minecraft:skins/mace_max\n"
                + "/tv lookup Alex_Axe\nframe until Alex_Axe\" skin minecraft:skins/alex_axe\n");
        has(out, "entity 19,36 40x60 \"Mace_Max\" skin minecraft:skins/mace_max",
                "entity 19,36 40x60 \"Alex_Axe\" skin minecraft:skins/alex_axe");
    }

    @Test
    void kitDetection() throws Exception {
        // With auto-detect on, the default world's scoreboard selects nethop, so Steve_PvP's badge
        // shows his Neth Op tier and the picker names that mode. The second world instead puts a
        // mace in the local player's inventory.
        String config = "{\"autoDetectKit\": true}";
        String out = run(config, "/tv status until nethop (scoreboard)\nframe until 2.5 \"\\uE105 HT2 | Steve_PvP\"\n"
                + "/tv config\nclick Gamemodes\nframe\n");
        has(out, "auto-detect kit: on, nethop (scoreboard)", STEVE_TAG + "\"\\uE105 HT2 | Steve_PvP\"",
                "\"Auto-detect is on — showing Neth Op right now\"");
        Path dir = dir(config);
        write(dir.resolve("world.json"), """
                {"local": {"name": "Rookie_Ray", "uuid": "00000000-0000-4000-8000-000000000006", "pos": [0, 64, 0],
                  "inventory": ["mace"]},
                 "players": [{"name": "Steve_PvP", "uuid": "00000000-0000-4000-8000-000000000001", "pos": [0, 64, 2.5]}]}
                """);
        has(run(dir, "/tv status until mace (inventory)\nframe until 2.5 \"\\uE003 LT1 | Steve_PvP\"\n"),
                "auto-detect kit: on, mace (inventory)", STEVE_TAG + "\"\\uE003 LT1 | Steve_PvP\"");
    }
}
