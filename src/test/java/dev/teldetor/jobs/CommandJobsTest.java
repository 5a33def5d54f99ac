/*
 * End-to-end checks of the /tv chat commands: each test types a script into a game process through
 * GameRun.run, then asserts on the printed lines, in order, and on the teldetor.json the run left
 * in its game dir. The scripts use "await" and "until" lines so that site answers have landed
 * before a line is checked.
 */
package dev.teldetor.jobs;

import static dev.teldetor.jobs.GameRun.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The /tv commands, typed in chat. */
class CommandJobsTest {

    @Test
    void tellPrintsALinePerSite() throws Exception {
        // The await line holds the run open until both sites have answered for both names. A
        // listed player gets one line per enabled site, and an unknown one gets "not listed" from
        // each.
        String out = run(null, "/tv tell Steve_PvP\n/tv tell Nobody_Here\nawait [MCTiers] Steve_PvP && [PvPTiers] Steve_PvP"
                + " && [MCTiers] not listed && [PvPTiers] not listed\n");
        has(out, "[chat] Looking up Steve_PvP…", "[chat] [MCTiers] Steve_PvP EU  Sword HT1, Axe LT1, Vanilla HT2,"
                + " Pot HT2, Neth Op LT2, UHC HT2, SMP HT3, Mace LT1  #1 overall, 430p");
        has(out, "Looking up Steve_PvP…", "[PvPTiers] Steve_PvP EU  Sword HT1, Crystal LT2, Neth Pot HT2, Pot LT2");
        has(out, "Looking up Nobody_Here…", "[chat] [MCTiers] not listed");
        has(out, "Looking up Nobody_Here…", "[chat] [PvPTiers] not listed");
    }

    @Test
    void sourceTogglesSitesAndCombine() throws Exception {
        Path dir = dir(null);
        // Starting from the default MCTiers + PvPTiers, "sub" turns SubTiers on, "mc" turns
        // MCTiers off, "every" sets the combine mode, and an unknown word prints the valid
        // choices.
        String out = run(dir, "/tv source sub\n/tv source mc\n/tv source every\n/tv source nope\n");
        has(out, "[chat] SubTiers on", "reading: MCTiers + PvPTiers + SubTiers", "[chat] MCTiers off",
                "reading: PvPTiers + SubTiers", "[chat] Combine: One per site",
                "[chat] Unknown source. Sites: mctiers, pvptiers, subtiers. Combine: best, every");
        has(Files.readString(conf(dir, "teldetor.json")),
                "\"sources\": [\n    \"pvptiers\",\n    \"subtiers\"\n  ],\n  \"sourceCombine\": \"EVERY\"");
    }

    @Test
    void modeSetsGamemodes() throws Exception {
        Path dir = dir(null);
        // The first command is retyped until the known list, fetched from the sites, holds
        // neth_pot. The second command shows that names are deduped regardless of case and saved
        // in lowercase.
        String out = run(dir, "/tv mode sword,zzz until , neth_pot, \n/tv mode Sword,sword,axe\n");
        has(out, "[chat] Unknown gamemode \"zzz\". Known: best, ", ", neth_pot, ", "[chat] Gamemodes: Sword, Axe");
        has(Files.readString(conf(dir, "teldetor.json")), "\"gamemodes\": [\n    \"sword\",\n    \"axe\"\n  ]");
    }

    @Test
    void toggleIsTheMasterSwitch() throws Exception {
        Path dir = dir(null);
        // f[1] holds the first toggle and the frame drawn while disabled, with raw names
        // everywhere; f[2] holds the second toggle with the badges back. The third toggle leaves
        // the mod off, which is what the saved config shows.
        String[] f = frames(run(dir, "frame until \\uE001 HT1 | Steve_PvP\n/tv toggle\nframe until \"Retired_Rex vs Laggy_Larry\"\n"
                + "/tv toggle\nframe\n/tv toggle\n"));
        has(f[1], "[chat] TeldeTor disabled", "nametag Steve_PvP 0.0,64.0,2.5 \"Steve_PvP\"",
                "display 6.5,66.6,8.0 \"Retired_Rex vs Laggy_Larry\"", "tab \"[VIP] Steve_PvP\"");
        has(f[2], "[chat] TeldeTor enabled", "\"\\uE001 HT1 | Steve_PvP\"", "tab \"[VIP] \\uE001 HT1 | Steve_PvP\"");
        has(Files.readString(conf(dir, "teldetor.json")), "\"enabled\": false");
    }

    @Test
    void refreshClearsMemoryAndDisk() throws Exception {
        Path dir = dir(null);
        run(dir, "frame until HT1 | Steve_PvP\n");
        assertTrue(Files.exists(conf(dir, "teldetor-cache.json")));
        // Sites off, so nothing refills the cache; persisting is switched off so quitting writes no new file.
        String out = run(dir, "/tv status\n/tv refresh\n/tv status\n/tv config\nclick Persist cache\nclick Done\n", NO_SITES);
        // Before the refresh, the count comes from the cache file restored at start, since no site
        // can answer.
        matches(out, "cached players: [1-9]");
        has(out, "[chat] Tier cache cleared", "cached players: 0");
        assertFalse(Files.exists(conf(dir, "teldetor-cache.json")));
    }

    @Test
    void statusLines() throws Exception {
        // Once the start-up lookups have settled, Laggy_Larry's 429 (Retry-After 8) puts PvPTiers in backoff, and no
        // later answer clears it.
        String out = run(null, SETTLED + "/tv tell Laggy_Larry\n/tv status until PvPTiers: backing off\n");
        has(out, "[chat] TeldeTor\n", "  enabled: true", "  sources: MCTiers + PvPTiers (Best placement)",
                "  gamemodes: best", "  auto-detect kit: off", "  cached players: ");
        matches(out, "nametag hook: [1-9]\\d* calls, [1-9]\\d* with a badge");
        matches(out, "tab list hook: [1-9]\\d* calls, [1-9]\\d* with a badge");
        matches(out, "server-drawn names: \\d+ matched, \\d+ badged, 3 wearing one now");
        matches(out, "server-hidden tags: [1-9]\\d* supplied, 1 players tagged now");
        has(out, "  MCTiers: ok", "  PvPTiers: backing off for ", "  SubTiers: ok");
        // Retry-After 8 caps the remaining wait, so it reads anywhere from 1 to 8 seconds
        // depending on when status runs.
        matches(out, "PvPTiers: backing off for [1-8]s");
    }
}
