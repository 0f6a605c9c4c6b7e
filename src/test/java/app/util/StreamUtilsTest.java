/*
 * Tests StreamUtils on temporary files and in memory: replacing a byte range in a store file in
 * plain and buffered stream modes, rebuilding a store from a package entry and its file entries,
 * and small helpers for names, random numbers, parsing, vectors, class lookup, time text, number
 * grouping, memory measurement and little-endian integers. File results are checked by reading the
 * bytes straight from disk.
 */
package app.util;

import app.io.StoreEntry;
import app.io.WindowedInputStream;
import app.io.store.SeekableSource;
import app.io.store.StoreFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StreamUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreBuffering() {
        // useBuffering is static, so it is reset after each test to keep the buffered run from
        // affecting others.
        WindowedInputStream.useBuffering = false;
    }

    /** Replace start..end of a random file of size bytes with newSize bytes, plain and buffered */
    private void replaceAndCheck(int size, int start, int end, int newSize) throws IOException {
        Random random = new Random(size + newSize);
        byte[] data = new byte[size];
        byte[] buffer = new byte[newSize];
        random.nextBytes(data);
        random.nextBytes(buffer);
        // The expected length drops the removed range and adds the new bytes, e.g. 200000 - 10 +
        // 70000 = 269990.
        byte[] expected = new byte[size - (end - start) + newSize];
        System.arraycopy(data, 0, expected, 0, start);
        System.arraycopy(buffer, 0, expected, start, newSize);
        System.arraycopy(data, end, expected, start + newSize, size - end);

        for (boolean buffering : new boolean[] {false, true}) {
            WindowedInputStream.useBuffering = buffering;
            File file = tmp.newFile();
            Files.write(file.toPath(), data);
            SeekableSource store = StoreFactory.create(file.getPath(), true);
            // The return value is the size change, e.g. 30 - 10 = 20 when growing or 3 - 10 = -7
            // when shrinking.
            assertEquals(newSize - (end - start), StreamUtils.replaceBytes(store, buffer, start, end));
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * In both cases the untouched tail after byte 20 is 199980 bytes, more than 65536.
     */
    @Test
    public void replaceBytesGrowsStoreWithTailOver64K() throws IOException {
        // the file is first extended past its end
        replaceAndCheck(200000, 10, 20, 70000);
        // the blocks alone extend the file
        replaceAndCheck(200000, 10, 20, 30);
    }

    @Test
    public void replaceBytesShrinksStore() throws IOException {
        replaceAndCheck(200000, 10, 20, 3);
    }

    @Test(expected = IOException.class)
    public void replaceBytesOnReadOnlyStoreFails() throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), new byte[100]);
        // The store is opened read only, and the test expects the replace to fail with
        // IOException.
        StreamUtils.replaceBytes(StoreFactory.create(file.getPath(), false), new byte[3], 10, 20);
    }

    /** Store file holding specified text */
    private SeekableSource store(String text) throws IOException {
        File file = tmp.newFile();
        // US-ASCII gives one byte per character, so string indexes are the store offsets used
        // below.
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
        // The 19-byte store has xxxx at 5..9 and yyyy at 15..19; the file entries BBBB and DD
        // replace those ranges, giving the 17-byte package text in the same store object.
        SeekableSource store = store("AAAA-xxxx-CCCC-yyyy");
        StoreEntry pim = entry("AAAA-BBBB-CCCC-DD", 0, 17);
        pim.addEntry(entry("BBBB", 5, 9));
        pim.addEntry(entry("DD", 15, 19));

        assertSame(store, StreamUtils.rebuildStore(store, pim));
        assertEquals("AAAA-BBBB-CCCC-DD", content(store));

        // the first entry grows by 2, so the second one moves up by 2
        store = store("AAAA-xx-CCCC-yyyy");
        pim = entry("AAAA-BBBB-CCCC-DD", 0, 17);
        // Offsets are positions in the old store: xx sits at 5..7 and yyyy at 13..17, so with +2
        // and -2 the length stays 17.
        pim.addEntry(entry("BBBB", 5, 7));
        pim.addEntry(entry("DD", 13, 17));
        StreamUtils.rebuildStore(store, pim);
        assertEquals("AAAA-BBBB-CCCC-DD", content(store));
    }

    @Test
    public void rebuildStoreCopiesLargerPackageIntoNewStore() throws IOException {
        SeekableSource store = store("AAAA-xx");
        String path = store.getPath();
        String name = store.getName();

        // The 17-byte package is larger than the 7-byte store and has no file entries; the result
        // must keep the store's name and path and hold the whole package.
        SeekableSource rebuilt = StreamUtils.rebuildStore(store, entry("AAAA-BBBB-CCCC-DD", 0, 17));
        assertEquals(name, rebuilt.getName());
        assertEquals(path, rebuilt.getPath());
        assertEquals("AAAA-BBBB-CCCC-DD", content(rebuilt));
    }

    @Test
    public void dirNames() {
        assertEquals("m_options", StreamUtils.getDirName(0));
        assertEquals("m_filetypes", StreamUtils.getDirName(StreamUtils.subdirNames.length - 1));
    }

    @Test
    public void randomNumbersStayInRangeNotStartingAtZeroOrOne() {
        boolean[] seen = new boolean[11];
        for (int i = 0; i < 1000; i++) {
            // Both bounds are inclusive; 1000 draws over six values are expected to hit 5 and 10.
            int value = StreamUtils.randomInRange(5, 10);
            assertTrue(value >= 5 && value <= 10);
            seen[value] = true;
        }
        assertTrue(seen[5] && seen[10]);

        // Four values from 3 to 6 come back in some order, each exactly once.
        int[] permutation = StreamUtils.randomPermutation(3, 6, 4);
        Arrays.sort(permutation);
        assertArrayEquals(new int[] {3, 4, 5, 6}, permutation);
    }

    @Test
    public void fileNames() {
        assertTrue(StreamUtils.isValidFileName("notes 1.txt"));
        assertFalse(StreamUtils.isValidFileName("a:b"));
        assertFalse(StreamUtils.isValidFileName("dir/b"));
        // A leading dot is added only when missing, and null yields an empty string.
        assertEquals(".txt", StreamUtils.ensureDotPrefix("txt"));
        assertEquals(".txt", StreamUtils.ensureDotPrefix(".txt"));
        assertEquals("", StreamUtils.ensureDotPrefix(null));
    }

    @Test
    public void parseWithDefault() {
        assertEquals(42, StreamUtils.parseIntOrDefault("42", 7));
        assertEquals(7, StreamUtils.parseIntOrDefault("4x", 7));
        // All eight hex digits set give -1, the int with every bit set, instead of the default.
        assertEquals(-1, StreamUtils.parseHexOrDefault("ffffffff", 7));
        assertEquals(7, StreamUtils.parseHexOrDefault(null, 7));
        assertEquals(2.5f, StreamUtils.parseFloatOrDefault("2.5", 7f), 0f);
        assertEquals(7f, StreamUtils.parseFloatOrDefault("x", 7f), 0f);
    }

    @Test
    public void toVectorAppendsToGivenVector() {
        Vector v = new Vector(Arrays.asList("a"));
        Vector items = new Vector(Arrays.asList("b", "c"));
        assertSame(v, StreamUtils.toVector(items.elements(), v));
        assertEquals(Arrays.asList("a", "b", "c"), v);
        // With null, a new vector holding the items is returned.
        assertEquals(items, StreamUtils.toVector(items.elements(), null));
    }

    @Test
    public void classExists() {
        assertTrue(StreamUtils.classExists("java.util.Vector"));
        // A class that cannot be found gives false instead of an exception.
        assertFalse(StreamUtils.classExists("app.NoSuchClass"));
    }

    @Test
    public void dateAndTimeText() {
        // Calendar months count from zero, so month 1 appears as 02 in the expected text.
        long stamp = new GregorianCalendar(2009, 1, 3, 4, 5, 6).getTimeInMillis();
        assertEquals("090203_040506", StreamUtils.formatFileStamp(stamp));
        assertEquals("03.02.2009 04:05:06", StreamUtils.formatDateTime(stamp, false));
        // Durations are in microseconds: 3725000000 is 3725 s, or 1 h 2 min 5 s; 65000000 is 65 s,
        // shown without hours; a negative value gives empty text.
        assertEquals("1:02:05", StreamUtils.formatDuration(3725000000L));
        assertEquals("1:05", StreamUtils.formatDuration(65000000L));
        assertEquals("", StreamUtils.formatDuration(-1));
        assertTrue(StreamUtils.formatCurrentTime().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void numbersGroupedByThousands() {
        assertEquals("1,234,567", StreamUtils.formatWithCommas(1234567));
        assertEquals("-1,005,020", StreamUtils.formatWithCommas(-1005020));
        assertEquals("999", StreamUtils.formatWithCommas(999));
    }

    @Test
    public void measureMemoryCountsWhole64KBlocks() {
        // The measured size must be a positive multiple of 65536 that does not exceed the JVM's
        // maximum heap.
        int size = StreamUtils.measureMemory(0, 0);
        assertTrue(size > 0 && size % (1 << 16) == 0);
        assertTrue(size <= Runtime.getRuntime().maxMemory());
    }

    @Test
    public void littleEndianIntegersRoundTrip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.writeIntLE(out, 0x12345678);
        StreamUtils.writeShortLE(out, 0xabcd);
        // Least significant byte first: 0x12345678 becomes 78 56 34 12 and the short 0xabcd
        // becomes cd ab.
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12, (byte) 0xcd, (byte) 0xab}, out.toByteArray());

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(0x12345678, StreamUtils.readIntLE(in));
        // The short comes back unsigned as 0xabcd, not sign-extended to a negative int.
        assertEquals(0xabcd, StreamUtils.readShortLE(in));
    }
}
