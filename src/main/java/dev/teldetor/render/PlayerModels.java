package dev.teldetor.render;

import com.mojang.authlib.GameProfile;

import dev.teldetor.compat.Entities;
import dev.teldetor.compat.Profiles;
import dev.teldetor.compat.Skins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_745;

/** Live player models for the screens: the world's own player, or a model made for the profile. */
public final class PlayerModels {

    /** Model players made for profiles that are not in the world; dropped on disconnect. */
    private static final Map<UUID, class_745> MADE = new ConcurrentHashMap<>();

    private PlayerModels() {
    }

    /**
     * Draws the model standing on (x, y), about three times {@code scale} pixels tall, facing the
     * mouse. False when there is no world or no uuid, so the caller draws the bust instead.
     */
    public static boolean draw(class_332 context, UUID uuid, String name, int x, int y, int scale,
                               float mouseX, float mouseY) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || uuid == null) return false;
        class_1657 model = null;
        for (class_1657 player : client.field_1687.method_18456()) {
            if (uuid.equals(player.method_5667())) model = player;
        }
        // A world player that no tab entry holds has its skin fetched, as a made model does.
        if (model != null && Skins.resolved(uuid) == null) PlayerSkins.request(uuid, Profiles.name(model.method_7334()));
        if (model == null) {
            model = MADE.computeIfAbsent(uuid, id -> {
                GameProfile profile = new GameProfile(id, name == null ? "" : name);
                Skins.fetch(client, profile, id);
                return new class_745(client.field_1687, profile);
            });
        }
        Entities.draw(context, x - scale, y - 3 * scale, x + scale, y, scale * 3 / 2, 0.0625f,
                mouseX, mouseY, model);
        return true;
    }

    public static void clear() {
        MADE.clear();
    }
}
