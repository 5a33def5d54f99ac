// Stands in for the game's client loop: 20 ticks a second, and the typed lines that play it (see the README).
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.loader.Entrypoints;
import net.minecraft.Widget;
import net.minecraft.class_10017;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_640;
import net.minecraft.class_8113;
import net.minecraft.class_8143;
import net.minecraft.class_897;
import net.minecraft.class_9779;

/**
 * Unlike the game, which takes keyboard and mouse input from its window and draws frames as fast
 * as it can between ticks, this loop reads typed lines from standard input and draws exactly one
 * frame after each tick, always at a partial tick of 1 instead of the frame's real fraction.
 */
final class Game {
    private static final long TICK_NANOS = 50_000_000L;
    private static final double REACH = 3.0;
    private static final String END = new String("end of input");

    private final class_310 client = new class_310();
    private final class_897 renderer = new class_897();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final FabricClientCommandSource source = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(class_2561 message) {
            client.field_1705.method_1743().method_1812(message);
        }

        @Override
        public void sendError(class_2561 message) {
            sendFeedback(class_2561.method_43473().method_10852(message).method_10862(class_2583.field_24360.method_36139(0xFF5555)));
        }
    };
    private CommandDispatcher<FabricClientCommandSource> commands;
    private int mouseX = -1;
    private int mouseY = -1;
    private long nextTick;

    void run(Path worldFile, Path gameDir) throws IOException, InterruptedException {
        WorldFile.load(worldFile, client);
        Entrypoints.initClient(gameDir);
        commands = ClientCommandManager.createDispatcher();
        Thread reader = new Thread(this::readLines, "stdin");
        reader.setDaemon(true);
        reader.start();
        boolean echo = System.console() == null;
        nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null && line != END && echo) System.out.println("> " + line);
            if (line == END || "quit".equals(line)) break;
            if (line != null) {
                try {
                    handle(line.strip());
                } catch (RuntimeException e) {
                    System.out.println("[game] failed: " + e);
                    e.printStackTrace();
                }
                // The tick schedule restarts after each handled line. Time spent on a line is
                // therefore not made up with extra ticks, as the game's tick counter would do.
                nextTick = System.nanoTime();
            }
            if (System.nanoTime() >= nextTick) tick();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        System.out.flush();
    }

    private void readLines() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) lines.add(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
        lines.add(END);
    }

    /** One client tick (queued tasks, the world, the crosshair target, the end-of-tick listeners), then a frame. */
    private void tick() {
        nextTick += TICK_NANOS;
        client.runTasks();
        if (client.field_1687 != null) {
            client.field_1687.tick();
            // The game's crosshair target also traces blocks, which can stop the ray first; here
            // only entity boxes within REACH are tested.
            client.field_1692 = target();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        render();
    }

    private void handle(String line) throws InterruptedException {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split(" +");
        class_437 screen = client.field_1755;
        switch (words[0]) {
            case "chat" -> client.field_1705.method_1743().method_1812(class_2561.method_43470(rest));
            case "key" -> {
                if (!class_304.press(rest)) say("no key binding " + rest);
            }
            case "frame" -> render().forEach(System.out::println);
            case "resize" -> {
                // The window's scaled size changes; the open screen is built again at it.
                client.width = Integer.parseInt(args[0]);
                client.height = Integer.parseInt(args[1]);
                if (screen != null) screen.init(client, client.width, client.height);
            }
            case "wait" -> {
                long until = System.nanoTime() + Long.parseLong(rest) * 1_000_000L;
                while (System.nanoTime() < until) {
                    Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000L));
                    tick();
                }
            }
            case "click", "clickat", "scroll", "type", "press", "esc" -> {
                if (screen == null) say("no screen open");
                else screenInput(screen, words[0], rest, args);
            }
            case "look", "attack", "hurt" -> {
                class_1657 other = player(rest);
                if (other == null) say("no player " + rest + " in the world");
                else playerAction(words[0], other);
            }
            case "disconnect" -> {
                if (client.networkHandler != null) {
                    ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.networkHandler, client);
                }
                // The game moves to another screen when it leaves a world on disconnect; here the
                // client's state is only cleared and no screen opens.
                client.field_1755 = null;
                client.field_1692 = null;
                client.field_1724 = null;
                client.field_1687 = null;
                client.networkHandler = null;
            }
            default -> say("unknown line: " + line);
        }
    }

    private void command(String command) {
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendError(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    private void screenInput(class_437 screen, String kind, String rest, String[] args) {
        switch (kind) {
            case "click" -> {
                Widget button = button(screen, rest);
                if (button == null) {
                    say("no button \"" + rest + "\"");
                    return;
                }
                mouseX = button.x + button.width / 2;
                mouseY = button.y + button.height / 2;
                screen.method_25402(new class_11909(mouseX, mouseY, 0), false);
            }
            case "clickat" -> {
                mouseX = Integer.parseInt(args[0]);
                mouseY = Integer.parseInt(args[1]);
                screen.method_25402(new class_11909(mouseX, mouseY, 0), false);
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(args[0]);
                mouseY = Integer.parseInt(args[1]);
                screen.method_25401(mouseX, mouseY, 0, Double.parseDouble(args[2]));
            }
            case "type" -> {
                for (char c : rest.toCharArray()) {
                    if (!screen.charTyped(c)) {
                        say("no text field has focus");
                        return;
                    }
                }
            }
            case "press" -> screen.method_25404(new class_11908(Integer.parseInt(rest), 0, 0));
            default -> screen.method_25404(new class_11908(256, 0, 0));
        }
    }

    /** The visible widget with that label, else the first whose label starts with it. */
    private static Widget button(class_437 screen, String label) {
        Widget prefix = null;
        for (Widget widget : screen.children()) {
            if (!widget.field_22764) continue;
            String text = widget.getMessage().getString();
            if (text.equals(label)) return widget;
            if (prefix == null && text.startsWith(label)) prefix = widget;
        }
        return prefix;
    }

    private void playerAction(String kind, class_1657 other) {
        class_1657 self = client.field_1724;
        switch (kind) {
            case "look" -> {
                class_243 eye = self.method_5836(1f);
                double dx = other.x - eye.x(), dy = other.y + other.height / 2 - eye.y(), dz = other.z - eye.z();
                self.yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                self.pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
                client.field_1692 = target();
            }
            case "attack" -> {
                // In the game, an attack that no listener handles is sent to the server. Here the
                // damage packet the server would send back is handed straight to the network
                // handler, with other as the damaged entity and self as the cause.
                class_1269 result = AttackEntityCallback.EVENT.invoker()
                        .interact(self, client.field_1687, class_1268.MAIN_HAND, other, new class_3966(other));
                if (result == class_1269.field_5811) {
                    client.networkHandler.method_49034(new class_8143(other.method_5628(), self.method_5628()));
                }
            }
            // "hurt" likewise stands in for a server damage packet, with self as the damaged
            // entity and other as the cause.
            default -> client.networkHandler.method_49034(new class_8143(self.method_5628(), other.method_5628()));
        }
    }

    private class_1657 player(String name) {
        if (client.field_1687 == null) return null;
        for (class_1657 player : client.field_1687.method_18456()) {
            if (player.method_7334().name().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** The nearest entity the camera's view ray meets within reach. */
    private class_1297 target() {
        class_1297 camera = client.method_1560();
        if (camera == null) return null;
        class_243 start = camera.method_5836(1f);
        class_243 end = start.method_1019(camera.method_5828(1f).method_1021(REACH));
        class_1297 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (entity == camera || entity.method_31481() || entity instanceof class_8113) continue;
            var hit = entity.method_5829().method_992(start, end);
            if (hit.isPresent() && start.method_1025(hit.get()) < bestDistance) {
                bestDistance = start.method_1025(hit.get());
                best = entity;
            }
        }
        return best;
    }

    /**
     * One frame, drawn after every tick as the game draws continuously: the world's labels, text displays, tab list
     * and HUD, with the open screen over them; what it prints is the screen, else the world.
     */
    private List<String> render() {
        List<String> world = new ArrayList<>();
        class_332 context = new class_332(client.width, client.height);
        if (client.field_1687 != null) {
            world.add("frame: world");
            for (class_1297 entity : client.field_1687.method_18112()) labels(entity, world);
            for (class_640 entry : client.networkHandler.method_2880()) {
                world.add("  tab \"" + class_332.escape(client.field_1705.playerList().method_1918(entry).getString()) + "\"");
            }
            client.field_1705.method_1753(context, new class_9779(1f));
        } else {
            world.add("frame: no world");
        }
        class_437 screen = client.field_1755;
        List<String> out = screen == null ? world : new ArrayList<>();
        if (screen != null) {
            out.add("frame: screen " + screen.getClass().getSimpleName() + " (mouse " + mouseX + "," + mouseY + ")");
            context = new class_332(client.width, client.height);
            screen.method_25394(context, mouseX, mouseY, 1f);
            if (context.tooltip != null) context.lines.add(context.tooltip);
        }
        for (String line : context.lines) out.add("  " + line);
        out.add("end frame");
        return out;
    }

    private void labels(class_1297 entity, List<String> out) {
        String at = String.format("%.1f,%.1f,%.1f", entity.x, entity.y, entity.z);
        if (entity instanceof class_8113.class_8123 display) {
            var lines = display.method_48905((text, width) ->
                    new class_8113.class_8123.class_8125(client.field_1772.wrapLines(text, width), width));
            for (class_2561 line : lines.lines()) {
                out.add("  display " + at + " \"" + class_332.escape(line.getString()) + "\"");
            }
            return;
        }
        class_10017 state = new class_10017();
        renderer.method_62354(entity, state, 1f);
        if (state.field_53337 != null) {
            out.add("  nametag " + entity.method_5477().getString() + " " + at + " \""
                    + class_332.escape(state.field_53337.getString()) + "\"");
        }
    }

    private static void say(String message) {
        System.out.println("[game] " + message);
    }
}
