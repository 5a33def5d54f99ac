// Stands in for Fabric Loader's FabricLoader: the config dir and mod versions.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.Entrypoints;
import net.fabricmc.loader.impl.Mods;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Entrypoints.gameDir().resolve("config");
    }

    /**
     * Only mods with a fabric.mod.json on the class path are found, not Fabric Loader's built-in
     * ones such as minecraft.
     */
    public Optional<ModContainer> getModContainer(String id) {
        return Mods.read(FabricLoader.class.getClassLoader()).stream()
                .filter(mod -> id.equals(mod.get("id")))
                .findFirst()
                .map(mod -> {
                    String version = String.valueOf(mod.get("version"));
                    Version v = () -> version;
                    ModMetadata metadata = () -> v;
                    return () -> metadata;
                });
    }
}
