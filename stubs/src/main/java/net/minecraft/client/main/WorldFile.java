// Stands in for the server's world data: loads a world JSON file into the client (players, tab list, entities, scoreboard).
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.SkinProvider;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

/**
 * {"local": player, "players": [player], "entities": [{"type": "armor_stand"|"text_display", "name"|"text", "pos"}],
 * "scoreboard": {"objectives": [text], "teams": [{"prefix", "suffix"}]}}; a player is {"name", "uuid", "pos": [x, y, z],
 * "yaw", "pitch", "tab": true, "tabName": text, "hiddenNametag", "invisible", "sneaking", "slim", "inventory": [item id]},
 * with no "pos" only in the tab list; a text is a string or {"text", "color": "#rrggbb", "bold", "extra": [text]}.
 */
final class WorldFile {
    private WorldFile() {
    }

    static void load(Path file, class_310 client) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        class_638 world = new class_638();
        class_634 handler = new class_634();
        client.field_1687 = world;
        client.networkHandler = handler;
        JsonObject local = root.getAsJsonObject("local");
        client.field_1724 = (class_746) player(local, world, handler, true);
        JsonArray inventory = local.getAsJsonArray("inventory");
        for (int slot = 0; inventory != null && slot < inventory.size(); slot++) {
            client.field_1724.method_31548().set(slot, new class_1799(
                    class_7923.field_41178.method_63535(class_2960.parse(inventory.get(slot).getAsString()))));
        }
        for (JsonElement player : array(root, "players")) player(player.getAsJsonObject(), world, handler, false);
        for (JsonElement element : array(root, "entities")) {
            JsonObject json = element.getAsJsonObject();
            class_1297 entity;
            // Every type other than text_display becomes a plain living entity with an armor
            // stand's 0.5 by 1.975 box, while the game gives each entity type its own class and
            // size.
            if ("text_display".equals(json.get("type").getAsString())) {
                class_8113.class_8123 display = new class_8113.class_8123();
                display.text = text(json.get("text"));
                if (json.has("lineWidth")) display.lineWidth = json.get("lineWidth").getAsInt();
                entity = display;
            } else {
                entity = new class_1309();
                entity.width = 0.5f;
                entity.height = 1.975f;
            }
            if (json.has("name")) {
                entity.customName = text(json.get("name"));
                entity.customNameVisible = true;
            }
            place(entity, json);
            world.add(entity);
        }
        JsonObject scoreboard = root.getAsJsonObject("scoreboard");
        if (scoreboard != null) {
            for (JsonElement name : array(scoreboard, "objectives")) world.method_8428().objectives.add(new class_266(text(name)));
            for (JsonElement team : array(scoreboard, "teams")) {
                JsonObject json = team.getAsJsonObject();
                world.method_8428().teams.add(new class_268(text(json.get("prefix")), text(json.get("suffix"))));
            }
        }
    }

    private static class_1657 player(JsonObject json, class_638 world, class_634 handler, boolean local) {
        GameProfile profile = new GameProfile(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString());
        if (flag(json, "slim")) SkinProvider.SLIM.add(profile.name());
        if (!json.has("tab") || json.get("tab").getAsBoolean()) {
            handler.add(new class_640(profile, json.has("tabName") ? text(json.get("tabName")) : null));
        }
        if (!local && !json.has("pos")) return null;
        class_1657 player = local ? new class_746(world, profile) : new class_745(world, profile);
        player.nameTagHidden = flag(json, "hiddenNametag");
        player.invisible = flag(json, "invisible");
        player.sneaking = flag(json, "sneaking");
        place(player, json);
        world.add(player);
        return player;
    }

    private static void place(class_1297 entity, JsonObject json) {
        JsonArray pos = json.getAsJsonArray("pos");
        if (pos != null) {
            entity.x = pos.get(0).getAsDouble();
            entity.y = pos.get(1).getAsDouble();
            entity.z = pos.get(2).getAsDouble();
        }
        if (json.has("yaw")) entity.yaw = json.get("yaw").getAsFloat();
        if (json.has("pitch")) entity.pitch = json.get("pitch").getAsFloat();
    }

    private static boolean flag(JsonObject json, String name) {
        return json.has(name) && json.get(name).getAsBoolean();
    }

    private static JsonArray array(JsonObject json, String name) {
        return json.has(name) ? json.getAsJsonArray(name) : new JsonArray();
    }

    static class_2561 text(JsonElement json) {
        if (json == null || json.isJsonNull()) return class_2561.method_43473();
        if (json.isJsonPrimitive()) return class_2561.method_43470(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        class_2583 style = class_2583.field_24360;
        // Only "#rrggbb" colors are read here, while the game's text JSON also accepts named
        // colors.
        if (object.has("color")) style = style.method_36139(Integer.parseInt(object.get("color").getAsString().substring(1), 16));
        if (object.has("bold")) style = style.method_10982(object.get("bold").getAsBoolean());
        class_5250 text = class_2561.method_43470(object.has("text") ? object.get("text").getAsString() : "").method_10862(style);
        for (JsonElement extra : array(object, "extra")) text.method_10852(text(extra));
        return text;
    }
}
