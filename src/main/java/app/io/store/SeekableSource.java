package app.io.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;

/**
 * Data source on the store, backed by a file
 */
public final class SeekableSource {

    /** file holding the data */
    private File file;

    /** <b>true</b> if the data may be written */
    private final boolean writable;

    /**
     * Create data source for the file at specified path
     * @param path full path of the file
     * @param writable <b>true</b> to read and write, <b>false</b> to read only
     */
    SeekableSource(String path, boolean writable) {
        this.file = new File(path);
        this.writable = writable;
    }

    /**
     * Open stream for all data from the start
     * @return input stream
     */
    public InputStream openInputStream() {
        try {
            // FileInputStream reports a missing file as FileNotFoundException, which is wrapped
            // because this method declares no checked exception.
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Open stream writing from the start
     * @return output stream
     * @throws IOException if the source is read only or an I/O has occurred.
     */
    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0);
    }

    /**
     * Open stream writing from specified offset. Bytes after the written ones remain,
     * writing past the end extends the data
     * @param offset position to write at
     * @return output stream
     * @throws IOException if the source is read only or an I/O has occurred.
     */
    public OutputStream openOutputStream(int offset) throws IOException {
        // The caller owns the returned stream and must close it to release the file.
        RandomAccessFile data = openForWrite();
        data.seek(offset);
        // Closing the channel's stream closes the file too
        return Channels.newOutputStream(data.getChannel());
    }

    /**
     * Cut or extend the data to specified size
     * @param size new size in bytes
     * @throws IOException if the source is read only or an I/O has occurred.
     */
    public void truncate(int size) throws IOException {
        RandomAccessFile data = openForWrite();
        try {
            // setLength either cuts off the tail or extends the file, and the file is closed
            // whether or not it succeeds.
            data.setLength(size);
        } finally {
            data.close();
        }
    }

    /**
     * Create the source, empty
     * @throws IOException if the source is read only or an I/O has occurred.
     */
    public void create() throws IOException {
        // Mode "rw" creates a missing file, and an existing file is emptied.
        truncate(0);
    }

    /**
     * Get current data size
     * @return size in bytes
     */
    public long getSize() {
        // File.length gives 0 for a missing file, and for a closed source this throws
        // NullPointerException.
        return file.length();
    }

    /**
     * Get full path of the source, as StoreFactory takes it
     * @return path
     */
    public String getPath() {
        return file.getPath();
    }

    /**
     * Get file name of the source
     * @return name
     */
    public String getName() {
        return file.getName();
    }

    /**
     * Rename the source within its folder
     * @param name new file name
     * @throws IOException if the file cannot be renamed.
     */
    public void setName(String name) throws IOException {
        // The new file is placed in the same parent folder. A path with no parent resolves the
        // name against the current directory.
        File renamed = new File(file.getParentFile(), name);
        if (!file.renameTo(renamed)) {
            throw new IOException("Cannot rename " + file + " to " + name);
        }
        // The path is updated only after a successful rename, so on failure the source still names
        // the old file.
        file = renamed;
    }

    /**
     * Close the source
     * All subsequent operations throw an exception NullPointerException
     */
    public void close() {
        file = null;
    }

    /**
     * Open the file for writing, refused for a read only source
     */
    private RandomAccessFile openForWrite() throws IOException {
        // The check comes first because opening in mode "rw" would otherwise create a missing file
        // even for a read only source.
        if (!writable) {
            throw new IOException("Read only store: " + file);
        }
        return new RandomAccessFile(file, "rw");
    }
}
