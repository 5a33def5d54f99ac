// Stands in for Minecraft's Registries (class_7923): the items registry, id <-> item, air for an unknown id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_7923 {
    public static final Registry<class_1792> field_41178 = new Registry<>(class_2960.method_60655("minecraft", "air"));

    static {
        // Only these ids are registered, each to a new item object; Minecraft's item registry
        // holds every item, so any other id maps to air here.
        for (String id : ("air bow crossbow shield elytra firework_rocket mace trident end_crystal totem_of_undying "
                + "golden_apple enchanted_golden_apple crafting_table fishing_rod ender_pearl cobweb "
                + "potion splash_potion lingering_potion experience_bottle "
                + "iron_sword diamond_sword netherite_sword diamond_axe netherite_axe "
                + "iron_helmet iron_chestplate iron_leggings iron_boots diamond_helmet diamond_chestplate "
                + "diamond_leggings diamond_boots netherite_helmet netherite_chestplate netherite_leggings netherite_boots "
                + "diamond compass red_bed creeper_head sugar fermented_spider_eye minecart rail obsidian "
                + "respawn_anchor glowstone paper water_bucket lava_bucket cooked_beef").split(" ")) {
            field_41178.register(class_2960.method_60655("minecraft", id), new class_1792());
        }
    }

    private class_7923() {
    }

    public static final class Registry<T> {
        private final Map<class_2960, T> byId = new HashMap<>();
        private final Map<T, class_2960> ids = new HashMap<>();
        private final class_2960 defaultId;

        Registry(class_2960 defaultId) {
            this.defaultId = defaultId;
        }

        public void register(class_2960 id, T value) {
            byId.put(id, value);
            ids.put(value, id);
        }

        public class_2960 method_10221(T value) {
            return ids.getOrDefault(value, defaultId);
        }

        public T method_63535(class_2960 id) {
            T value = byId.get(id);
            return value != null ? value : byId.get(defaultId);
        }
    }
}
