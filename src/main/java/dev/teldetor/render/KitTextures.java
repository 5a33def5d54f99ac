/*
 * Fetches each kit picture once per key, turns the bytes into a class_1011 on the download's
 * completion thread, then hands it to the client's execute so that load runs there. load finds the
 * box around pixels whose alpha is non-zero, registers the image under an id derived from the key
 * and stores that box in LOADED. drawContents draws only that box, scaled to fit a square, and
 * reports false until load has stored the key. A failed download or read takes the key out of
 * REQUESTED, so a later register call can try again.
 */
package dev.teldetor.render;

import dev.teldetor.TeldeTorClient;
import dev.teldetor.api.TierHttp;
import dev.teldetor.compat.Draw;
import dev.teldetor.compat.Images;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Kit pictures downloaded from the sites' tierlists, registered as textures. */
public final class KitTextures {

    /** The picture's texture and the box around its non-transparent pixels. */
    private record Kit(class_2960 id, int u, int v, int width, int height, int textureWidth, int textureHeight) {}

    /**
     * Keyed by the same key given to register; filled only by load, after a picture with at least
     * one visible pixel has been registered.
     */
    private static final Map<String, Kit> LOADED = new ConcurrentHashMap<>();
    /** Kits asked for; the first site to name a kit supplies its picture. */
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    private KitTextures() {
    }

    public static void register(String key, String url) {
        // Set.add is false when the key is already present, so later calls for that key do
        // nothing, whatever url they pass, both while the first request is pending and after it
        // has loaded.
        if (!REQUESTED.add(key)) return;
        TierHttp.getBytes(url).thenAccept(bytes -> {
            class_1011 image;
            try {
                image = class_1011.method_4309(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                // Rethrown unchecked so that the failure reaches the exceptionally handler below,
                // like a download error.
                throw new UncheckedIOException(e);
            }
            class_310 client = class_310.method_1551();
            client.execute(() -> load(client, key, image));
        }).exceptionally(error -> {
            // Without this removal the key would stay requested with no picture, and every later
            // register call for it would return early.
            REQUESTED.remove(key);
            TeldeTorClient.LOGGER.warn("Kit image for {} not loaded from {}", key, url, error);
            return null;
        });
    }

    private static void load(class_310 client, String key, class_1011 image) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        // Worked case: a 16x16 picture whose visible pixels span x 3 to 12 and y 5 to 10 ends with
        // minX 3, minY 5, maxX 12, maxY 10, so the Kit gets u 3, v 5, width 10, height 6.
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                // The top byte of the ARGB value is alpha, and pixels with alpha 0 are left out of
                // the box.
                if ((Images.getArgb(image, x, y) >>> 24) == 0) continue;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        // A fully transparent picture has nothing to show.
        if (maxX < 0) return;
        class_2960 id = class_2960.method_60655("teldetor",
                "kit_image/" + key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
        Images.register(client, id, image, "teldetor kit " + key);
        LOADED.put(key, new Kit(id, minX, minY, maxX - minX + 1, maxY - minY + 1,
                image.method_4307(), image.method_4323()));
    }

    /** Draws the picture's contents scaled to fit a {@code size} box, centred; false until loaded. */
    public static boolean drawContents(class_332 context, String key, int x, int y, int size) {
        Kit kit = LOADED.get(key);
        if (kit == null) return false;
        // Worked case: size 16 and a 10x6 box give scale 1.6, width 16 and height round(9.6) = 10,
        // so the box is drawn at x and y + 3.
        float scale = (float) size / Math.max(kit.width(), kit.height());
        int width = Math.round(kit.width() * scale);
        int height = Math.round(kit.height() * scale);
        Draw.texture(context, kit.id(), x + (size - width) / 2, y + (size - height) / 2, kit.u(), kit.v(),
                width, height, kit.width(), kit.height(), kit.textureWidth(), kit.textureHeight());
        return true;
    }
}
