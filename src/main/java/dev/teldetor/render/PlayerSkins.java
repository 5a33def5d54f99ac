package dev.teldetor.render;

import com.mojang.authlib.GameProfile;

import dev.teldetor.compat.Draw;
import dev.teldetor.compat.Skins;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Flat heads and busts cut from a player's 64x64 skin texture. */
public final class PlayerSkins {

    private static final int SKIN = 64;
    /** Players whose skin has been asked for once, so a missing skin is not asked for every frame. */
    private static final Set<UUID> REQUESTED = ConcurrentHashMap.newKeySet();

    private PlayerSkins() {
    }

    /** Face and hat layer, {@code size} pixels square. */
    public static void drawHead(class_332 context, UUID uuid, String name, int x, int y, int size) {
        class_2960 skin = skin(uuid, name);
        Draw.texture(context, skin, x, y, 8, 8, size, size, 8, 8, SKIN, SKIN);
        Draw.texture(context, skin, x, y, 40, 8, size, size, 8, 8, SKIN, SKIN);
    }

    /** Head over the upper body and arms, each skin pixel drawn {@code scale} pixels wide. */
    public static void drawBust(class_332 context, UUID uuid, String name, int x, int y, int scale) {
        class_2960 skin = skin(uuid, name);
        int bodyY = y + 8 * scale;
        int arm = Skins.isSlim(uuid) ? 3 : 4;
        part(context, skin, x + (4 - arm) * scale, bodyY, 44, 20, arm, 12, scale); // right arm
        part(context, skin, x + 4 * scale, bodyY, 20, 20, 8, 12, scale);           // body
        part(context, skin, x + 12 * scale, bodyY, 36, 52, arm, 12, scale);        // left arm
        drawHead(context, uuid, name, x + 4 * scale, y, 8 * scale);
    }

    public static int bustWidth(int scale) {
        return 16 * scale;
    }

    public static int bustHeight(int scale) {
        return 20 * scale;
    }

    private static void part(class_332 context, class_2960 skin, int x, int y, int u, int v, int w, int h, int scale) {
        Draw.texture(context, skin, x, y, u, v, w * scale, h * scale, w, h, SKIN, SKIN);
    }

    /** The player's skin when known; otherwise it is asked for once and the default skin is used. */
    private static class_2960 skin(UUID uuid, String name) {
        class_2960 known = Skins.texturePath(uuid);
        if (known != null) return known;
        if (request(uuid, name)) {
            known = Skins.texturePath(uuid);
            if (known != null) return known;
        }
        return Skins.defaultTexture(uuid);
    }

    /**
     * Asks once per player for its skin: taken from the tab list, else fetched by name. True when
     * this call asked.
     */
    static boolean request(UUID uuid, String name) {
        if (uuid == null || !REQUESTED.add(uuid)) return false;
        class_310 client = class_310.method_1551();
        if (!Skins.captureFromPlayerList(client, uuid) && name != null) {
            Skins.fetch(client, new GameProfile(uuid, name), uuid);
        }
        return true;
    }
}
