// Stands in for Minecraft's Items (class_1802): the items the mod names, looked up in the registry.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = item("air");
    public static final class_1792 field_8270 = item("iron_sword");
    public static final class_1792 field_8802 = item("diamond_sword");
    public static final class_1792 field_8556 = item("diamond_axe");
    public static final class_1792 field_8436 = item("splash_potion");
    public static final class_1792 field_22028 = item("netherite_chestplate");
    public static final class_1792 field_22020 = item("netherite_sword");
    public static final class_1792 field_8463 = item("golden_apple");
    public static final class_1792 field_8288 = item("totem_of_undying");
    public static final class_1792 field_8371 = item("paper");
    public static final class_1792 field_8301 = item("end_crystal");
    public static final class_1792 field_8833 = item("elytra");
    public static final class_1792 field_8102 = item("bow");
    public static final class_1792 field_8583 = item("fishing_rod");
    public static final class_1792 field_8251 = item("compass");
    public static final class_1792 field_8789 = item("red_bed");
    public static final class_1792 field_8547 = item("trident");
    public static final class_1792 field_8058 = item("diamond_chestplate");
    public static final class_1792 field_8477 = item("diamond");
    public static final class_1792 field_8150 = item("fermented_spider_eye");
    public static final class_1792 field_8681 = item("creeper_head");
    public static final class_1792 field_8479 = item("sugar");
    public static final class_1792 field_8045 = item("minecart");

    private class_1802() {
    }

    /**
     * Unlike Minecraft's Items, which makes and registers each item, this stub only looks up an
     * item already in the items registry under the minecraft namespace.
     */
    private static class_1792 item(String id) {
        return class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", id));
    }
}
