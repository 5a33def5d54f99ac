/*
 * Registers the client chat commands under two roots and runs each one: it opens a screen, changes
 * and saves the config from TeldeTorClient, or prints results into chat. The source and mode
 * commands save the config and then call TierFormatter.clearBadgeCache, so badges are rebuilt with
 * the new settings. The tell command starts one lookup per TierSource and prints a line as each
 * one completes. Every chat line goes through feedback, which sends it at once or hands it to the
 * client's executor. Handlers return 1 when they act and 0 when they reject the input, as their
 * Brigadier result.
 */
package dev.teldetor.command;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.teldetor.Diagnostics;
import dev.teldetor.KitDetector;
import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.CacheStore;
import dev.teldetor.api.GamemodeRegistry;
import dev.teldetor.api.PlayerTiers;
import dev.teldetor.api.TierHttp;
import dev.teldetor.api.TierService;
import dev.teldetor.api.TierSource;
import dev.teldetor.config.TeldeTorConfig;
import dev.teldetor.gui.CompareScreen;
import dev.teldetor.gui.ConfigScreen;
import dev.teldetor.gui.LookupScreen;
import dev.teldetor.gui.ProfileScreen;
import dev.teldetor.render.NearbyPlayers;
import dev.teldetor.render.ServerNametags;
import dev.teldetor.render.TierFormatter;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Client-side commands.
 *
 * <pre>
 * /tv                      open the lookup screen
 * /tv config               open settings
 * /tv lookup &lt;player&gt;      full profile view
 * /tv tell &lt;player&gt;        print tiers in chat
 * /tv compare &lt;a&gt; &lt;b&gt;      side-by-side
 * /tv source mctiers       toggle a site on or off
 * /tv source best          set how the sites are combined
 * /tv mode shield          switch the badge to one mode
 * /tv toggle / refresh / status
 * </pre>
 *
 * The mode command accepts a comma list, so {@code /tv mode sword,shield,netherite} selects those
 * three.
 */
public final class TeldeTorCommands {

    /**
     * Color for success headings such as the gamemode and combine confirmations. MUTED is the
     * color for secondary text like labels, "not listed" and the lookup notice.
     */
    private static final int ACCENT = 0x52D98A;
    private static final int MUTED = 0x9A9A9A;

    /**
     * Only static members, so no instance is ever made.
     */
    private TeldeTorCommands() {
    }

