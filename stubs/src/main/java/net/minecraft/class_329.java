// Stands in for Minecraft's InGameHud (class_329): owns the chat and player list HUDs and renders the overlay.
package net.minecraft;

public class class_329 {
    private final class_338 chat = new class_338();
    private final class_355 playerList = new class_355();

    public class_338 method_1743() {
        return chat;
    }

    public class_355 playerList() {
        return playerList;
    }

    public void method_1753(class_332 context, class_9779 tickCounter) {
        if (class_310.method_1551().field_1690.field_1842) return;
        context.method_25294(0, context.method_51443() - 22, context.method_51421(), context.method_51443(), 0x80000000);
    }
}
