package app.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream that skips fully and keeps its mark however much is read
 */
public final class BufferingInputStream extends BufferedInputStream {

    /** <b>true</b> if mark() and reset() are supported */
    private final boolean canMark;

    /**
     * Create buffered stream over specified stream
     * @param in underlying stream
     * @param canMark <b>true</b> if mark() and reset() shall be supported
     */
    public BufferingInputStream(InputStream in, boolean canMark) {
        super(in);
        this.canMark = canMark;
    }

    /**
     * Overriden platform dependent InputStream method
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {
        return canMark;
    }

    /**
     * Overriden platform dependent InputStream method.
     * readlimit is ignored, the mark stays valid until the next mark()
     * @see java.io.InputStream#mark(int)
     */
    public void mark(int readlimit) {
        // readlimit is replaced by Integer.MAX_VALUE, so the buffer may grow to hold every byte
        // read since the mark.
        super.mark(Integer.MAX_VALUE);
    }

    /**
     * Overriden platform dependent InputStream method.
     * Skips n bytes unless the end of data comes first
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
        long total = 0;
        while (total < n) {
            // The parent skip can return 0 before the end of data, so keep looping until n bytes
            // are skipped.
            long count = super.skip(n - total);
            if (count <= 0) {
                // Nothing buffered to skip, so read a byte to tell the end of data
                if (read() < 0) {
                    break;
                }
                // The byte just read counts as one skipped byte.
                count = 1;
            }
            total += count;
        }
        // This is less than n only when the end of data came first.
        return total;
    }
}
