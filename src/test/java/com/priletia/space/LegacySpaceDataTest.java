/*
 * Checks LegacySpaceData, which moves a game's data from the old blackbox layout under the app
 * data folder into the game's folder in data_anon, and picks the external storage root for a game.
 * A marker file in the no-backup folder, named after the game's data key, records a finished move
 * and is checked after prepare calls. The tests cover a failed then repeated move, runtime folders
 * that are not moved, new data that blocks a move, an old path that is a file, and the external
 * root choice.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegacySpaceDataTest {
    private static final Product GAME = Product.PACKAGES[0];
    private final Application app = RuntimeEnvironment.getApplication();
    private final File data = new File(app.getApplicationInfo().dataDir);
    private final File anon = new File(app.getDir("data_anon", 0), GAME.TARGET + "/0");
    /**
     * Written only once a move succeeds; its text is checked against 2.0.6 below.
     */
    private final File marker = new File(app.getNoBackupFilesDir(), "mundo-migrated-" + GAME.dataKey());

    @Test public void movesTheOldLayoutOnceSkippingRuntimeFolders() throws Exception {
        File old = new File(data, "blackbox/data/user/0/" + GAME.TARGET);
        write(new File(old, "files/save.dat"), "save");
        write(new File(old, "files/code_cache/a"), "x");
        write(new File(old, "lib/libgame.so"), "x");
        write(new File(old, "cache/a"), "x");
        // A failed rename leaves no marker, so the next run moves the data again.
        write(anon.getParentFile(), "");
        try {
            LegacySpaceData.prepare(app, GAME);
            fail();
        } catch (Exception renameFailed) {
            assertFalse(marker.exists());
        }
        // Deleting the blocking file lets the second prepare finish the move.
        assertTrue(anon.getParentFile().delete());
        LegacySpaceData.prepare(app, GAME);
        assertEquals("save", read(new File(anon, "files/save.dat")));
        // code_cache inside files, plus lib and cache, are runtime folders and are not carried
        // over, while the save file is.
        assertFalse(new File(anon, "files/code_cache").exists());
        assertFalse(new File(anon, "lib").exists() || new File(anon, "cache").exists());
        assertEquals("2.0.6", read(marker));
        // Moving the new folder away and calling prepare again shows that nothing is recreated
        // while the marker is in place.
        assertTrue(anon.renameTo(new File(anon.getParentFile(), "moved")));
        LegacySpaceData.prepare(app, GAME);
        assertFalse(anon.exists());
    }

    @Test public void keepsNewDataAndRefusesAnOldPathThatIsNoFolder() throws Exception {
        // With no old data at all, prepare creates neither the new folder nor the marker.
        LegacySpaceData.prepare(app, GAME);
        assertFalse(anon.exists() || marker.exists());
        // Makes the old blackbox/data path a plain file instead of a folder.
        write(new File(data, "blackbox/data"), "");
        write(new File(anon, "new.dat"), "new");
        // Existing files in the new folder win: prepare leaves them in place and does not throw
        // despite the broken old path.
        LegacySpaceData.prepare(app, GAME);
        assertEquals("new", read(new File(anon, "new.dat")));
        assertTrue(new File(anon, "new.dat").delete());
        // An empty new folder no longer counts as new data. The broken old path is then reported
        // with this IOException, and no marker is written.
        try {
            LegacySpaceData.prepare(app, GAME);
            fail();
        } catch (IOException broken) {
            assertEquals("旧空间目录结构异常，已保留数据，请从工具导出游戏日志", broken.getMessage());
        }
        assertFalse(marker.exists());
    }

    @Test public void externalRootRedirectsOnlyAKnownGameWithOldExternalData() {
        // Old external data sits under the app's external blackbox folder at storage/emulated/0.
        File root = new File(app.getExternalFilesDir("blackbox"), "storage/emulated/0");
        // Without old external data for the game, the given root is returned unchanged.
        assertEquals("/current", LegacySpaceData.externalRoot(GAME.TARGET, "/current"));
        assertTrue(new File(root, "Android/obb/" + GAME.TARGET).mkdirs());
        assertTrue(new File(root, "Android/data/other.game").mkdirs());
        assertEquals(root.getAbsolutePath(), LegacySpaceData.externalRoot(GAME.TARGET, "/current"));
        // other.game has an old Android/data folder but is not a known game, so it keeps its own
        // root.
        assertEquals("/current", LegacySpaceData.externalRoot("other.game", "/current"));
    }

    /**
     * Creates missing parent folders first. An empty text yields an empty file, which the tests
     * use to block a path.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
