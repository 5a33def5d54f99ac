// Stands in for Fabric Loader's class loader: child-first, passing every game and mod class through Mixin.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("transforming", parent);
        this.transformer = transformer;
    }

    private static boolean parentFirst(String name) {
        return name.startsWith("java.")
                || name.startsWith("org.spongepowered.") && !name.startsWith("org.spongepowered.asm.synthetic.")
                || name.startsWith("org.objectweb.asm.")
                || name.startsWith("net.fabricmc.loader.impl.");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                if (parentFirst(name) || url != null && "jrt".equals(url.getProtocol())) {
                    c = getParent().loadClass(name);
                } else {
                    byte[] bytes = url == null ? null : read(url, name);
                    bytes = transformer.transformClassBytes(name, name, bytes);
                    if (bytes == null) {
                        throw new ClassNotFoundException(name);
                    }
                    c = defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private static byte[] read(URL url, String name) throws ClassNotFoundException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
