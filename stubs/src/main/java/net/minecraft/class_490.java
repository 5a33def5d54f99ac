// Stands in for Minecraft's InventoryScreen (class_490): draws an entity model into a box.
package net.minecraft;

public final class class_490 {
    private class_490() {
    }

    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float yOffset,
                                   float mouseX, float mouseY, class_1309 entity) {
        String skin = entity instanceof class_742 player ? " skin " + player.method_52814().comp_1626().comp_3627() : "";
        context.record(y1, "entity " + x1 + "," + y1 + " " + (x2 - x1) + "x" + (y2 - y1) + " \""
                + entity.method_5476().getString() + "\"" + skin);
    }
}
