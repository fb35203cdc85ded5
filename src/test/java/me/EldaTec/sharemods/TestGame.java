package me.EldaTec.sharemods;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import net.minecraft.class_442;
import standin.ApiServer;
import standin.Launcher;

/** One game for the test JVM, started by the launcher stand-in, and the API server replacement it talks to. */
public final class TestGame {
    private static Launcher launcher;
    private static Path gameDir;

    private TestGame() {}

    public static synchronized Launcher launcher() throws Exception {
        if (launcher == null) {
            new ApiServer(URI.create(System.getProperty("sharemods.server")).getPort());
            gameDir = Files.createTempDirectory("sharemods-game");
            launcher = new Launcher(gameDir.toFile(), "Tester", "1.21.1");
        }
        return launcher;
    }

    /** The game's mods folder, emptied. */
    public static Path emptyModsDir() throws Exception {
        launcher();
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (var files = Files.list(mods)) {
                for (Path f : (Iterable<Path>) files::iterator) Files.delete(f);
            }
        }
        return Files.createDirectories(mods);
    }

    /** Shows the game's title screen. */
    public static void title() throws Exception {
        launcher().client.method_1507(new class_442());
    }

    /** Runs the commands in turn and returns the last printout. */
    public static String run(String... commands) throws Exception {
        String out = "";
        for (String c : commands) out = launcher().command(c);
        return out;
    }

    /** Lets the game run until its printout holds the text. */
    public static String waitFor(String text) throws Exception {
        String out = "";
        for (int i = 0; i < 200; i++) {
            out = run("wait 50");
            if (out.contains(text)) return out;
        }
        fail("no \"" + text + "\" in:\n" + out);
        return out;
    }

    /** The y of a text drawn on the screen. */
    public static int textY(String out, String text) {
        Matcher m = Pattern.compile("text \"" + Pattern.quote(text) + "\" -?\\d+,(-?\\d+)").matcher(out);
        if (!m.find()) fail("no text \"" + text + "\" in:\n" + out);
        return Integer.parseInt(m.group(1));
    }

    /** A mod jar whose fabric.mod.json is the given JSON; null writes none. */
    public static Path jar(Path dir, String fileName, String modJson) throws IOException {
        Path jar = dir.resolve(fileName);
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(jar))) {
            if (modJson != null) entry(zos, "fabric.mod.json", modJson);
            entry(zos, "code/" + fileName + ".class", fileName);
        }
        return jar;
    }

    public static String modJson(String id, String name, String... depends) {
        StringBuilder deps = new StringBuilder("\"minecraft\": \"*\"");
        for (String d : depends) deps.append(", \"").append(d).append("\": \"*\"");
        return "{\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"depends\": {" + deps + "}}";
    }

    /** The names of a zip's entries. */
    public static Set<String> zipEntries(Path zip) throws IOException {
        Set<String> entries = new TreeSet<>();
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) entries.add(e.getName());
        }
        return entries;
    }

    public static void entry(ZipOutputStream zos, String name, String content) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }
}
