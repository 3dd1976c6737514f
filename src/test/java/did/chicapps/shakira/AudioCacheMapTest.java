/*
 * Checks AudioCacheMap against real files under Robolectric. Eviction deletes the eldest entry's
 * file and reports it, merge keeps the map's own items, new file names avoid existing files, and
 * write then read keeps items and order.
 */
package did.chicapps.shakira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import did.chicapps.shakira.CacheItem.CacheItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    /**
     * One "url fileName success" string per eviction, in order.
     */
    private final List<String> removed = new ArrayList<>();
    /**
     * Room for two entries, so the third url evicts.
     */
    private final AudioCacheMap map =
        new AudioCacheMap(
            2,
            new AudioCacheMap.EntryRemovalListener()
            {
                @Override
                public void onEntryRemoved(
                    String url,
                    String path,
                    boolean success)
                {
                    removed.add(url + " " + new File(path).getName() + " " + success);
                }
            });

    /**
     * createNewFile must return true, so the file is new; mkdirs makes the shared folder first.
     */
    private File file(
        String name) throws Exception
    {
        File file = new File(map.getDirectory(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedEntryGoesWithItsFile() throws Exception
    {
        File a = file("a.mp3");
        map.setFileName("a", "a.mp3");
        map.setFileName("b", "b");
        assertTrue(new File(map.getPath("b")).mkdir() && new File(map.getPath("b"), "inside").createNewFile());
        // The third url makes the size 3, past 2, so "a" goes; a.mp3 existed and was deleted,
        // hence true.
        map.setFileName("c", "c.mp3");
        assertEquals("[a a.mp3 true]", removed.toString());
        assertFalse(a.exists());

        // Reading "c" makes "b" the eldest, whose file is a directory that stays.
        map.getItem("c");
        // b's path is a directory that still holds a file, so delete fails and the listener hears
        // false, yet the entry is gone.
        map.setFileName("d", "d.mp3");
        assertEquals("[a a.mp3 true, b b false]", removed.toString());
        assertEquals("[c, d]", map.keySet().toString());
    }

    @Test
    public void mergeTakesOnlyTheItemsThatTheMapLacks()
    {
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setItemStatus("a", CacheItemState.DOWNLOADED);
        other.setItemStatus("a", CacheItemState.ERROR);
        other.setCached("b", true);
        map.merge(other);
        // Both maps had "a", and this map's DOWNLOADED wins over the other's ERROR, while "b",
        // which only the other had, comes across.
        assertEquals(CacheItemState.DOWNLOADED, map.getItem("a").status);
        assertTrue(map.isCached("b"));
    }

    @Test
    public void aNewFileNameTakesNoExistingFile() throws Exception
    {
        // The query is not part of the encoded path, so it leaves no mark on the name.
        assertEquals("song.mp3", map.createFileName("http://example/music/song.mp3?x=1"));
        file("song.mp3");
        file("song-1.mp3");
        // song.mp3 and song-1.mp3 are both taken, so the loop goes on to 2.
        assertEquals("song-2.mp3", map.createFileName("http://example/music/song.mp3"));
    }

    @Test
    public void whatIsWrittenIsReadBackInOrder() throws Exception
    {
        // Size 10, so none of the three urls is evicted.
        AudioCacheMap big = new AudioCacheMap(10, null);
        big.setItem("http://example/a.mp3", 40, CacheItemState.DOWNLOADING);
        big.setFileName("http://example/b.mp3", "b.mp3");
        big.setCached("http://example/b.mp3", true);
        big.setItemStatus("http://example/b.mp3", CacheItemState.DOWNLOADED);
        big.setItemStatus("http://example/c.mp3", CacheItemState.ERROR);
        // Touching a moves it to the youngest end, so the order written is b, c, a.
        big.getItem("http://example/a.mp3");
        File file = File.createTempFile("cache", null);
        big.write(file);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(file);
        // read puts the lines in file order, which rebuilds that same order.
        assertEquals("[http://example/b.mp3, http://example/c.mp3, http://example/a.mp3]", read.keySet().toString());
        assertEquals(40, read.getItem("http://example/a.mp3").progress);
        // DOWNLOADING comes back from the file, so the url still counts as downloading.
        assertTrue(read.isDownloading("http://example/a.mp3"));
        assertTrue(read.isCached("http://example/b.mp3"));
        assertEquals("b.mp3", read.getFileName("http://example/b.mp3"));
        assertEquals(CacheItemState.ERROR, read.getItem("http://example/c.mp3").status);
    }
}
