/*
 * Runs ModpackExtractor.extractZip on archives built here. It checks which jars under mods/ get
 * unpacked, how the callback settles a name clash with an existing file, and which archives make
 * the call throw IOException.
 */
package me.EldaTec.sharemods.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;
import me.EldaTec.sharemods.TestGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModpackExtractorTest {
    @TempDir Path dir;

    private Path zip(String... namesAndContents) throws IOException {
        // The entry count goes into the file name, so archives of different sizes in one test land
        // in separate files, such as pack0.zip, pack2.zip and pack4.zip in the refusal test.
        Path zip = dir.resolve("pack" + namesAndContents.length + ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Arguments come in name, content pairs, so the count must be even.
            for (int i = 0; i < namesAndContents.length; i += 2) TestGame.entry(zos, namesAndContents[i], namesAndContents[i + 1]);
        }
        return zip;
    }

    @Test
    void unpacksOnlyTheSelectedJars() throws Exception {
        Path mods = dir.resolve("mods");
        // The selection holds bare file names without the mods/ prefix. The target folder doesn't
        // exist beforehand, so extractZip creates it.
        ModpackExtractor.extractZip(zip("mods/a.jar", "A", "mods/b.jar", "B"), mods, Set.of("b.jar"), null, null);
        assertEquals("B", Files.readString(mods.resolve("b.jar")));
        assertFalse(Files.exists(mods.resolve("a.jar")));
    }

    @Test
    void settlesEachClashAsChosen() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        for (String name : List.of("keep.jar", "copy.jar", "over.jar")) Files.writeString(mods.resolve(name), "old");
        List<String> asked = new ArrayList<>();
        // The callback is asked only about names already present, in archive order, so fresh.jar
        // is written without a question.
        ModpackExtractor.extractZip(zip("mods/keep.jar", "new", "mods/copy.jar", "new", "mods/over.jar", "new", "mods/fresh.jar", "new"),
            mods, null, name -> {
                asked.add(name);
                return name.equals("keep.jar") ? ModpackExtractor.Resolution.KEEP
                    : name.equals("copy.jar") ? ModpackExtractor.Resolution.COPY : ModpackExtractor.Resolution.OVERWRITE;
            }, null);
        assertEquals(List.of("keep.jar", "copy.jar", "over.jar"), asked);
        assertEquals("old", Files.readString(mods.resolve("keep.jar")));
        assertEquals("old", Files.readString(mods.resolve("copy.jar")));
        // COPY keeps the old file and writes the new one beside it, with _copy1 added before the
        // extension.
        assertEquals("new", Files.readString(mods.resolve("copy_copy1.jar")));
        assertEquals("new", Files.readString(mods.resolve("over.jar")));
        assertEquals("new", Files.readString(mods.resolve("fresh.jar")));
    }

    @Test
    void refusesZipSlipMissingSelectionsAndEmptyArchives() throws Exception {
        Path mods = dir.resolve("mods");
        Path slip = zip("mods/../../evil.jar", "x");
        // An entry whose path climbs out with .. is refused, and the next check shows nothing was
        // written outside.
        assertThrows(IOException.class, () -> ModpackExtractor.extractZip(slip, mods, null, null, null));
        assertFalse(Files.exists(dir.getParent().resolve("evil.jar")));
        Path pack = zip("mods/a.jar", "A", "mods/b.jar", "B");
        // A selected name missing from the archive fails the whole call, even when the other
        // selected names are present.
        assertThrows(IOException.class, () -> ModpackExtractor.extractZip(pack, mods, Set.of("a.jar", "gone.jar"), null, null));
        assertThrows(IOException.class, () -> ModpackExtractor.extractZip(pack, mods, Set.of("gone.jar"), null, null));
        Path empty = zip();
        assertThrows(IOException.class, () -> ModpackExtractor.extractZip(empty, mods, null, null, null));
    }
}
