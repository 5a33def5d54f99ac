// Stands in for Minecraft's ClientPlayNetworkHandler (class_634): the tab list and received damage packets.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    private final Map<UUID, class_640> entries = new LinkedHashMap<>();

    public void add(class_640 entry) {
        entries.put(entry.method_2966().id(), entry);
    }

    public class_640 method_2871(UUID uuid) {
        return entries.get(uuid);
    }

    public Collection<class_640> method_2880() {
        return entries.values();
    }

    /** An entity was damaged: the world marks it hurt. */
    public void method_49034(class_8143 packet) {
        class_638 world = class_310.method_1551().field_1687;
        if (world != null && world.method_8469(packet.comp_1267()) instanceof class_1309 living) living.hurtTime = 10;
    }
}
