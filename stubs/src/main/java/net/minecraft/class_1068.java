// Stands in for Minecraft's DefaultSkinHelper (class_1068): the default skins, one picked by uuid.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    /**
     * There are only two default skins here, while Minecraft picks among more, so the same uuid
     * can get a different skin.
     */
    private static final class_8685[] SKINS = {
        skin("wide/steve", class_7920.WIDE), skin("slim/alex", class_7920.field_41122)};

    private class_1068() {
    }

    private static class_8685 skin(String name, class_7920 model) {
        return new class_8685(new class_8685.Texture(class_2960.method_60655("minecraft",
                "textures/entity/player/" + name + ".png")), model);
    }

    public static class_2960 method_4649() {
        return SKINS[0].comp_1626().comp_3627();
    }

    public static class_8685 method_4648(UUID uuid) {
        return SKINS[Math.floorMod(uuid.hashCode(), SKINS.length)];
    }
}
