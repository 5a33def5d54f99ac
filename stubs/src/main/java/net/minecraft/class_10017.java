// Stands in for Minecraft's EntityRenderState (class_10017): what a frame draws for an entity.
package net.minecraft;

public class class_10017 {
    /** Squared distance to the camera. */
    public double field_53332;
    /** Invisible, sneaking. */
    public boolean field_53333, field_53334;
    /** The name label, null for none, and where it hangs relative to the entity. */
    public class_2561 field_53337;
    public class_243 field_53338;
}
