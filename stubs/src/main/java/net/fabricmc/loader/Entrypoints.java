// Stands in for Fabric Loader's entrypoint handling: creates each "client" entrypoint and initialises it.
package net.fabricmc.loader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.Mods;

public final class Entrypoints {
    private static Path gameDir;

    private Entrypoints() {
    }

    public static Path gameDir() {
        return gameDir;
    }

    public static void initClient(Path gameDir) {
        Entrypoints.gameDir = gameDir;
        ClassLoader loader = Entrypoints.class.getClassLoader();
        try {
            Files.createDirectories(gameDir.resolve("config"));
            for (Map<String, Object> mod : Mods.read(loader)) {
                Object entrypoints = mod.get("entrypoints");
                Object client = entrypoints instanceof Map<?, ?> map ? map.get("client") : null;
                // Only classes with a public no-arg constructor work, while Fabric Loader also
                // accepts Class::member references and custom language adapters.
                for (String name : Mods.names(client, "value")) {
                    ((ClientModInitializer) Class.forName(name, true, loader).getConstructor().newInstance())
                            .onInitializeClient();
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new RuntimeException("Could not start the client entrypoints", e);
        }
    }
}
