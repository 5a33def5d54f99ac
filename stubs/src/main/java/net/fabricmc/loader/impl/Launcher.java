// Stands in for Fabric Loader's launcher: boots Mixin with the mods' configs and runs the game through the transforming class loader.
package net.fabricmc.loader.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private Launcher() {
    }

    public static void launch(String mainClass, String[] args) throws Throwable {
        ClassLoader parent = Launcher.class.getClassLoader();
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (Map<String, Object> mod : Mods.read(parent)) {
            for (String config : Mods.names(mod.get("mixins"), "config")) {
                Mixins.addConfiguration(config);
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        TransformingClassLoader loader = new TransformingClassLoader(parent, LaunchMixinService.transformer());
        LaunchMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // This calls a static run(String[]) on the main class, where Fabric Loader's Knot
            // invokes main(String[]).
            Class.forName(mainClass, true, loader).getMethod("run", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
