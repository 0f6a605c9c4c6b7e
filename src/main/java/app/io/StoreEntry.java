package app.io;

import java.io.IOException;
import java.util.Vector;

/**
 * Entry of an app package: a data stream and the range its data takes in the store.
 * A package entry holds the entries of its files
 */
public final class StoreEntry {

    /** data stream */
    private final SeekableInputStream stream;
    /** range start in the store */
    private final int startOffset;
    /** range end in the store */
    private final int endOffset;

    /** file entries, in start offset order */
    private final Vector entries = new Vector();

    /**
     * Create entry for specified data stream
     * @param stream data stream
     * @param startOffset range start in the store
     * @param endOffset range end in the store
     */
    public StoreEntry(SeekableInputStream stream, int startOffset, int endOffset) {
        this.stream = stream;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    /**
     * Add file entry to this package entry
     * @param entry file entry
     */
    public void addEntry(StoreEntry entry) {
        // Keep the entries in start offset order
        int i = entries.size();
        // Scan back from the end so in-order adds shift nothing. An entry with an equal start
        // offset goes after the existing ones.
        while (i > 0 && ((StoreEntry) entries.elementAt(i - 1)).startOffset > entry.startOffset) {
            i--;
        }
        entries.insertElementAt(entry, i);
    }

    /**
     * Append file entries to a vector, in start offset order
     * @param v vector to fill
     */
    public void collectEntries(Vector v) {
        // Appends without clearing v, so entries add to whatever v already holds.
        for (int i = 0; i < entries.size(); i++) {
            v.addElement(entries.elementAt(i));
        }
    }

    /**
     * Data stream of this entry
     * @return data stream
     */
    public SeekableInputStream getStream() {
        return stream;
    }

    /**
     * Get data size
     * @return size in bytes
     */
    public int getSize() {
        // This is the stream length, which need not match endOffset - startOffset; "BBBB" over
        // 5..7 has size 4 but a range of 2.
        return stream.getLength();
    }

    /**
     * Read whole data from the start
     * @return data bytes
     * @throws IOException if an I/O has occurred.
     */
    public byte[] getData() throws IOException {
        byte[] data = new byte[getSize()];
        // The shared stream may sit anywhere after earlier reads; getData leaves it past the data.
        stream.seek(0);
        stream.read(data);
        return data;
    }

    /**
     * Range start in the store
     * @return offset
     */
    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Range end in the store
     * @return offset
     */
    public int getEndOffset() {
        return endOffset;
    }

    /**
     * Seek the data stream to specified position
     * @param position position in the data
     */
    public void seek(int position) {
        // The stream is shared with getData and read, so this moves their position too.
        stream.seek(position);
    }

    /**
     * Number of data bytes left to read
     * @return bytes left
     * @throws IOException if an I/O has occurred.
     */
    public int available() throws IOException {
        return stream.available();
    }

    /**
     * Read data into a buffer
     * @param buffer buffer to read bytes into
     * @return number of bytes read, or -1 at the end of data
     * @throws IOException if an I/O has occurred.
     */
    public int read(byte[] buffer) throws IOException {
        return stream.read(buffer);
    }
}
