// Stands in for Minecraft's ClientWorld (class_638): its entities and players, scoreboard and tick count.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 {
    private final List<class_1297> entities = new ArrayList<>();
    private final class_269 scoreboard = new class_269();
    private long time;

    public void add(class_1297 entity) {
        entities.add(entity);
    }

    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 entity : entities) if (entity instanceof class_742 player) players.add(player);
        return players;
    }

    public Iterable<class_1297> method_18112() {
        return entities;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) if (entity.method_5628() == id) return entity;
        return null;
    }

    public class_269 method_8428() {
        return scoreboard;
    }

    public long method_75260() {
        return time;
    }

    /** One game tick: time moves on, hurt marks wear off, removed entities leave. */
    public void tick() {
        time++;
        for (class_1297 entity : entities) if (entity instanceof class_1309 living && living.hurtTime > 0) living.hurtTime--;
        entities.removeIf(class_1297::method_31481);
    }
}
