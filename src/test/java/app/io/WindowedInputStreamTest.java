/*
 * Checks WindowedInputStream against a 100000-byte temporary file, once with the static
 * useBuffering flag off and once on, covering single and bulk reads, skip, mark and reset across
 * seeks, clamping of out-of-range seeks, reopen and close.
 */
package app.io;

import app.io.store.StoreFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class WindowedInputStreamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreBuffering() {
        // The flag is static and shared, so it is cleared after each test to keep buffered mode
        // from leaking into other tests.
        WindowedInputStream.useBuffering = false;
    }

    @Test
    public void readsSkipsSeeksAndResetsPlainAndBuffered() throws IOException {
        // byte i holds i % 251
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251);
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), data);

        for (boolean buffering : new boolean[] {false, true}) {
            WindowedInputStream.useBuffering = buffering;
            WindowedInputStream in = new WindowedInputStream(StoreFactory.create(file.getPath(), false));
            assertEquals(100000, in.getLength());

            assertEquals(0, in.read());
            byte[] buf = new byte[10];
            assertEquals(10, in.read(buf));
            assertEquals(10, buf[9]);
            assertEquals(100, in.skip(100));
            // One byte read, ten read and 100 skipped leave position 111, and 111 % 251 is 111.
            assertEquals(111, in.read());

            in.mark(0);
            in.seek(90112);
            assertEquals(90112 % 251, in.read());
            in.seek(5);
            assertEquals(5, in.read());
            in.reset();
            assertEquals(112, in.getPosition());
            assertEquals(112, in.read());

            // Seeks are clamped: -3 lands on 0 and 200000 on the length 100000, where read returns
            // -1.
            in.seek(-3);
            assertEquals(0, in.getPosition());
            in.seek(200000);
            assertEquals(100000, in.getPosition());
            assertEquals(-1, in.read());
            in.seek(99995);
            // Only bytes 99995 to 99999 remain, so the 10-byte read returns 5; the last is 99999 %
            // 251 = 101.
            assertEquals(5, in.read(buf));
            assertEquals(99999 % 251, buf[4]);

            in.seek(50000);
            in.reopen();
            assertEquals(50000, in.getPosition());
            assertEquals(50000, in.available());
            assertEquals(50000 % 251, in.read());
            in.close();
        }
    }
}
