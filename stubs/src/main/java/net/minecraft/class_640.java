// Stands in for Minecraft's PlayerListEntry (class_640): a tab-list entry with profile, display name and skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    public class_2561 displayName;

    public class_640(GameProfile profile, class_2561 displayName) {
        this.profile = profile;
        this.displayName = displayName;
    }

    public GameProfile method_2966() {
        return profile;
    }

    public class_8685 method_52810() {
        return SkinProvider.skinOf(profile);
    }
}
