package app.io;

import java.io.InputStream;

/**
 * InputStream with seek() operation.
 */
public abstract class SeekableInputStream extends InputStream {

    /**
     * Seek to specified position in the input stream.
     * Subsequent read() operations continue from that position
     * @param position position in the input stream
     */
    public abstract void seek(int position);

    /**
     * Get current stream position for subsequent read() operations
     * @return position in the input stream
     */
    public abstract int getPosition();

    /**
     * Get total size of the input stream
     * @return size in bytes
     */
    public abstract int getLength();

    /**
     * Reopen this input stream
     */
    public abstract void reopen();

    /**
     * Does this input stream implement mark() and reset()
     * @return <b>true</b> if mark and reset implemeted
     */
    public final boolean markSupported() {
        // Always true and final, so every subclass must implement mark() and reset(), and callers
        // may rely on them without checking.
        return true;
    }
}