    /**
     * Hooks into Fabric's client command event. The commands exist only once that event fires with
     * a dispatcher, not when this method returns.
     */
    public static void register() {
        // Both roots get the same command tree, so /teldetor and /tv always behave alike and a
        // subcommand added here appears under both.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
            // Registering the same builder chain twice builds two separate trees, one per root
            // literal.
            for (String root : new String[]{"teldetor", "tv"}) {
                dispatcher.register(ClientCommandManager.literal(root)
                        .executes(ctx -> {
                            TeldeTorClient.openScreen(new LookupScreen(null));
                            return 1;
                        })
                        .then(ClientCommandManager.literal("config")
                                .executes(ctx -> {
                                    TeldeTorClient.openScreen(new ConfigScreen(null));
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("lookup")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // StringArgumentType.word() takes a single unquoted
                                            // token, so a name containing a space cannot be passed
                                            // here.
                                            String name = StringArgumentType.getString(ctx, "player");
                                            TeldeTorClient.openScreen(new ProfileScreen(null, name));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("tell")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // tell returns before any lookup finishes, so the
                                            // command reports 1 as soon as the requests are
                                            // started.
                                            tell(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("compare")
                                .then(ClientCommandManager.argument("first", StringArgumentType.word())
                                        .then(ClientCommandManager.argument("second", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    TeldeTorClient.openScreen(new CompareScreen(null,
                                                            StringArgumentType.getString(ctx, "first"),
                                                            StringArgumentType.getString(ctx, "second")));
                                                    return 1;
                                                }))))
                        .then(ClientCommandManager.literal("source")
                                .then(ClientCommandManager.argument("mode", StringArgumentType.word())
                                        .executes(ctx -> setSource(ctx.getSource(), StringArgumentType.getString(ctx, "mode")))))
                        .then(ClientCommandManager.literal("mode")
                                .then(ClientCommandManager.argument("gamemode", StringArgumentType.greedyString())
                                        .executes(ctx -> setGamemode(ctx.getSource(), StringArgumentType.getString(ctx, "gamemode")))))
                        .then(ClientCommandManager.literal("toggle")
                                .executes(ctx -> {
                                    // Flips the flag and saves at once, so the new state survives
                                    // a restart.
                                    TeldeTorConfig config = TeldeTorClient.config();
                                    config.enabled = !config.enabled;
                                    config.save();
                                    feedback(ctx.getSource(), class_2561.method_43470("TeldeTor "
                                            + (config.enabled ? "enabled" : "disabled")));
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("refresh")
                                .executes(ctx -> {
                                    // Clears both the in-memory tiers held by TierService and the
                                    // file kept by CacheStore, so later lookups must fetch again.
                                    TierService.clear();
                                    CacheStore.delete();
                                    feedback(ctx.getSource(), class_2561.method_43470("Tier cache cleared"));
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("status")
                                .executes(ctx -> status(ctx.getSource()))));
            }
        });
    }

    private static void tell(FabricClientCommandSource source, String name) {
        // The "Looking up" notice goes out before any request, so it always appears above the
        // per-site result lines.
        feedback(source, class_2561.method_43470("Looking up " + name + "\u2026")
                .method_10862(class_2583.field_24360.method_36139(MUTED)));
        // Ask every site at once. The chat callbacks fire as each reply lands, one line per site.
        for (TierSource site : TierSource.values()) {
            // The handler runs when that site's future completes, so the order of the lines
            // follows reply order, not the order of TierSource.values().
            TierService.lookupByName(site, name).whenComplete((tiers, error) -> {
                // An error wins over any result; only a successful reply reaches the empty check
                // and describe.
                if (error != null) {
                    feedback(source, prefix(site).method_10852(class_2561.method_43470("request failed")
                            .method_10862(class_2583.field_24360.method_36139(0xFF6B6B))));
                } else if (tiers.isEmpty()) {
                    feedback(source, prefix(site).method_10852(class_2561.method_43470("not listed")
                            .method_10862(class_2583.field_24360.method_36139(MUTED))));
                } else {
                    // The site is passed on so gamemode titles are looked up with that site's
                    // naming.
                    feedback(source, prefix(site).method_10852(describe(tiers.get(), site)));
                }
            });
        }
    }

    /**
     * Builds a "[site] " tag colored with the site's accent, placed in front of each per-site
     * line.
     */
    private static class_5250 prefix(TierSource site) {
        return class_2561.method_43470("[" + site.displayName() + "] ")
                .method_10862(class_2583.field_24360.method_36139(site.accentColor()));
    }

    /**
     * A player with no rankings gets a single muted "is unranked" line. Otherwise the line is bold
     * name, optional region, then each ranking as "title tier" joined by gray commas. Example:
     * rankings {a: T1, b: T2}, overall 12 and points 300 give "Name EU  A T1, B T2  #12 overall,
     * 300p", with the titles coming from GamemodeRegistry.titleOf.
     */
    private static class_5250 describe(PlayerTiers tiers, TierSource site) {
        if (tiers.rankings().isEmpty()) {
            return class_2561.method_43470(tiers.name() + " is unranked")
                    .method_10862(class_2583.field_24360.method_36139(MUTED));
        }
        class_5250 line = class_2561.method_43470(tiers.name())
                .method_10862(class_2583.field_24360.method_10982(true));
        // A blank region adds nothing, not even a space, so the name runs straight into the
        // two-space gap.
        if (!tiers.region().isBlank()) {
            line.method_10852(class_2561.method_43470(" " + tiers.region())
                    .method_10862(class_2583.field_24360.method_36139(TierFormatter.regionColor(tiers.region()))));
        }
        line.method_10852(class_2561.method_43470("  "));
        // The separator goes before every entry except the first, so no trailing comma is left.
        boolean first = true;
        for (var entry : tiers.rankings().entrySet()) {
            if (!first) {
                line.method_10852(class_2561.method_43470(", ").method_10862(class_2583.field_24360.method_36139(0x555555)));
            }
            line.method_10852(class_2561.method_43470(GamemodeRegistry.titleOf(site, entry.getKey()) + " ")
                            .method_10862(class_2583.field_24360.method_36139(MUTED)))
                    .method_10852(TierFormatter.colored(entry.getValue(), true));
            first = false;
        }
        // The rank and points suffix is shown only for a positive overall, so 0 or a negative
        // value drops it.
        if (tiers.overall() > 0) {
            line.method_10852(class_2561.method_43470("  #" + tiers.overall() + " overall, "
                            + tiers.points() + "p")
                    .method_10862(class_2583.field_24360.method_36139(0x707070)));
        }
        return line;
    }

    /**
     * raw comes from a greedy argument, so it may hold spaces as well as commas. A part matches a
     * registry entry by key or by title, ignoring case, and "best" is kept as a literal key.
     * applied collects keys for the config, and names collects titles for the reply, in the same
     * order.
     */
    private static int setGamemode(FabricClientCommandSource source, String raw) {
        TeldeTorConfig config = TeldeTorClient.config();
        List<String> applied = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Example: "Sword, best,,sword" trims to "Sword", "best", "", "sword". The empty part is
        // skipped, and the second sword is skipped as a repeat, leaving two keys.
        for (String part : raw.split(",")) {
            String wanted = part.trim();
            if (wanted.isEmpty()) {
                continue;
            }
            // "best" is matched before the registry, so a registry entry with that key or title
            // can never be selected through this command.
            if ("best".equalsIgnoreCase(wanted)) {
                if (applied.contains("best")) continue;
                applied.add("best");
                names.add("best");
                continue;
            }
            GamemodeRegistry.Gamemode found = null;
            // The first match in GamemodeRegistry.all() order wins if several entries share a key
            // or title.
            for (GamemodeRegistry.Gamemode candidate : GamemodeRegistry.all()) {
                if (candidate.key().equalsIgnoreCase(wanted) || candidate.title().equalsIgnoreCase(wanted)) {
                    found = candidate;
                    break;
                }
            }
            // One unknown part rejects the whole command. Nothing is saved, even if earlier parts
            // matched.
            if (found == null) {
                return unknownGamemode(source, wanted);
            }
            // A repeated piece is skipped, as setGamemodes drops it, so names stays in step.
            if (applied.contains(found.key())) continue;
            applied.add(found.key());
            names.add(found.title());
        }
        // This is reached when every part was blank, e.g. " , ". The error then quotes the whole
        // raw input.
        if (applied.isEmpty()) {
            return unknownGamemode(source, raw);
        }
        // The badge cache is cleared only after the save, so rebuilt badges read the new
        // selection.
        config.setGamemodes(applied);
        config.save();
        TierFormatter.clearBadgeCache();
        // The reply shows only as many titles as the config kept. If setGamemodes stores fewer
        // entries than were applied, the later names are left out of the message.
        feedback(source, class_2561.method_43470((config.gamemodes().size() > 1 ? "Gamemodes: " : "Gamemode: ")
                        + String.join(", ", names.subList(0, config.gamemodes().size())))
                .method_10862(class_2583.field_24360.method_36139(ACCENT)));
        return 1;
    }

    private static int unknownGamemode(FabricClientCommandSource source, String wanted) {
        // Lists "best" first, then every registry key. Keys are listed rather than titles, though
        // both are accepted.
        StringBuilder known = new StringBuilder("best");
        for (GamemodeRegistry.Gamemode candidate : GamemodeRegistry.all()) {
            known.append(", ").append(candidate.key());
        }
        feedback(source, class_2561.method_43470("Unknown gamemode \"" + wanted + "\". Known: " + known)
                .method_10862(class_2583.field_24360.method_36139(0xFF6B6B)));
        // Returning 0 marks the command as not applied.
        return 0;
    }

    /**
     * The argument is tried first as a site name or short alias, which toggles that site. Only if
     * it is not a site is it tried as a combine mode. An input that is neither gets the error and
     * 0.
     */
    private static int setSource(FabricClientCommandSource source, String raw) {
        TeldeTorConfig config = TeldeTorClient.config();
        // toLowerCase makes "MC" and "mc" equal. Each site has exactly one long and one short
        // spelling here.
        TierSource site = switch (raw.toLowerCase()) {
            case "mctiers", "mc" -> TierSource.MCTIERS;
            case "pvptiers", "pvp" -> TierSource.PVPTIERS;
            case "subtiers", "sub" -> TierSource.SUBTIERS;
            default -> null;
        };
        if (site != null) {
            // This is a toggle, not an explicit set. Example: "/tv source mc" turns MCTIERS off
            // when sources() holds it and on when it does not.
            boolean nowOn = !config.sources().contains(site);
            config.setSourceEnabled(site, nowOn);
            config.save();
            TierFormatter.clearBadgeCache();
            feedback(source, class_2561.method_43470(site.displayName() + (nowOn ? " on" : " off"))
                    .method_10862(class_2583.field_24360.method_36139(nowOn ? site.accentColor() : MUTED)));
            feedback(source, class_2561.method_43470("  reading: " + describeSources(config))
                    .method_10862(class_2583.field_24360.method_36139(MUTED)));
            return 1;
        }
        // "every", "both" and "all" are synonyms for EVERY.
        TeldeTorConfig.SourceCombine combine = switch (raw.toLowerCase()) {
            case "best" -> TeldeTorConfig.SourceCombine.BEST;
            case "every", "both", "all" -> TeldeTorConfig.SourceCombine.EVERY;
            default -> null;
        };
        if (combine == null) {
            feedback(source, class_2561.method_43470(
                    "Unknown source. Sites: mctiers, pvptiers, subtiers. Combine: best, every")
                    .method_10862(class_2583.field_24360.method_36139(0xFF6B6B)));
            return 0;
        }
        // Combine is written straight to the field, while sites go through setSourceEnabled. Both
        // are then saved and the badge cache cleared the same way.
        config.sourceCombine = combine;
        config.save();
        TierFormatter.clearBadgeCache();
        feedback(source, class_2561.method_43470("Combine: " + combine.label)
                .method_10862(class_2583.field_24360.method_36139(ACCENT)));
        return 1;
    }

    /**
     * Joins the display names of the active sources with " + " in the order sources() returns
     * them, or gives "none" for an empty list.
     */
    private static String describeSources(TeldeTorConfig config) {
        List<TierSource> active = config.sources();
        if (active.isEmpty()) {
            return "none";
        }
        StringBuilder out = new StringBuilder();
        for (TierSource site : active) {
            // An empty builder means no name has been added yet, so the separator is added only
            // between names.
            if (!out.isEmpty()) {
                out.append(" + ");
            }
            out.append(site.displayName());
        }
        return out.toString();
    }

    /**
     * Prints a bold heading, then one "key: value" line per setting or counter, ending with one
     * line per site for rate-limit state. It reads current state only and changes nothing.
     */
    private static int status(FabricClientCommandSource source) {
        TeldeTorConfig config = TeldeTorClient.config();
        feedback(source, class_2561.method_43470("TeldeTor")
                .method_10862(class_2583.field_24360.method_10982(true).method_36139(ACCENT)));
        feedback(source, line("enabled", String.valueOf(config.enabled)));
        feedback(source, line("sources", describeSources(config) + " (" + config.sourceCombine.label + ")"));
        feedback(source, line("gamemodes", String.join(", ", config.gamemodes())));
        // KitDetector.describe returning null is reported as "nothing detected" instead of
        // printing null.
        if (config.autoDetectKit) {
            String detected = KitDetector.describe();
            feedback(source, line("auto-detect kit", detected == null ? "on, nothing detected" : "on, " + detected));
        } else {
            feedback(source, line("auto-detect kit", "off"));
        }
        feedback(source, line("cached players", String.valueOf(TierService.cachedPlayers())));
        feedback(source, line("nametag hook",
                Diagnostics.summary(Diagnostics.NAMETAG_HOOK, Diagnostics.NAMETAG_BADGE)));
        feedback(source, line("tab list hook",
                Diagnostics.summary(Diagnostics.TABLIST_HOOK, Diagnostics.TABLIST_BADGE)));
        feedback(source, line("server-drawn names",
                Diagnostics.SERVER_LABEL.sum() + " matched, "
                        + Diagnostics.SERVER_LABEL_BADGE.sum() + " badged, "
                        + ServerNametags.claimedCount() + " wearing one now"));
        feedback(source, line("server-hidden tags",
                Diagnostics.HIDDEN_LABEL.sum() + " supplied, "
                        + NearbyPlayers.taggedCount() + " players tagged now"));

        // Rate-limit state per site.
        for (TierSource site : TierSource.values()) {
            // The wait is shown in whole seconds by integer division, so 2500 ms prints "2s" and
            // anything under 1000 ms prints "0s".
            String state = TierHttp.isThrottled(site)
                    ? "backing off for " + TierHttp.throttledForMs(site) / 1000L + "s" : "ok";
            feedback(source, line(site.displayName(), state));
        }
        return 1;
    }

    /**
     * Two styled pieces: an indented muted "key: " followed by the value in a light color.
     */
    private static class_5250 line(String key, String value) {
        return class_2561.method_43470("  " + key + ": ").method_10862(class_2583.field_24360.method_36139(MUTED))
                .method_10852(class_2561.method_43470(value).method_10862(class_2583.field_24360.method_36139(0xE0E0E0)));
    }

    /**
     * Every chat line passes through here because tell's callbacks may run off the client thread.
     */
    private static void feedback(FabricClientCommandSource source, class_2561 text) {
        class_310 client = class_310.method_1551();
        // When method_18854 is true the text is sent at once. Otherwise it is queued with
        // client.execute, so sendFeedback runs on the client's executor.
        if (client.method_18854()) {
            source.sendFeedback(text);
        } else {
            client.execute(() -> source.sendFeedback(text));
        }
    }
}
