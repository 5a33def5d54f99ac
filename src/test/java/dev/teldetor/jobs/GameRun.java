package dev.teldetor.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Plays typed lines into the game stand-in with the mod (own JVM) against the tier sites stand-in, started once. */
final class GameRun {
    static final String[] NO_SITES = {"mctiers.url=http://127.0.0.1:1", "pvptiers.url=http://127.0.0.1:1",
            "subtiers.url=http://127.0.0.1:1"};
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

    /** Runs the game in dir (on dir/world.json if present) and returns its output; each prop "site.url=..." is set as teldetor.*. */
    static String run(Path dir, String script, String... props) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-Dsun.stdout.encoding=UTF-8", "-Dstdout.encoding=UTF-8"));
        for (String site : new String[]{"mctiers", "pvptiers", "subtiers"}) {
            command.add("-Dteldetor." + site + ".url=" + sites() + "/" + site);
        }
        for (String prop : props) command.add("-Dteldetor." + prop);
        Path world = dir.resolve("world.json");
        command.addAll(List.of("-cp", CP, "net.minecraft.client.main.Main",
                (Files.exists(world) ? world : Path.of("stubs/data/world.json")).toAbsolutePath().toString()));
        Path out = dir.resolve("out.txt");
        Process game = new ProcessBuilder(command).directory(dir.toFile())
                .redirectInput(write(dir.resolve("in.txt"), script).toFile()).redirectOutput(out.toFile())
                .redirectError(dir.resolve("err.txt").toFile()).start();
        if (!game.waitFor(60, TimeUnit.SECONDS)) {
            game.destroyForcibly();
            fail("the game did not quit; output:\n" + Files.readString(out));
        }
        return Files.readString(out);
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
