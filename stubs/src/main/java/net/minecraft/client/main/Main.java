// Stands in for the game's main class: boots the loader, then runs the client.
package net.minecraft.client.main;

import java.nio.file.Path;

import net.fabricmc.loader.impl.Launcher;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        Launcher.launch(Main.class.getName(), args);
    }

    /** args: the world JSON file (default stubs/data/world.json) and the game dir (default the working dir). */
    public static void run(String[] args) throws Exception {
        new Game().run(Path.of(args.length > 0 ? args[0] : "stubs/data/world.json"),
                Path.of(args.length > 1 ? args[1] : "").toAbsolutePath());
        System.exit(0);
    }
}
