// Stands in for Minecraft's EntityRenderer (class_897): fills an entity's render state, with its name label.
package net.minecraft;

public class class_897 {
    public void method_62354(class_1297 entity, class_10017 state, float tickDelta) {
        class_310 client = class_310.method_1551();
        class_1297 camera = client.method_1560();
        state.field_53332 = camera == null ? 0 : entity.method_5858(camera);
        state.field_53333 = entity.invisible;
        state.field_53334 = entity.method_5715();
        state.field_53337 = hasLabel(entity, camera, state.field_53332) ? method_62426(entity) : null;
        state.field_53338 = state.field_53337 == null ? null
                : entity.method_56072().method_55675(class_9064.field_47745, 0, entity.method_61415(tickDelta));
    }

    /** Players show their name unless the server hides it, they are invisible or far; others a visible custom name. */
    protected boolean hasLabel(class_1297 entity, class_1297 camera, double distanceSq) {
        if (entity == camera || distanceSq > 64 * 64) return false;
        if (entity instanceof class_1657 player) {
            return !player.nameTagHidden && (camera instanceof class_1657 viewer ? !player.method_5756(viewer) : !player.invisible);
        }
        return entity.customName != null && entity.customNameVisible;
    }

    protected class_2561 method_62426(class_1297 entity) {
        return entity.method_5476();
    }
}
