// Stands in for the tier sites mctiers.com, pvptiers.com and subtiers.net: their profile, search and tierlist APIs.
package dev.teldetor.stubs.sites;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * {@code SitesServer <port> <sites.json>}: serves each site under {@code /<site id>/} on 127.0.0.1.
 * The data file is read again for every request, so edits apply at once.
 */
public final class SitesServer {
    /** Site id -> profile path; pvptiers takes the uuid without dashes. */
    private static final Map<String, String> PROFILE = Map.of(
            "mctiers", "/api/v2/profile/", "pvptiers", "/api/profile/", "subtiers", "/api/v2/profile/");
    private static final Map<String, Boolean> SEARCH = Map.of("mctiers", true, "pvptiers", true, "subtiers", false);

    private SitesServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: SitesServer <port> <sites.json>");
            System.exit(2);
        }
        Path data = Path.of(args[1]);
        read(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                try {
                    exchange.sendResponseHeaders(500, -1);
                } catch (IOException ignored) {
                    // Headers already went out.
                }
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Tier sites on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static JsonObject read(Path data) throws IOException {
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void handle(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String site = slash < 0 ? "" : path.substring(1, slash);
        String rest = slash < 0 ? "" : path.substring(slash);
        JsonObject root;
        try {
            root = read(data);
        } catch (RuntimeException e) {
            send(exchange, 500, json("error", "Bad data file: " + e.getMessage()));
            return;
        }
        JsonObject kits = root.getAsJsonObject("kits").getAsJsonObject(site);
        if (kits == null || !PROFILE.containsKey(site) || !exchange.getRequestMethod().equals("GET")) {
            send(exchange, 404, json("error", "Not found"));
        } else if (rest.equals("/api/tierlists")) {
            String base = "http://" + host(exchange) + "/" + site + "/kits/";
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> kit : kits.entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("title", kit.getValue().getAsString());
                entry.addProperty("kit_image", base + kit.getKey() + ".png");
                out.add(kit.getKey(), entry);
            }
            send(exchange, 200, out);
        } else if (rest.startsWith("/kits/") && rest.endsWith(".png")
                && kits.has(rest.substring(6, rest.length() - 4))) {
            byte[] png = image(rest.substring(6, rest.length() - 4));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        } else if (rest.startsWith(PROFILE.get(site))) {
            answer(exchange, root, site, player(root, site, rest.substring(PROFILE.get(site).length()), false));
        } else if (rest.startsWith("/api/search_profile/") && SEARCH.get(site)) {
            answer(exchange, root, site, player(root, site, rest.substring(20), true));
        } else {
            send(exchange, 404, json("error", "Not found"));
        }
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    /** The player listed on the site whose uuid (in the site's form) or name (any case) is given. */
    private static JsonObject player(JsonObject root, String site, String id, boolean byName) {
        for (JsonElement element : root.getAsJsonArray("players")) {
            JsonObject player = element.getAsJsonObject();
            if (!player.getAsJsonObject("sites").has(site)) continue;
            String key = byName ? player.get("name").getAsString() : uuid(player, site);
            if (key.equalsIgnoreCase(id)) return player;
        }
        return null;
    }

    private static String uuid(JsonObject player, String site) {
        String uuid = player.get("uuid").getAsString();
        return site.equals("pvptiers") ? uuid.replace("-", "") : uuid;
    }

    private static void answer(HttpExchange exchange, JsonObject root, String site, JsonObject player) throws IOException {
        if (player == null) {
            send(exchange, 404, json("error", "Player not found"));
            return;
        }
        JsonObject entry = player.getAsJsonObject("sites").getAsJsonObject(site);
        // A listing with "status" makes the site fail for this player, with Retry-After when given.
        if (entry.has("status")) {
            if (entry.has("retry_after"))
                exchange.getResponseHeaders().set("Retry-After", entry.get("retry_after").getAsString());
            send(exchange, entry.get("status").getAsInt(), json("error", "Try again later"));
            return;
        }
        int points = points(entry);
        int overall = 0;
        // Overall place: one more than the number of players on the site with more points.
        if (points > 0) {
            overall = 1;
            for (JsonElement other : root.getAsJsonArray("players")) {
                JsonObject listing = other.getAsJsonObject().getAsJsonObject("sites").getAsJsonObject(site);
                if (listing != null && !listing.has("status") && points(listing) > points) overall++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("uuid", uuid(player, site));
        out.addProperty("name", player.get("name").getAsString());
        out.addProperty("region", player.get("region").getAsString());
        out.addProperty("points", points);
        out.addProperty("overall", overall);
        JsonObject rankings = new JsonObject();
        if (entry.has("rankings"))
            for (Map.Entry<String, JsonElement> ranking : entry.getAsJsonObject("rankings").entrySet())
                rankings.add(ranking.getKey(), ranking(ranking.getValue()));
        out.add("rankings", rankings);
        out.add("badges", entry.has("badges") ? entry.get("badges") : new JsonArray());
        send(exchange, 200, out);
    }

    private static int points(JsonObject listing) {
        return listing.has("points") ? listing.get("points").getAsInt() : 0;
    }

    /**
     * A data ranking, either a label like "LT2" or {"tier": "LT2", "peak": "HT1", "attained": "2024-05-01",
     * "retired": true}, as the site sends it: tier 1-5, pos 0 high / 1 low, attained in epoch seconds.
     */
    private static JsonObject ranking(JsonElement value) {
        JsonObject in = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        if (!value.isJsonObject()) in.add("tier", value);
        String tier = in.get("tier").getAsString();
        String peak = in.has("peak") ? in.get("peak").getAsString() : tier;
        JsonObject out = new JsonObject();
        out.addProperty("tier", Integer.parseInt(tier.substring(2)));
        out.addProperty("pos", tier.startsWith("H") ? 0 : 1);
        out.addProperty("peak_tier", Integer.parseInt(peak.substring(2)));
        out.addProperty("peak_pos", peak.startsWith("H") ? 0 : 1);
        // Noon UTC, so the date reads the same in every time zone.
        out.addProperty("attained", in.has("attained")
                ? LocalDate.parse(in.get("attained").getAsString()).atTime(12, 0).toEpochSecond(ZoneOffset.UTC) : 0);
        out.addProperty("retired", in.has("retired") && in.get("retired").getAsBoolean());
        return out;
    }

    /** A 16x16 kit picture: a framed square in a colour of the kit's own, inside a transparent border. */
    private static byte[] image(String kit) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // The sites serve kit art of their own; this stub draws a square whose hue comes from the
        // kit name's hash, so each kit keeps one colour from run to run.
        int fill = Color.HSBtoRGB((kit.hashCode() & 0xFF) / 256f, 0.65f, 0.95f);
        int edge = Color.HSBtoRGB((kit.hashCode() & 0xFF) / 256f, 0.8f, 0.5f);
        for (int y = 3; y < 13; y++)
            for (int x = 3; x < 13; x++)
                image.setRGB(x, y, x == 3 || y == 3 || x == 12 || y == 12 || x == y ? edge : fill);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.setUseCache(false);
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonObject json(String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        return json;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
