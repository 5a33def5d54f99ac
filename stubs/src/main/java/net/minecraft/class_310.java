// Stands in for MinecraftClient (class_310): the client singleton with its world, player, screen, HUD, tasks and thread.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;

    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    public final class_329 field_1705 = new class_329();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_1297 field_1692;
    public class_634 networkHandler;
    public int width = 854;
    public int height = 480;
    private final class_1060 textures = new class_1060();
    private final SkinProvider skins = new SkinProvider();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();

    /** Made on the thread that runs it. */
    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Opens {@code screen} (null closes the open one) and initialises it at the window size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, width, height);
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_1060 method_1531() {
        return textures;
    }

    public SkinProvider method_1582() {
        return skins;
    }

    public class_1297 method_1560() {
        return field_1724;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Runs at once on the client thread, else queued for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (method_18854()) task.run();
        else tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
