/*
 * Shared test fixture. Its static initializer starts a local HTTP server that answers each path
 * from ROUTES and counts requests in HITS, points the three sites' url properties at that server,
 * creates a temporary game directory and starts the client in it. Tests call reset before each
 * case to restore config defaults and clear caches, the world and the routes. They then use route,
 * hits, give, world and player to build the case. ROUTES, HITS and MC are static, so every test
 * class in the JVM shares them.
 */
package dev.teldetor;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import dev.teldetor.api.PlayerTiers;
import dev.teldetor.api.TierService;
import dev.teldetor.api.TierSource;
import dev.teldetor.config.TeldeTorConfig;
import dev.teldetor.render.OnlinePlayers;
import dev.teldetor.render.ServerNametags;
import dev.teldetor.render.TierFormatter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.loader.Entrypoints;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.class_746;

/** Shared fixture: a game dir, the mod started in it, and a local server standing for the three sites. */
public final class Fx {
    /** Path -> {status, body[, Retry-After]}; unknown paths answer 404. */
    public static final Map<String, String[]> ROUTES = new ConcurrentHashMap<>();
    /**
     * reset never clears HITS, so counts build up over the run; tests compare counts only for
     * paths they alone request.
     */
    public static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    public static final String BASE;
    public static final Path CONFIG;
    public static final class_310 MC = new class_310();

    static {
        try {
            // Port 0 makes the system pick a free port, which is then read back into BASE.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                HITS.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                // A path with no route gets status 404 and an empty body.
                String[] r = ROUTES.getOrDefault(path, new String[] {"404", ""});
                if (r.length > 2) ex.getResponseHeaders().add("Retry-After", r[2]);
                byte[] body = r[1].getBytes(StandardCharsets.UTF_8);
                // Per HttpServer's contract, a length of -1 means no body is sent, so an empty
                // body goes out with just the status.
                ex.sendResponseHeaders(Integer.parseInt(r[0]), body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            // Used by the tests to build full urls; the site properties below use it as their
            // base.
            BASE = "http://127.0.0.1:" + server.getAddress().getPort();
            // Read by TierSource when it is first loaded, which must come after this.
            for (String id : List.of("mctiers", "pvptiers", "subtiers")) System.setProperty("teldetor." + id + ".url", BASE + "/" + id);
            Path game = Files.createTempDirectory("teldetor-game");
            CONFIG = game.resolve("config");
            // CONFIG is worked out from this same game directory, so the tests' config and cache
            // files sit under it.
            Entrypoints.initClient(game);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Set by the first reset, so that only the first reset waits for the start-up requests.
     */
    private static boolean settled;

    private Fx() {}

    public static void route(String path, int status, String body, String... retryAfter) {
        // Only the first retryAfter value is used; when one is given it becomes the third element,
        // which makes the server add a Retry-After header.
        ROUTES.put(path, retryAfter.length == 0 ? new String[] {"" + status, body} : new String[] {"" + status, body, retryAfter[0]});
    }

    public static int hits(String path) {
        AtomicInteger n = HITS.get(path);
        return n == null ? 0 : n.get();
    }

    public static TeldeTorConfig cfg() {
        return TeldeTorClient.config();
    }

    /** Fresh defaults (icons off), sources MCTiers + PvPTiers, gamemode "best", empty caches. */
    public static void reset() {
        // The start's three tierlists requests (404 here, answered once this class is ready) must be over
        // before a test counts a site's failures.
        try {
            while (!settled && HITS.size() < 3) Thread.sleep(10);
            // HITS.size() counts distinct paths, so the loop ends once three different paths have
            // been requested; the extra 200 ms lets those answers be handled.
            if (!settled) Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        settled = true;
        TeldeTorConfig c = cfg(), d = new TeldeTorConfig();
        try {
            // Each public non-static field is copied from a fresh config onto the object cfg()
            // returns, so the live object itself gets the defaults in place.
            for (Field f : TeldeTorConfig.class.getFields()) if (!Modifier.isStatic(f.getModifiers())) f.set(c, f.get(d));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        // These three settings then override the defaults to match the documented starting state.
        c.setSources(List.of(TierSource.MCTIERS, TierSource.PVPTIERS));
        c.setGamemodes(List.of("best"));
        c.showKitIcon = false;
        TierService.clear();
        TierFormatter.clearBadgeCache();
        OnlinePlayers.reset();
        ServerNametags.reset();
        // Each test starts with no world, no local player and no network handler; world() sets the
        // first two again.
        MC.field_1687 = null;
        MC.field_1724 = null;
        MC.networkHandler = null;
        // Routes from the previous test are dropped, so an unrouted path answers 404 again.
        ROUTES.clear();
    }

    /** JSON with ' for ". */
    public static String j(String s) {
        // Example: "{'a':1}" becomes {"a":1}; every apostrophe is replaced, so a value cannot
        // contain one.
        return s.replace('\'', '"');
    }

    public static PlayerTiers parse(TierSource s, UUID fallback, String json) {
        return PlayerTiers.parse(s, fallback, JsonParser.parseString(j(json)).getAsJsonObject());
    }

    /** Caches a fresh profile with the given rankings object for the player on that site. */
    public static UUID give(UUID uuid, TierSource s, String rankings) {
        // The profile is stored with fetchedAt set to now and missing false, so it counts as
        // freshly fetched.
        TierService.restore(uuid, s, parse(s, uuid, "{'name':'P','rankings':" + rankings + "}"), System.currentTimeMillis(), false);
        return uuid;
    }

    /** A fresh world joined by the local player "Me". */
    public static class_638 world() {
        class_638 w = new class_638();
        MC.field_1687 = w;
        // The local player gets a random uuid and is added to the world like any other player.
        MC.field_1724 = new class_746(w, new GameProfile(UUID.randomUUID(), "Me"));
        w.add(MC.field_1724);
        return w;
    }

    public static class_745 player(class_638 w, String name, double x, double y, double z) {
        // The random uuid keeps players in one world apart even when they share a name.
        class_745 p = new class_745(w, new GameProfile(UUID.randomUUID(), name));
        p.x = x;
        p.y = y;
        p.z = z;
        w.add(p);
        return p;
    }
}
