// Stands in for Fabric Loader's mod discovery: the fabric.mod.json files on the class path.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public final class Mods {
    private Mods() {
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> read(ClassLoader loader) {
        List<Map<String, Object>> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new Gson().fromJson(in, Map.class));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    /** The entries of a fabric.mod.json list, each a string or an object holding it under key. */
    public static List<String> names(Object list, String key) {
        List<String> names = new ArrayList<>();
        if (list instanceof List<?> entries) {
            for (Object entry : entries) {
                Object name = entry instanceof Map<?, ?> map ? map.get(key) : entry;
                if (name instanceof String s) {
                    names.add(s);
                }
            }
        }
        return names;
    }
}
