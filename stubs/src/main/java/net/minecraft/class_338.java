// Stands in for Minecraft's ChatHud (class_338): a message added to chat prints as "[chat] <text>".
package net.minecraft;

public class class_338 {
    public void method_1812(class_2561 message) {
        System.out.println("[chat] " + class_332.escape(message.getString()));
    }
}
