// Stands in for Minecraft's EntityHitResult (class_3966): the entity an action hits.
package net.minecraft;

public record class_3966(class_1297 entity) {
}
