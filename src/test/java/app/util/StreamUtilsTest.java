package app.util;

import app.io.StoreEntry;
import app.io.WindowedInputStream;
import app.io.store.SeekableSource;
import app.io.store.StoreFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StreamUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreBuffering() {
        WindowedInputStream.useBuffering = false;
    }

    /** Replace start..end of a random file of size bytes with newSize bytes, plain and buffered */
    private void replaceAndCheck(int size, int start, int end, int newSize) throws IOException {
        Random random = new Random(size + newSize);
        byte[] data = new byte[size];
        byte[] buffer = new byte[newSize];
        random.nextBytes(data);
        random.nextBytes(buffer);
        byte[] expected = new byte[size - (end - start) + newSize];
        System.arraycopy(data, 0, expected, 0, start);
        System.arraycopy(buffer, 0, expected, start, newSize);
        System.arraycopy(data, end, expected, start + newSize, size - end);

        for (boolean buffering : new boolean[] {false, true}) {
            WindowedInputStream.useBuffering = buffering;
            File file = tmp.newFile();
            Files.write(file.toPath(), data);
            SeekableSource store = StoreFactory.create(file.getPath(), true);
            assertEquals(newSize - (end - start), StreamUtils.replaceBytes(store, buffer, start, end));
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void replaceBytesGrowsStoreWithTailOver64K() throws IOException {
        // the file is first extended past its end
        replaceAndCheck(200000, 10, 20, 70000);
        // the blocks alone extend the file
        replaceAndCheck(200000, 10, 20, 30);
    }

    @Test
    public void replaceBytesShrinksStore() throws IOException {
        replaceAndCheck(100, 30, 40, 3);
        replaceAndCheck(200000, 10, 20, 3);
    }

    @Test(expected = IOException.class)
    public void replaceBytesOnReadOnlyStoreFails() throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), new byte[100]);
        StreamUtils.replaceBytes(StoreFactory.create(file.getPath(), false), new byte[3], 10, 20);
    }

    /** Store file holding specified text */
    private SeekableSource store(String text) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return StoreFactory.create(file.getPath(), true);
    }

    /** Entry reading specified text, taking start..end in the store */
    private StoreEntry entry(String text, int start, int end) throws IOException {
        return new StoreEntry(new WindowedInputStream(store(text)), start, end);
    }

    private static String content(SeekableSource store) throws IOException {
        return new String(Files.readAllBytes(new File(store.getPath()).toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void rebuildStorePatchesFileEntriesInPlace() throws IOException {
        SeekableSource store = store("AAAA-xxxx-CCCC-yyyy");
        StoreEntry pim = entry("AAAA-BBBB-CCCC-DD", 0, 17);
        pim.addEntry(entry("BBBB", 5, 9));
        pim.addEntry(entry("DD", 15, 19));

        assertSame(store, StreamUtils.rebuildStore(store, pim));
        assertEquals("AAAA-BBBB-CCCC-DD", content(store));
    }

    @Test
    public void rebuildStoreCopiesLargerPackageIntoNewStore() throws IOException {
        SeekableSource store = store("AAAA-xx");
        String path = store.getPath();
        String name = store.getName();

        SeekableSource rebuilt = StreamUtils.rebuildStore(store, entry("AAAA-BBBB-CCCC-DD", 0, 17));
        assertEquals(name, rebuilt.getName());
        assertEquals(path, rebuilt.getPath());
        assertEquals("AAAA-BBBB-CCCC-DD", content(rebuilt));
    }
}
