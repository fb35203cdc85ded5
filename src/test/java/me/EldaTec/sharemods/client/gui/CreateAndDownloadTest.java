/*
 * Drives the game's ShareMods screens with commands and checks what reached the server. Creating a
 * pack uploads the checked mod with its dependencies, a cancelled queued upload leaves only the
 * retried pack, and downloading puts the chosen jars in mods while settling each clash as picked.
 * The printout from run and waitFor is searched for texts, buttons, fields and the clipboard, and
 * NetworkManager calls check the server side.
 */
package me.EldaTec.sharemods.client.gui;

import static me.EldaTec.sharemods.TestGame.jar;
import static me.EldaTec.sharemods.TestGame.modJson;
import static me.EldaTec.sharemods.TestGame.run;
import static me.EldaTec.sharemods.TestGame.textY;
import static me.EldaTec.sharemods.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.EldaTec.sharemods.TestGame;
import me.EldaTec.sharemods.client.HWIDUtils;
import me.EldaTec.sharemods.client.ModpackBuilder;
import me.EldaTec.sharemods.client.ModpackExtractor;
import me.EldaTec.sharemods.client.NetworkManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateAndDownloadTest {
    private final NetworkManager network = new NetworkManager();
    @TempDir Path dir;

    /**
     * Every test in the JVM shares one game, so each test starts from the title screen, whatever
     * the last one left open.
     */
    @BeforeEach
    void toTitleScreen() throws Exception {
        TestGame.title();
    }

    @Test
    void createUploadsTheCheckedModWithItsDependencies() throws Exception {
        Path mods = TestGame.emptyModsDir();
        // app depends on lib and lib depends on base, while other stands alone; checking only App
        // must bring in lib and base but not other.
        jar(mods, "base.jar", modJson("base", "Base"));
        jar(mods, "lib.jar", modJson("lib", "Lib", "base"));
        jar(mods, "app.jar", modJson("app", "App", "lib"));
        jar(mods, "other.jar", modJson("other", "Other"));
        run("press ShareMods", "press Create modpack");
        waitFor("Server ready");
        String out = waitFor("lib.jar");
        // Clicking at x 240, 4 below the y where the label is drawn, hits the App row.
        out = run("click 240 " + (textY(out, "App") + 4));
        assertTrue(out.contains("text \"[dependency]\""), out);
        run("type 1 Shared pack", "press Create");
        // The code is the text on the line right after "Your code:", indented by two spaces.
        Matcher m = Pattern.compile("text \"Your code:\".*\\n  text \"(\\w+)\"").matcher(waitFor("Your code:"));
        assertTrue(m.find());
        String code = m.group(1);
        assertTrue(run("press Copy code").contains("clipboard \"" + code + "\""));

        NetworkManager.DownloadResult res = network.download(code, "guest", null, null, null);
        Path zip = ModpackExtractor.downloadFile(res.mega_link(), dir, "got.zip", null);
        // base.jar is included although App names only lib, so dependencies are followed through;
        // other.jar is left out.
        assertEquals(Set.of("mods/app.jar", "mods/lib.jar", "mods/base.jar"), TestGame.zipEntries(zip));
        assertEquals("Shared pack", res.name());
    }

    @Test
    void createAgainAfterCancelUploadsOnlyTheNewPack() throws Exception {
        Path mods = TestGame.emptyModsDir();
        jar(mods, "solo.jar", modJson("solo", "Solo"));
        // A ticket held at the head of the upload queue keeps the first upload waiting
        HttpResponse<String> held = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(System.getProperty("sharemods.server") + "/api/queue/upload")).POST(HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString());
        run("press ShareMods", "press Create modpack");
        String out = waitFor("solo.jar");
        run("click 240 " + (textY(out, "Solo") + 4), "type 1 Cancelled", "press Create");
        // With the queue head held, this first upload, named Cancelled, stays waiting.
        waitFor("In queue");
        run("press Cancel", "type 1 Retried", "press Create");
        // Releasing the held ticket lets the retried upload through.
        network.cancelQueueTicket("upload", new Gson().fromJson(held.body(), JsonObject.class).get("ticket").getAsString());
        waitFor("Your code:");
        // The library is filtered to these two names because earlier tests may have left other
        // packs under this machine's id; only Retried may have reached the server.
        assertEquals(List.of("Retried"), List.of(network.getLibrary(HWIDUtils.getHWID())).stream().map(NetworkManager.ModpackEntry::name)
            .filter(n -> n.equals("Cancelled") || n.equals("Retried")).toList());
    }

    @Test
    void downloadPutsTheChosenJarsInModsAndSettlesEachClash() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        jar(src, "a.jar", modJson("a", "Alpha"));
        jar(src, "b.jar", modJson("b", "Beta"));
        jar(src, "c.jar", modJson("c", "Gamma"));
        List<ModpackBuilder.ModInfo> packMods = ModpackBuilder.scanMods(src);
        Path zip = dir.resolve("pack.zip");
        ModpackBuilder.createZip(packMods, zip);
        // The pack targets 1.20.1 while the game runs 1.21.1, which brings up the version warning
        // below; its password is pw.
        String code = network.upload("someone", "Remote", 2, "pw", ModpackBuilder.generateModsInfo(packMods), "1.20.1",
            zip, null, null, null).code();
        Path mods = TestGame.emptyModsDir();
        Files.writeString(mods.resolve("a.jar"), "old");
        Files.writeString(mods.resolve("c.jar"), "old");

        run("press ShareMods", "press Download modpack");
        // The code is typed in lower case, and the field shows it as the server returned it.
        assertTrue(run("type 1 " + code.toLowerCase()).contains("field \"" + code + "\""));
        run("press Check");
        waitFor("Enter the password");
        run("type 1 wrong", "press Submit");
        assertTrue(waitFor("Enter the password").contains("text \"Wrong password\""));
        run("type 1 pw", "press Submit");
        waitFor("another game version");
        String out = run("press Continue");
        run("click 240 " + (textY(out, "Alpha") + 4));
        // Only Alpha and Gamma are checked, so b.jar must not be written.
        run("click 240 " + (textY(out, "Gamma") + 4), "press Download selected");
        // The panel's state is set at once, its buttons show a task later: wait for them too
        assertTrue(waitFor("button \"Copy\"").contains("text \"a.jar\""));
        // a.jar clashes first, and Copy keeps the old file while adding a_copy1.jar; c.jar comes
        // next and is overwritten.
        run("press Copy");
        waitFor("text \"c.jar\"");
        waitFor("button \"Overwrite\"");
        run("press Overwrite");
        waitFor("Mods downloaded!");

        assertEquals("old", Files.readString(mods.resolve("a.jar")));
        assertArrayEquals(Files.readAllBytes(src.resolve("a.jar")), Files.readAllBytes(mods.resolve("a_copy1.jar")));
        assertArrayEquals(Files.readAllBytes(src.resolve("c.jar")), Files.readAllBytes(mods.resolve("c.jar")));
        assertFalse(Files.exists(mods.resolve("b.jar")));
    }
}
