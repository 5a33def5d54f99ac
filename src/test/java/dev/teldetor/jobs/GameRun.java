package dev.teldetor.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Plays typed lines into the game stand-in with the mod (own JVM) against the tier sites stand-in, started once. */
final class GameRun {
    static final String[] NO_SITES = {"mctiers.url=http://127.0.0.1:1", "pvptiers.url=http://127.0.0.1:1",
            "subtiers.url=http://127.0.0.1:1"};
    /** Waits until the last of the start-up lookups, the tab list's first and last rows, have landed. */
    static final String SETTLED = "frame until \\uE001 LT5 | Rookie_Ray && HT3 | Sub_Sam\n";
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static final String CP = System.getProperty("java.class.path");
    private static String sites;
    private static Path root;

    private GameRun() {
    }

    private static synchronized String sites() throws IOException {
        if (sites == null) {
            Process server = new ProcessBuilder(JAVA, "-cp", CP, "dev.teldetor.stubs.sites.SitesServer", "0",
                    Path.of("stubs/data/sites.json").toAbsolutePath().toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            sites = line.substring(line.indexOf("http"));
        }
        return sites;
    }

    /** A new game dir (removed when the tests end), holding config/teldetor.json when config is given. */
    static synchronized Path dir(String config) throws IOException {
        if (root == null) {
            Path all = root = Files.createTempDirectory("teldetor-jobs");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (var files = Files.walk(all)) {
                    files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
                } catch (IOException ignored) {
                    // Left for the system's temp cleaning.
                }
            }));
        }
        Path dir = Files.createTempDirectory(root, "game");
        if (config != null) write(dir.resolve("config/teldetor.json"), config);
        return dir;
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** A file of the mod's config dir. */
    static Path conf(Path dir, String name) {
        return dir.resolve("config").resolve(name);
    }

    static String run(String config, String script) throws Exception {
        return run(dir(config), script);
    }

    /**
     * Runs the game in dir (on dir/world.json if present), typing the script's lines, and returns its output; each
     * prop "site.url=..." is set as teldetor.*. Two lines are not typed but waited on (up to 30 s, else the test fails):
     * "await TEXT" until the output holds TEXT, and "LINE until TEXT", which types LINE again until its own output
     * holds TEXT; only that last try's output is kept. TEXT may be several parts joined by " && ", all to be held.
     */
    static String run(Path dir, String script, String... props) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-Dsun.stdout.encoding=UTF-8", "-Dstdout.encoding=UTF-8"));
        for (String site : new String[]{"mctiers", "pvptiers", "subtiers"}) {
            command.add("-Dteldetor." + site + ".url=" + sites() + "/" + site);
        }
        for (String prop : props) command.add("-Dteldetor." + prop);
        Path world = dir.resolve("world.json");
        command.addAll(List.of("-cp", CP, "net.minecraft.client.main.Main",
                (Files.exists(world) ? world : Path.of("stubs/data/world.json")).toAbsolutePath().toString()));
        Process game = new ProcessBuilder(command).directory(dir.toFile())
                .redirectError(dir.resolve("err.txt").toFile()).start();
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(game.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(out::add));
        reader.start();
        try (Writer in = new OutputStreamWriter(game.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : script.split("\n")) {
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
                String[] until = line.split(" until ", 2);
                if (line.startsWith("await ")) {
                    while (!holds(text(out), line.substring(6))) pause(game, out, deadline, line);
                } else if (until.length == 2) {
                    while (!tryLine(game, in, out, until[0], until[1])) pause(game, out, deadline, line);
                } else {
                    type(in, line);
                }
            }
        }
        if (!game.waitFor(60, TimeUnit.SECONDS)) {
            game.destroyForcibly();
            fail("the game did not quit; output:\n" + text(out));
        }
        reader.join();
        return text(out) + "\n";
    }

    private static boolean holds(String output, String text) {
        return Arrays.stream(text.split(" && ")).allMatch(output::contains);
    }

    private static String text(List<String> out) {
        synchronized (out) {
            return String.join("\n", out);
        }
    }

    private static void type(Writer in, String line) throws IOException {
        in.write(line + "\n");
        in.flush();
    }

    /** Types line, then a short wait whose echo ends line's output; keeps that output only when it holds text. */
    private static boolean tryLine(Process game, Writer in, List<String> out, String line, String text) throws Exception {
        int from = out.size();
        type(in, line + "\nwait 100");
        while (true) {
            synchronized (out) {
                int end = out.subList(from, out.size()).indexOf("> wait 100") + from;
                if (end >= from) {
                    int start = out.subList(from, end).lastIndexOf("> " + line) + from;
                    boolean held = holds(String.join("\n", out.subList(start, end)), text);
                    out.subList(held ? end : start, end + 1).clear();
                    return held;
                }
            }
            pause(game, out, Long.MAX_VALUE, line);
        }
    }

    private static void pause(Process game, List<String> out, long deadline, String line) throws InterruptedException {
        if (System.nanoTime() > deadline || !game.isAlive()) {
            game.destroyForcibly();
            fail("gave up on: " + line + "\nin:\n" + text(out));
        }
        Thread.sleep(20);
    }

    /** What came before each frame's end: [i] ends with frame i. */
    static String[] frames(String out) {
        return out.split("end frame");
    }

    /** Asserts text holds every part, in this order. */
    static void has(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue(found >= 0, () -> "missing (in order): " + part + "\nin:\n" + text);
            at = found + part.length();
        }
    }

    static void lacks(String text, String... parts) {
        for (String part : parts) assertFalse(text.contains(part), () -> "unexpected: " + part + "\nin:\n" + text);
    }

    static void matches(String text, String regex) {
        assertTrue(Pattern.compile(regex).matcher(text).find(), () -> "no match for " + regex + "\nin:\n" + text);
    }
}
