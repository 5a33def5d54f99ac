// Stands in for Minecraft's PlayerEntity (class_1657): profile, inventory and a nametag the server may hide.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    public boolean nameTagHidden;

    protected class_1657(GameProfile profile) {
        this.profile = profile;
        this.uuid = profile.id();
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.name());
    }
}
