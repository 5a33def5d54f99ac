// Stands in for Minecraft's EntityDamageS2CPacket (class_8143): the damaged entity's id and the cause entity's id (-1 for none).
package net.minecraft;

public record class_8143(int comp_1267, int comp_1269) {
}
