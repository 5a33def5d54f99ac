// Stands in for Minecraft's Entity (class_1297): id, uuid, position, look, box, name and flags.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private static int nextId = 1;

    private final int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    public double x, y, z;
    public float yaw, pitch;
    public float width = 0.6f, height = 1.8f;
    public boolean invisible, sneaking, removed;
    /** A name the server gave it, and whether that name shows as a label. */
    public class_2561 customName;
    public boolean customNameVisible;

    public UUID method_5667() {
        return uuid;
    }

    public int method_5628() {
        return id;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_238 method_5829() {
        return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public boolean method_31481() {
        return removed;
    }

    /**
     * The viewer is ignored, where Minecraft lets spectators and teammates see some invisible
     * entities.
     */
    public boolean method_5756(class_1657 viewer) {
        return invisible;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43470("Entity");
    }

    public class_2561 method_5476() {
        return method_5477();
    }

    /**
     * This uses 0.85 of the height for every entity, players included, whose eye height in
     * Minecraft is 1.62, and it ignores tickDelta.
     */
    public class_243 method_5836(float tickDelta) {
        return new class_243(x, y + height * 0.85, z);
    }

    /** The unit vector the entity looks along. */
    public class_243 method_5828(float tickDelta) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public float method_61415(float tickDelta) {
        return yaw;
    }

    public Attachments method_56072() {
        return new Attachments();
    }

    /** Points on the entity, relative to its position. */
    public final class Attachments {
        public class_243 method_55675(class_9064 type, int index, float yaw) {
            return new class_243(0, height + 0.5, 0);
        }
    }
}
