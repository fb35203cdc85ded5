/*
 * Talks to the API server started through TestGame, using one NetworkManager per test instance and
 * pack archives built from jars in a temporary folder. Covers password checks and blocking,
 * downloading through the queue, unknown codes, and turning server error keys into English text.
 */
package me.EldaTec.sharemods.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import me.EldaTec.sharemods.TestGame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkManagerTest {
    private final NetworkManager network = new NetworkManager();
    @TempDir Path dir;

    /**
     * One server serves the whole class; TestGame.launcher starts it only on its first call, on
     * the port given by the sharemods.server property.
     */
    @BeforeAll
    static void startServer() throws Exception {
        TestGame.launcher();
    }

    private String upload(String password) throws Exception {
        Path zip = dir.resolve("pack.zip");
        ModpackBuilder.createZip(ModpackBuilder.scanMods(dir), zip);
        // The mods info is an empty JSON array, and only the returned code is kept.
        return network.upload("owner", "Pack", 2, password, "[]", "1.21.1", zip, null, null, null).code();
    }

    @Test
    void passwordIsAskedForRefusedWhenWrongAndBlockedAfterSeveral() throws Exception {
        TestGame.jar(dir, "a.jar", TestGame.modJson("a", "A"));
        String code = upload("secret");
        // checkDownload returns either a CheckDownloadResult or an error key string, hence the
        // casts.
        Object asked = network.checkDownload(code, "guest", null);
        assertTrue(((NetworkManager.CheckDownloadResult) asked).requires_password());
        assertEquals("INVALID_PASSWORD", network.checkDownload(code, "guest", "wrong"));
        Object ok = network.checkDownload(code, "guest", "secret");
        assertEquals("Pack", ((NetworkManager.CheckDownloadResult) ok).name());
        // Wrong passwords are retried, at most ten times, until the answer turns to BLOCKED.
        for (int i = 0; i < 10 && !"BLOCKED".equals(network.checkDownload(code, "guest", "wrong")); i++) { }
        assertEquals("BLOCKED", network.checkDownload(code, "guest", "secret"));
        // The block is tied to the user name: guest is refused even with the right password, while
        // other gets through.
        assertTrue(network.checkDownload(code, "other", "secret") instanceof NetworkManager.CheckDownloadResult);
    }

    @Test
    void downloadThroughTheQueueGivesTheUploadedZip() throws Exception {
        TestGame.jar(dir, "a.jar", TestGame.modJson("a", "A"));
        String code = upload(null);
        byte[] uploaded = Files.readAllBytes(dir.resolve("pack.zip"));
        // The code is sent in lower case and is still found; as the first download of a new pack,
        // it counts as 1.
        NetworkManager.DownloadResult res = network.download(code.toLowerCase(), "guest", null, null, null);
        assertEquals(1, res.current_downloads());
        Path got = ModpackExtractor.downloadFile(res.mega_link(), dir.resolve("got"), "got.zip", null);
        assertArrayEquals(uploaded, Files.readAllBytes(got));
    }

    @Test
    void unknownCodeFailsWithTheNotFoundText() {
        // With an unknown code, download throws with the translated NOT_FOUND text, and
        // checkDownload answers "ERROR".
        Exception e = assertThrows(Exception.class, () -> network.download("NOPE00", "guest", null, null, null));
        assertEquals(NetworkManager.translateError("NOT_FOUND"), e.getMessage());
        assertEquals("ERROR", network.checkDownload("NOPE00", "guest", null));
    }

    @Test
    void translatesErrorKeys() {
        // The parts after BANNED, split on '|', fill in the reason and then the end time.
        String banned = NetworkManager.translateError("BANNED|spam|2027-01-01 00:00");
        assertTrue(banned.startsWith("You are banned. Discord: "), banned);
        assertTrue(banned.endsWith(". Reason: spam. Ban ends: 2027-01-01 00:00 UTC"), banned);
        assertEquals("Wrong password", NetworkManager.translateError("WRONG_PASSWORD"));
        // A key with no translation comes back unchanged.
        assertEquals("Something odd", NetworkManager.translateError("Something odd"));
    }
}
