// Stands in for Minecraft's LivingEntity (class_1309): an entity that can be hurt.
package net.minecraft;

public class class_1309 extends class_1297 {
    public int hurtTime;
}
