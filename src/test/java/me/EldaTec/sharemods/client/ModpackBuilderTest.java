/*
 * Checks ModpackBuilder on small jars written into a temporary folder. readModInfo parses a jar's
 * fabric.mod.json, scanMods collects the valid mods of a folder, createZip packs them under mods/
 * and generateModsInfo describes them as JSON. Each test gets a fresh @TempDir, so one test's jars
 * never show up in another test's scan.
 */
package me.EldaTec.sharemods.client;

import static me.EldaTec.sharemods.TestGame.jar;
import static me.EldaTec.sharemods.TestGame.modJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModpackBuilderTest {
    @TempDir Path dir;

    @Test
    void readsNameDependenciesAndClientOnlyFlag() throws Exception {
        // Of the five depends keys, only fabric-api and indium are expected back, so fabricloader,
        // minecraft and java are not counted as mod dependencies. The "client" environment is what
        // sets isClientOnly.
        Path jar = jar(dir, "sodium.jar", "{\"id\": \"sodium\", \"name\": \"Sodium\", \"environment\": \"client\","
            + " \"depends\": {\"fabricloader\": \"*\", \"minecraft\": \"*\", \"java\": \">=17\", \"fabric-api\": \"*\", \"indium\": \"*\"}}");
        ModpackBuilder.ModInfo info = ModpackBuilder.readModInfo(jar);
        assertTrue(info.isValid);
        assertEquals("sodium", info.modId);
        assertEquals("Sodium", info.displayName);
        assertEquals(List.of("fabric-api", "indium"), info.dependencies.stream().sorted().toList());
        assertTrue(info.isClientOnly);
        assertEquals("sodium.jar", info.fileName);
    }

    @Test
    void refusesJarsWithoutModJsonIdOrKnownEnvironment() throws Exception {
        assertFalse(ModpackBuilder.readModInfo(jar(dir, "plain.jar", null)).isValid);
        // A jar with no fabric.mod.json, a JSON with no id, and an environment that is neither
        // client nor server each make the jar invalid.
        assertFalse(ModpackBuilder.readModInfo(jar(dir, "noid.jar", "{\"name\": \"No id\"}")).isValid);
        assertFalse(ModpackBuilder.readModInfo(jar(dir, "env.jar", "{\"id\": \"x\", \"environment\": \"browser\"}")).isValid);
        ModpackBuilder.ModInfo server = ModpackBuilder.readModInfo(jar(dir, "srv.jar", "{\"id\": \"srv\", \"environment\": \"server\"}"));
        assertTrue(server.isValid);
        assertFalse(server.isClientOnly);
        // When the JSON has no name, the display name falls back to the mod id.
        assertEquals("srv", server.displayName);
    }

    @Test
    void scanSkipsInvalidJarsAndSortsByName() throws Exception {
        // File names and display names sort differently here (a.jar is Beta, m.jar is Alpha), so
        // the expected Alpha, Beta, zeta shows the sort is by display name. broken.jar and
        // notes.txt are left out.
        jar(dir, "z.jar", modJson("zeta", "zeta"));
        jar(dir, "a.jar", modJson("beta", "Beta"));
        jar(dir, "m.jar", modJson("alpha", "Alpha"));
        jar(dir, "broken.jar", null);
        Files.writeString(dir.resolve("notes.txt"), "not a jar");
        List<String> names = ModpackBuilder.scanMods(dir).stream().map(m -> m.displayName).toList();
        assertEquals(List.of("Alpha", "Beta", "zeta"), names);
        // A folder that does not exist gives an empty list rather than an exception.
        assertTrue(ModpackBuilder.scanMods(dir.resolve("missing")).isEmpty());
    }

    @Test
    void zipHoldsTheModsUnderModsAndInfoDescribesThem() throws Exception {
        jar(dir, "lib.jar", modJson("lib", "Lib"));
        jar(dir, "app.jar", modJson("app", "App", "lib"));
        List<ModpackBuilder.ModInfo> mods = ModpackBuilder.scanMods(dir);
        Path zip = dir.resolve("out.zip");
        ModpackBuilder.createZip(mods, zip);

        List<String> entries = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                entries.add(e.getName());
                // The stored entry is as long as the source jar, so the jar is copied whole.
                if (e.getName().equals("mods/app.jar")) assertEquals(Files.size(dir.resolve("app.jar")), zis.readAllBytes().length);
            }
        }
        // Entries follow the order of the list from scanMods, with App before Lib.
        assertEquals(List.of("mods/app.jar", "mods/lib.jar"), entries);

        JsonArray info = new Gson().fromJson(ModpackBuilder.generateModsInfo(mods), JsonArray.class);
        JsonObject app = info.get(0).getAsJsonObject();
        assertEquals("app.jar", app.get("fileName").getAsString());
        assertEquals("app", app.get("modId").getAsString());
        assertEquals("App", app.get("displayName").getAsString());
        // App's first dependency is lib, so the minecraft key that modJson adds is dropped here as
        // well.
        assertEquals("lib", app.getAsJsonArray("dependencies").get(0).getAsString());
        assertFalse(app.get("isClientOnly").getAsBoolean());
        assertEquals(2, info.size());
    }
}
