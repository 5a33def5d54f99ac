// Stands in for Minecraft's EntityAttachmentType (class_9064): the name tag point.
package net.minecraft;

public enum class_9064 {
    field_47745
}
