/*
 * Tests the My library screen against the server. Before each test, this machine's library is
 * emptied, one pack owned by the HWID is uploaded and the screen is opened. Each test then
 * selects, extends, copies, resets, deletes, edits or removes the password of that pack. Row
 * clicks go through select, and entry reads the pack back from the server to check what each
 * button changed.
 */
package me.EldaTec.sharemods.client.gui;

import static me.EldaTec.sharemods.TestGame.jar;
import static me.EldaTec.sharemods.TestGame.modJson;
import static me.EldaTec.sharemods.TestGame.run;
import static me.EldaTec.sharemods.TestGame.textY;
import static me.EldaTec.sharemods.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import me.EldaTec.sharemods.TestGame;
import me.EldaTec.sharemods.client.HWIDUtils;
import me.EldaTec.sharemods.client.ModpackBuilder;
import me.EldaTec.sharemods.client.ModpackExtractor;
import me.EldaTec.sharemods.client.NetworkManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test: this machine's library holds one pack, "Lib pack", with a password, made of x.jar and gone.jar. */
class LibraryScreenTest {
    private final NetworkManager network = new NetworkManager();
    /**
     * The HWID is passed as the owner when uploading, which is what puts the pack in this
     * machine's library.
     */
    private final String hwid = HWIDUtils.getHWID();
    @TempDir Path dir;
    private String code;

    @BeforeEach
    void onePackInTheLibraryOpen() throws Exception {
        TestGame.title();
        // Packs left over from earlier tests are deleted first, so entry can take the only element
        // as this pack.
        for (NetworkManager.ModpackEntry e : network.getLibrary(hwid)) network.delete(e.code(), hwid);
        jar(dir, "x.jar", modJson("x", "Xray"));
        jar(dir, "gone.jar", modJson("gone", "Gone"));
        List<ModpackBuilder.ModInfo> mods = ModpackBuilder.scanMods(dir);
        Path zip = dir.resolve("pack.zip");
        ModpackBuilder.createZip(mods, zip);
        code = network.upload(hwid, "Lib pack", 2, "pw", ModpackBuilder.generateModsInfo(mods), "1.21.1", zip, null, null, null).code();
        run("press ShareMods", "press My library");
        waitFor("Lib pack");
    }

    private String select() throws Exception {
        // run("") only returns the current printout. The click lands on the pack's row, and the
        // Extend button appearing shows the row was selected.
        String out = run("click 240 " + (textY(run(""), "Lib pack") + 4));
        assertTrue(out.contains("button \"Extend\""), out);
        return out;
    }

    private NetworkManager.ModpackEntry entry() {
        NetworkManager.ModpackEntry[] all = network.getLibrary(hwid);
        return all.length == 0 ? null : all[0];
    }

    @Test
    void extendMovesTheExpiryFiveHoursLater() throws Exception {
        // Expiry times parse as ISO local date-times; extending moves the expiry by exactly five
        // hours and sets is_extended.
        LocalDateTime before = LocalDateTime.parse(entry().expiration_time());
        select();
        run("press Extend");
        // "Modpacks: 1" coming back shows that the list was reloaded after the action.
        waitFor("Modpacks: 1");
        assertEquals(Duration.ofHours(5), Duration.between(before, LocalDateTime.parse(entry().expiration_time())));
        assertTrue(entry().is_extended());
    }

    @Test
    void extendOnAPackGoneSinceTheListLoadedShowsTheServersMessage() throws Exception {
        select();
        // The pack is deleted without the screen knowing, so Extend gets the server's not-found
        // answer, which is shown on the library screen itself.
        network.delete(code, hwid);
        run("press Extend");
        assertTrue(waitFor("Not found").startsWith("screen LibraryScreen"));
    }

    @Test
    void copyPutsTheCodeOnTheClipboard() throws Exception {
        select();
        String out = run("press Copy");
        assertTrue(out.contains("clipboard \"" + code + "\""), out);
        // Copying also clears the selection, since the Extend button is gone.
        assertFalse(out.contains("button \"Extend\""), out);
    }

    @Test
    void resetDownloadsBringsTheCountBackToZero() throws Exception {
        // A download with the password raises the count, and Refresh is needed before the screen
        // shows it.
        network.download(code, "guest", "pw", null, null);
        run("press Refresh");
        waitFor("Downloads: 1");
        select();
        run("press Reset");
        waitFor("Downloads: 0");
        assertEquals(0, entry().current_downloads());
    }

    @Test
    void deleteAsksFirstAndNoKeepsThePack() throws Exception {
        select();
        // Delete first opens a confirmation screen; No returns to the list with the pack kept, and
        // Yes removes it on the server.
        assertTrue(run("press Delete").startsWith("screen class_410"));
        run("press No");
        waitFor("Lib pack");
        select();
        run("press Delete", "press Yes");
        waitFor("Your library is empty");
        assertEquals(null, entry());
        assertEquals("ERROR", network.checkDownload(code, "guest", null));
    }

    @Test
    void passwordIsRemovedAfterYes() throws Exception {
        // A user who is not the owner can't change the password.
        assertFalse(network.changePassword(code, "stranger", null));
        assertTrue(entry().has_password());
        assertTrue(select().contains("button \"Password\""));
        run("press Password", "press Yes");
        waitFor("Modpacks: 1");
        assertFalse(entry().has_password());
        Object check = network.checkDownload(code, "guest", null);
        assertFalse(((NetworkManager.CheckDownloadResult) check).requires_password());
        select();
        // The Password button shows only for a pack that has a password.
        assertFalse(run("").contains("button \"Password\""));
    }

    @Test
    void editSavesTheCheckedLocalJars() throws Exception {
        Path mods = TestGame.emptyModsDir();
        jar(mods, "x.jar", modJson("x", "Xray"));
        // Here y needs z and z needs w, while gone.jar is missing from the local folder.
        jar(mods, "y.jar", modJson("y", "Yellow", "z"));
        jar(mods, "z.jar", modJson("z", "Zinc", "w"));
        jar(mods, "w.jar", modJson("w", "Wood"));
        select();
        run("press Edit");
        String out = waitFor("Yellow");
        run("press Save");
        // Saving is refused with a message while Gone, which is not in the folder, is still
        // checked.
        assertTrue(run("").contains("A selected mod is not in your mods folder"));
        run("click 240 " + (textY(out, "Gone") + 4));
        // Unchecking Gone and checking Yellow is enough: the saved pack also holds z.jar and
        // w.jar, brought in as dependencies.
        run("click 240 " + (textY(out, "Yellow") + 4));
        run("press Save");
        waitFor("Modpack updated");
        run("press Done");
        assertTrue(waitFor("Lib pack").startsWith("screen LibraryScreen"));

        NetworkManager.DownloadResult res = network.download(code, "guest", "pw", null, null);
        Path zip = ModpackExtractor.downloadFile(res.mega_link(), dir, "got.zip", null);
        assertEquals(Set.of("mods/x.jar", "mods/y.jar", "mods/z.jar", "mods/w.jar"), TestGame.zipEntries(zip));
        // mods_info is rewritten to match, naming y.jar and no longer gone.jar.
        assertTrue(res.mods_info().contains("y.jar") && !res.mods_info().contains("gone.jar"));
    }
}
