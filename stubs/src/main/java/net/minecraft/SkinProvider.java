// Stands in for Minecraft's player skin provider: a profile's skin, found off the client thread.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class SkinProvider {
    /** Names whose skin has slim arms (the world file's "slim" players). */
    public static final Set<String> SLIM = ConcurrentHashMap.newKeySet();

    /** Each named profile wears the skin stored under its name. */
    public static class_8685 skinOf(GameProfile profile) {
        return new class_8685(new class_8685.Texture(class_2960.method_60655("minecraft",
                "skins/" + profile.name().toLowerCase())),
                SLIM.contains(profile.name()) ? class_7920.field_41122 : class_7920.WIDE);
    }

    public CompletableFuture<Optional<class_8685>> method_52863(GameProfile profile) {
        return CompletableFuture.supplyAsync(() -> profile.name().isEmpty() ? Optional.empty() : Optional.of(skinOf(profile)));
    }
}
