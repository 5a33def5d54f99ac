/*
 * Runs whole game sessions to check what start-up and quitting do to the config and cache files,
 * and what leaving a server clears while the tier cache stays.
 */
package dev.teldetor.jobs;

import static dev.teldetor.jobs.GameRun.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Start, stop and leaving a server. */
class LifecycleJobsTest {

    @Test
    void startLoadsConfigAndGamemodes() throws Exception {
        Path fresh = dir(null);
        // The gamemode lists are the sites' own /api/tierlists, in the sites' order.
        String known = "Known: best, vanilla, uhc, pot, nethop, smp, sword, axe, mace, crystal, sword, axe, pot, neth_pot, uhc";
        // Retyped until the gamemode lists have been fetched, since the known list only holds the
        // sites' modes once they answer.
        has(run(fresh, "/tv mode zzz until " + known + "\n"), known);
        has(Files.readString(conf(fresh, "teldetor.json")), "\"configVersion\": 3",
                "\"sources\": [\n    \"mctiers\",\n    \"pvptiers\"\n  ]", "\"gamemodes\": [\n    \"best\"\n  ]");
        // An unversioned config comes back as version 3: sourceMode BOTH becomes both sites with
        // EVERY, "mc:sword" is cut to "sword", combatHud is set to false and cacheMinutes 5000 is
        // lowered to 1440, and the old key is gone.
        Path old = dir("{\"sourceMode\": \"BOTH\", \"combatHud\": true, \"cacheMinutes\": 5000, \"gamemode\": \"mc:sword\"}");
        run(old, "");
        String config = Files.readString(conf(old, "teldetor.json"));
        has(config, "\"configVersion\": 3", "\"sources\": [\n    \"mctiers\",\n    \"pvptiers\"\n  ]",
                "\"sourceCombine\": \"EVERY\"", "\"gamemodes\": [\n    \"sword\"\n  ]", "\"combatHud\": false",
                "\"cacheMinutes\": 1440");
        lacks(config, "sourceMode");
    }

    @Test
    void cacheKeptOnDisk() throws Exception {
        Path dir = dir(null);
        run(dir, "frame until \\uE001 HT1 | Steve_PvP\n");
        Path file = conf(dir, "teldetor-cache.json");
        String cache = Files.readString(file);
        has(cache, "\"version\":3", "\"uuid\":\"00000000-0000-4000-8000-000000000001\"", "\"name\":\"Steve_PvP\"");
        // With the sites unreachable, a badge can only come from the restored cache.
        has(run(dir, "frame\n", NO_SITES), "nametag Steve_PvP 0.0,64.0,2.5 \"\\uE001 HT1 | Steve_PvP\"");
        // Marking the file as version 2 makes start-up discard it, leaving no badge and zero
        // cached players.
        write(file, cache.replace("\"version\":3", "\"version\":2"));
        has(run(dir, "frame\n/tv status\n", NO_SITES), "nametag Steve_PvP 0.0,64.0,2.5 \"Steve_PvP\"", "cached players: 0");
    }

    @Test
    void disconnectDropsServerState() throws Exception {
        // showInChat makes the join message badged. After the disconnect, the tier cache keeps its
        // 8 players, but server-drawn names and hidden tags drop to 0, and the next chat line has
        // no badge.
        String out = run("{\"showInChat\": true}", """
                /tv status until cached players: 8
                chat Steve_PvP joined
                /tv status until 3 wearing one now
                disconnect
                chat Steve_PvP left
                /tv status
                """);
        has(out, "[chat] \\uE001 HT1 Steve_PvP joined", "3 wearing one now", "> disconnect", "[chat] Steve_PvP left",
                "cached players: 8", "0 wearing one now", "0 players tagged now");
    }
}
