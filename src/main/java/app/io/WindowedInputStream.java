package app.io;

import app.io.store.SeekableSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for source on mobile device store
 */
public final class WindowedInputStream extends SeekableInputStream {

    /** store data source */
    private SeekableSource source;
    /** current stream */
    private InputStream stream;

    /** current position in the stream */
    private int position;
    /** position for the stream to be reset to on next reset() */
    private int markPosition;

    /** <b>true</b> if reset() is supported by underlying implementation */
    private boolean canReset;

    /** <b>true</b> if internal buffering shall be used */
    public static boolean useBuffering = false;

    /**
     * Create input stream for specified data source
     * @param source store data source
     */
    public WindowedInputStream(SeekableSource source) {
        // useBuffering is read only here, so changing it affects only streams created afterwards.
        this.source = source;

        if (useBuffering) {
            this.stream = new BufferingInputStream(source.openInputStream(), true);
        } else {
            this.stream = source.openInputStream();
        }

        // Mark initial stream position for future reset()
        if (canReset = stream.markSupported()) {
            // position still holds its default 0 here, so the read limit is the whole source size
            // plus a 256-byte margin. For example, size 1000 gives a limit of 1256, which lets
            // reset() return to the start after reading everything.
            stream.mark(this.available() + 256);
        }
        position = 0;
        markPosition = 0;
    }

    /**
     * Initial data source for this input stream
     * @return store data source
     */
    public final SeekableSource getSource() {
        return source;
    }

    /**
     * Overriden platform dependent InputStream method
     * @see java.io.InputStream#available()
     */
    public final int available() {
        // Remaining bytes come from the source size and the logical position, not from the
        // underlying stream. For example, size 500 at position 120 gives 380.
        return (int) (source.getSize() - position);
    }

    /**
     * Close stream, releasing all underlying resources
     * All subsequent stream operations throw an exception NullPointerException
     * @throws IOException if an I/O has occurred.
     */
    public final void close() throws IOException {
        stream.close();

        stream = null;
        source = null;
    }

    /**
     * Overriden platform dependent InputStream method
     * @param readmax see InputStream
     * @see java.io.InputStream#mark(int)
     */
    public final void mark(int readmax) {
        // Only the logical position is recorded and readmax is ignored. reset() reaches the mark
        // through seek(), which can rewind or reopen without any read limit.
        markPosition = position;
    }

    /**
     * Overriden platform dependent InputStream method
     * @see java.io.InputStream#read()
     */
    public final int read() throws IOException {
        // Check if bytes left for read
        if (this.available() <= 0) {
            return -1;
        }

        position++;
        return stream.read();
    }

    /**
     * Overriden platform dependent InputStream method.
     * Reads a specified number of bytes into an array from the input stream.
     * @param buffer buffer to read bytes into.
     * @return               a total number of bytes read into the buffer or -1 if end of stream reached.
     * @exception IOException if an I/O has occurred.
     */
    public final int read( byte[] buffer ) throws IOException {
        return read( buffer, 0, buffer.length );
    }

    /**
     * Overriden platform dependent InputStream method.
     * Reads a maximum of len bytes from the input stream into to the buffer array at the
     * specified offset.
     * @param b buffer to read bytes into
     * @param off offset to place read bytes in the buffer
     * @param len number of bytes to read and store in the buffer
     * @return number of bytes actually read into the buffer or -1 if end of stream reached.
     * @exception IOException if an I/O has occurred.
     */
    public final int read( byte[] b, int off, int len ) throws IOException {

        // Check if any data available to read
        int avail;
        if ((avail = this.available()) <= 0) {
            return -1;
        }
        
        // Restrict len to no more than number of bytes left
        if (len > avail) {
            len = avail;
        }

        // The underlying stream may return fewer bytes at a time, so read until len bytes are in
        int count = 0, n = 0;
        while (count < len && (n = stream.read( b, off + count, len - count )) > 0) {
            count += n;
        }

        // Adjust stream current position
        position += count;

        return count > 0 ? count : n;
    }

    /**
     * Overriden platform dependent InputStream method.
     * Resets stream to the current marked position. The current position is set to the mark position.
     * @see java.io.InputStream#reset()
     */
    public final void reset() {
        // This goes through seek(), so reset works even when the underlying stream has no mark
        // support.
        seek( markPosition );
    }

    /**
     * Platform dependent InputStream method.
     * Skips over and discards a specified number of bytes in the input stream.
     * @param nbytes number of bytes to skip.
     * @return               number of bytes really skipped
     */
    public final long skip(long nbytes) throws IOException {
        if (nbytes > available()) {
            nbytes = available();
        }
        nbytes = stream.skip(nbytes);
        position += nbytes;
        return nbytes;
    }

    /**
     * Seek to specified position in the input stream.
     * Subsequent read() operations continue from that position
     * @param offset position in the input stream
     */
    public final void seek(int offset) {
        try {
            // Seeking to the current position does no underlying I/O.
            if (offset == position) {
                return;
            }

            // Offsets are clamped to 0..getLength(), so seek never fails on an out-of-range value.
            if (offset < 0) {
                offset = 0;
            } else if (offset > getLength()) {
                offset = getLength();
            }

            if (offset < position) {
                // Need to reset stream to the beginning and skip to required offset
                if (canReset) {
                    // The underlying mark was set at offset 0, so reset() returns to the start of
                    // the data, not to markPosition. The skip below is therefore absolute.
                    stream.reset();
                } else {
                    // Without mark support, a freshly opened source stream is the only way back to
                    // the start.
                    stream.close();
                    stream = source.openInputStream();
                }
                position = 0;
            }

            // Stream can be simply skipped for required offset; the underlying stream may skip
            // fewer bytes than asked, so skip until the offset is reached or nothing more skips
            while (position < offset && skip(offset - position) > 0) {
            }

        } catch (Throwable e) {
            // seek() declares no checked exceptions, so an IOException from the underlying stream
            // is rethrown unchecked.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Get current stream position for subsequent read() operations
     * @return position in the input stream
     */
    public final int getPosition() {
        return position;
    }

    /**
     * Get total size of the input stream
     * @return size in bytes
     */
    public final int getLength() {
        return (int) source.getSize();
    }

    /**
     * Reopen this input stream.
     * Re-create stream for all data from the source, skipped preread data, if any, is dropped
     * Current stream position remains
     */
    public final void reopen() {
        try {
            // Save current stream position
            int savePos = position;

            // Reset old stream
            position = 0;

            // Close current stream
            stream.close();

            // Create new stream for the entire data source
            stream = source.openInputStream();

            // Mark initial stream position for future reset()
            if (canReset = stream.markSupported()) {
                stream.mark(this.available() + 256);
            }

            // Restore current stream position
            seek(savePos);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Rethrow any throwable, including checked exceptions, without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable propagates unchanged.
        // The RuntimeException return type lets callers write "throw", which satisfies
        // definite-return rules.
        throw (T) thrown;
    }
}
