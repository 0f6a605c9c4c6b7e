package app.util;

import app.io.SeekableInputStream;
import app.io.StoreEntry;
import app.io.WindowedInputStream;
import app.io.store.SeekableSource;
import app.io.store.StoreFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class StreamUtils
{

    /** random numbers generator */
    private static Random random = new Random();


    /** sub-directories names */
    public static final String[] subdirNames =
    {
        "options",
        "favorites",
        "bookmarks",
        "panels",
        "imgcache",
        "mdlicons",
        "mdldata",
        "filetypes"
    };

    /**
     * Get full directory name from short one
     * Simply add "m_" prefix
     * @param   dirType      short directory name
     * @return        full directory name
     */
    public static String getDirName(int dirType)
    {
        // dirType indexes subdirNames, so it must be within 0..7 or an
        // ArrayIndexOutOfBoundsException is thrown. For example, 2 gives "m_bookmarks".
        return "m_" + subdirNames[dirType];
    }

    /**
     * Compute random integer, uniformly distributed in range minValue..maxValue
     * @param   minValue     range start, inclusive
     * @param   maxValue     range end, inclusive
     * @return        random integer within the range
     */
    public static int randomInRange(int minValue, int maxValue)
    {
        // Use uniformly distributed unsigned random number
        return minValue + ( ( random.nextInt() & 0x7fffffff ) % ( maxValue - minValue + 1 ) );
    }

    /**
     * Compute random permutation of values from minValue to maxValue inclusive
     * @param minValue       start value, inclusive
     * @param maxValue       end value, inclusive
     * @param total          not used
     * @return array of integers with all values in minValue..maxValue inclusive, relocated to random positions
     */
    public static int[] randomPermutation(int minValue, int maxValue, int total)
    {
        // Use boolean array to mark next positions taken
        final boolean[] isTaken = new boolean[maxValue - minValue + 1];
        // One slot per value minValue..maxValue; for example, 3..6 gives 4 entries.
        final int size = isTaken.length;
        final int[] permutation = new int[size];

        // Mark all positions as not taken
        for (int i = 0; i < isTaken.length; i++)
        {
            isTaken[i] = false;
        }

        // On pass i, size - i slots are still free, so each probe loop below always finds one and
        // terminates.
        for (int i = 0; i < size; i++)
        {

            // Masking the sign bit keeps the index non-negative, since a negative nextInt() would
            // keep its sign through %.
            int nextPos = ((random.nextInt() & 0x7fffffff) % isTaken.length);


            // Find next free position for the value
            if ((nextPos & 1) == 0)
            {
                // Shift to higher position if take, switch to lower if try from top
                while (isTaken[nextPos])
                {
                    // An even start probes upward and wraps to 0; an odd start probes downward and
                    // wraps to the top.
                    nextPos = (nextPos + 1) < isTaken.length ? (nextPos + 1) : 0;
                }
            }
            else
            {
                // Shift to lower position if take, switch to higher if try from zero
                while (isTaken[nextPos])
                {
                    nextPos = (nextPos - 1) >= 0 ? (nextPos - 1) : (isTaken.length - 1);
                }
            }

            // Each free index is taken exactly once, so the result contains every value
            // minValue..maxValue once.
            permutation[i] = minValue + nextPos;
            isTaken[nextPos] = true;
        }

        return permutation;
    }

    /**
     * Check if a string is valid for FAT FS file name
     * @param   fileName file name
     * @return         <b>true</b> if valid
     */
    public static boolean isValidFileName(String fileName)
    {
        // Reserved FAT characters. A name containing any of them is rejected, an empty name
        // passes, and a null name throws NullPointerException.
        char[] invalidChars = "\\/:*?\"<>|".toCharArray();
        for (int i = 0; i < invalidChars.length; i++)
        {
            if (fileName.indexOf(invalidChars[i]) >= 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Make sure the extension has dot prefix
     * @param  ext  extension
     * @return extension with . prefix
     */
    public static String ensureDotPrefix(String ext)
    {
        // null yields an empty string. A non-null ext must be non-empty, since charAt(0) throws on
        // "".
        if (ext == null)
        {
            return "";
        }

        if (ext.charAt(0) != '.')
        {
            return "." + ext;
        }

        return ext;
    }

    /**
     * Get integer value from string with specified default value
     * @param str        string with integer decimal value
     * @param defaultVal default value
     * @return        integer value
     */
    public static int parseIntOrDefault(String str, int defaultVal)
    {
        try
        {
            // null or non-decimal input raises NumberFormatException, which maps to defaultVal.
            return Integer.parseInt(str);
        }
        catch (Exception e)
        {
            return defaultVal;
        }
    }

    /**
     * Get long int value from string with specified default value
     * @param str        string with long int hexadecimal value
     * @param defaultVal default value
     * @return        long value
     */
    public static int parseHexOrDefault(String str, int defaultVal)
    {
        try
        {
            // Parsing as long accepts values up to "ffffffff", and the cast keeps the low 32 bits,
            // so "ffffffff" gives -1. Values that overflow a long fall back to defaultVal.
            return (int) Long.parseLong(str, 16);
        }
        catch (Exception e)
        {
            return defaultVal;
        }
    }

    /**
     * Get float value from string with specified default value
     * @param str        string with float value
     * @param defaultVal default value
     * @return        float value
     */
    public static float parseFloatOrDefault(String str, float defaultVal)
    {
        try
        {
            return Float.parseFloat(str);
        }
        catch (Exception e)
        {
            return defaultVal;
        }
    }

    /**
     * Append enumeration contents to a vector, a new one if the passed vector is null
     * @return Vector with enumeration contents in enumeration order
     */
    public static Vector toVector(Enumeration enu, Vector v)
    {
        // create new empty vector if none passed
        if (v == null)
        {
            v = new Vector();
        }

        // fill the vector with enumeration elements
        while (enu.hasMoreElements())
        {
            // The enumeration is consumed.
            v.addElement(enu.nextElement());
        }

        return v;

    }

    /**
     * Check if specified class exists in a J2ME VM
     * @param className     name of a class to check
     * @return              <b>true</b> if class exists
     */
    public static boolean classExists(String className)
    {
        try
        {
            // Catching Throwable also turns linkage errors raised while loading the class into
            // false.
            Class cls = Class.forName(className);
            if (cls != null)
            {
                return true;
            }
            return false;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * Substitute bytes in data source with specified buffer.
     * The buffer replaces existing byta and resizes if specified buffer size differs
     * from specified replacement range
     * @param src        data source to update
     * @param buffer     bytes to replace existing bytes in the range
     * @param startPos   range start in data source
     * @param endPos     range end in data source
     */
    public static int replaceBytes(SeekableSource src, byte[] buffer, int startPos, int endPos)
    {
        try
        {
            // Compute sizes of old data replaced and replacement
            int oldSize = endPos - startPos;
            // A null buffer throws NullPointerException here, which is rethrown below.
            int newSize = buffer.length;

            if ((oldSize < 0) || (newSize < 0))
            {
                return 0;
            }

            // Reallocate stream for in-place reading file tail from arbitrary position
            SeekableInputStream in = new WindowedInputStream(src);
            OutputStream out;
            final int fileSize = in.getLength();

            // in now points at the tail that follows the replaced range.
            in.seek(endPos);

            // Read/write always 64K buffer
            final int maxBufSize = 1 << 16;

            // When shrinking, the tail moves to lower offsets, so copying front to back never
            // overwrites unread data.
            if (newSize < oldSize)
            {
                // Allocate new buffer
                final byte[] buf = new byte[maxBufSize];


                // Move rest of data file starting from current position back
                // Reallocate stream for in-place writing file tail to arbitrary position
                out = src.openOutputStream(startPos + newSize);

                while (in.available() > 0)
                {
                    // The actual read count is used as the write length, so a partial last buffer
                    // is written correctly.
                    out.write(buf, 0, in.read(buf));
                }

                out.close();
                in.close();

                // Cut the store at the new end of data
                src.truncate(fileSize + newSize - oldSize);


            }
            else if (newSize > oldSize)
            {
                // Do it backwards to avoid overwriting itteself

                // Allocate new buffer
                final byte[] buf = new byte[maxBufSize];


                // Ceiling division of the tail length by 64K. For example, a 70000-byte tail gives
                // 2 blocks and starts at block index 1.
                int numBuffers = (in.available() + maxBufSize - 1) / maxBufSize;
                int blockIdx = numBuffers - 1;

                if (numBuffers > 0)
                {
                    // Move rest of data file starting from the end back

                    // Reallocate stream for in-place writing file tail to arbitrary position
                    int extraBytes = startPos + newSize + (blockIdx << 16) - fileSize + 1;

                    // When positive, the file is first extended past its old end by writing
                    // extraBytes from buf. Only then are blocks written at higher offsets.
                    if (extraBytes > 0)
                    {
                        out = src.openOutputStream(fileSize);

                        for (; extraBytes > 0;)
                        {
                            int len = Math.min(extraBytes, maxBufSize);
                            out.write(buf, 0, len);
                            extraBytes -= len;
                        }
                        out.close();
                    }

                    // Blocks move last to first, so each block's higher destination never
                    // overwrites tail data not yet read.
                    do
                    {
                        in.seek(endPos + (blockIdx << 16));
                        int len = in.read(buf);

                        // The last read block mau be only partially filled, correct if need
                        if (in.getPosition() > fileSize)
                        {
                            len -= in.getPosition() - fileSize;
                        }

                        // The destination equals the source offset shifted by newSize - oldSize,
                        // because the source starts at endPos and the destination at startPos +
                        // newSize.
                        out = src.openOutputStream(startPos + newSize + (blockIdx << 16));

                        out.write(buf, 0, len);
                        out.close();
                    }
                    while (--blockIdx >= 0);
                }

                in.close();
            }
            else
            {
                in.close();
            }

            // Seek file out stream to write file data
            out = src.openOutputStream(startPos);
            out.write(buffer);
            out.close();

            // The returned value is the size change. For example, replacing 10 bytes with 25
            // returns 15, and the reverse returns -15.
            return newSize - oldSize;
        }
        catch (Throwable e)
        {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Rebuild broken store
     * @param store        store to convert
     * @param zipPim       OSP package PIM
     * @throws IOException if an I/O has occurred.
     */
    public static SeekableSource rebuildStore( SeekableSource store, StoreEntry zipPim )
    {
        try
        {
            // Check if data size in store is less than data size in OSP package entry
            // In case OSP data can be inflated from OSP package entry, convert from zipPim
            // Otherwise data cannot be restored, so convert from store
            if (zipPim.getSize() <= store.getSize())
            {
                // Collect PIM entries for all files in app package, in offset order
                Vector v = new Vector();
                zipPim.collectEntries(v);

                // Close still opened app package entry
                zipPim.getStream().close();

                // Store all files in the store, according to their offsets in the source data
                int shift = 0;
                for (int i = 0; i < v.size(); i++)
                {
                    StoreEntry entry = (StoreEntry) v.elementAt(i);

                    // Entries are applied in the order collectEntries produced them, each moved by
                    // the size changes of the entries before it.
                    shift += replaceBytes( store, entry.getData(), entry.getStartOffset() + shift, entry.getEndOffset() + shift );
                }

                return store;
            }
            else
            {
                // Create new OSP store to fill it with entries from damaged one
                SeekableSource newStore = StoreFactory.create( store.getPath(), true );
                // The new store is created at the old store's path.
                newStore.create();

                // Extract all data files from the app data stream, store them in new OSP store
                OutputStream outFile = newStore.openOutputStream();
                // Copying starts from offset 0 so the whole data stream is transferred.
                zipPim.seek( 0 );
                byte[] buf = new byte[ 1 << 16 ];
                while( zipPim.available() > 0 )
                {
                    // The read count is used as the write length, so the final partial buffer is
                    // not padded.
                    outFile.write( buf, 0, zipPim.read( buf ) );
                }
                outFile.close();

                // Close app data stream
                zipPim.getStream().close();

                // Remove all app data from damages store
                String entryName = store.getName();
                // The name is read before close, because the new store takes it over below.
                store.close(); // we can delete store

                // Copy all parameters from old store to new one, except from data
                // Restore store name
                newStore.setName( entryName );

                // The caller receives the new store, and the old one is already closed.
                return newStore;
            }
        }
        catch (Throwable e)
        {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Produces two-digit year, month, day, "_", hour, minute and second, with each field
     * zero-padded to 13 characters in total. A negative stamp keeps the current time.
     */
    public static String formatFileStamp(long stamp)
    {
        Calendar calendar = Calendar.getInstance();
        if (stamp >= 0)
        {
            calendar.setTime(new Date(stamp));
        }

        StringBuffer buf = new StringBuffer(13);
        buf.append(calendar.get(Calendar.YEAR));
        // Keeps only the last two digits of the year.
        while (buf.length() > 2)
        {
            buf.deleteCharAt(0);
        }

        // Add 0 as month prefix is required
        int val;
        if ((val = calendar.get(Calendar.MONTH) + 1) < 10)
        {
            buf.append('0');
        }
        buf.append(val);

        // Add 0 as day_of_month prefix is required
        if ((val = calendar.get(Calendar.DAY_OF_MONTH)) < 10)
        {
            buf.append('0');
        }
        buf.append(val);

        buf.append('_');

        // Add 0 as hour_of_day prefix is required
        if ((val = calendar.get(Calendar.HOUR_OF_DAY)) < 10)
        {
            buf.append('0');
        }
        buf.append(val);

        // Add 0 as minute prefix is required
        if ((val = calendar.get(Calendar.MINUTE)) < 10)
        {
            buf.append('0');
        }
        buf.append(val);

        // Add 0 as second prefix is required
        if ((val = calendar.get(Calendar.SECOND)) < 10)
        {
            buf.append('0');
        }
        buf.append(val);

        return buf.toString();
    }

    /**
     * Produces "dd.MM.yyyy HH:mm:ss", 19 characters for a four-digit year. A negative stamp keeps
     * the current time. trim is not used.
     */
    public static String formatDateTime(long stamp, boolean trim)
    {
        Calendar calendar = Calendar.getInstance();
        if (stamp >= 0)
        {
            calendar.setTime(new Date(stamp));
        }

        StringBuffer buf = new StringBuffer(19);

        int val;
        // Add 0 as day_of_month prefix is required
        if ((val = calendar.get(Calendar.DAY_OF_MONTH)) < 10)
        {
            buf.append('0');
        }
        buf.append(val).append('.');

        // Add 0 as month prefix is required
        if ((val = calendar.get(Calendar.MONTH) + 1) < 10)
        {
            buf.append('0');
        }
        buf.append(val).append('.').append(calendar.get(Calendar.YEAR)).append(' ');

        // Add 0 as hour_of_day prefix is required
        if ((val = calendar.get(Calendar.HOUR_OF_DAY)) < 10)
        {
            buf.append('0');
        }
        buf.append(val).append(':');

        // Add 0 as minute prefix is required
        if ((val = calendar.get(Calendar.MINUTE)) < 10)
        {
            buf.append('0');
        }
        buf.append(val).append(':');

        // Add 0 as second prefix is required
        if ((val = calendar.get(Calendar.SECOND)) < 10)
        {
            buf.append('0');
        }
        buf.append(val);

        return buf.toString();
    }

    /**
     * The input is in microseconds. For example, 3725000000 gives "1:02:05" and 65000000 gives
     * "1:05"; a negative input gives "".
     */
    public static String formatDuration(long timeUsec)
    {
        if (timeUsec < 0)
        {
            return "";
        }

        StringBuffer buf = new StringBuffer();
        int totalSeconds = (int) (timeUsec / 1000000);
        int seconds = totalSeconds % 60;
        int totalMinutes = totalSeconds / 60;
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;

        // Insert hours only for 1+
        if (hours > 0)
        {
            buf.append(hours).append(':');

            // Minutes are padded only when hours precede them.
            if (minutes < 10)
            {
                buf.append('0');
            }
        }
        buf.append(minutes).append(':');

        if (seconds < 10)
        {
            buf.append('0');
        }
        buf.append(seconds);

        return buf.toString();
    }

    /**
     * Produces zero-padded "HH:mm" for the current time.
     */
    public static String formatCurrentTime()
    {
        Calendar calendar = Calendar.getInstance();

        StringBuffer buf = new StringBuffer();

        int val;
        // Add 0 as hour_of_day prefix is required
        if ((val = calendar.get(Calendar.HOUR_OF_DAY)) < 10)
        {
            buf.append('0');
        }
        buf.append(val).append(':');

        // Add 0 as minute prefix is required
        if ((val = calendar.get(Calendar.MINUTE)) < 10)
        {
            buf.append('0');
        }
        buf.append(val);

        return buf.toString();
    }

    /**
     * Groups digits by thousands; for example, 1234567 gives "1,234,567" and 1005 gives "1,005".
     * Negative values get a leading "-".
     */
    public static String formatWithCommas(long value)
    {
        if( value < 0 )
        {
            return "-" + formatWithCommas( -value );
        }

        StringBuffer buf = new StringBuffer();

        // Loop until at least 999 left
        for( ; value > 999; value/= 1000)
        {
            // Every inner group must be three digits wide, so the group 5 from 1005 becomes
            // ",005".
            String valueStr = Long.toString(value % 1000);
            buf.insert(0, valueStr);

            // Prepend comma, zero and extra zero if need
            if (valueStr.length() == 1)
            {
                buf.insert(0, ",00");
            } else if (valueStr.length() == 2) {
                buf.insert(0, ",0");
            } else {
                buf.insert(0, ",");
            }
        }

        // Add left portion into beginning of buffer
        buf.insert(0, Long.toString(value));

        return buf.toString();
    }

    /**
     * Measure available memory. The function allocates blocks of 64K until out of memory exception is raised
     * Allocated buffers are held and sum sise is computed
     * @param maxMem       not used
     * @param pieceSize    not used
     * @return memory size in bytes
     */
    public static int measureMemory(int maxMem, int pieceSize)
    {
        // Allocate 64K beiiffers until memory is exhausted
        Vector buffers = new Vector();
        // The result is a multiple of 64K. All buffers are held until OutOfMemoryError and become
        // unreachable on return.
        int allocatedSize = 0;
        try
        {
            for (;;)
            {
                buffers.addElement(new byte[1 << 16]);
                allocatedSize += (1 << 16);
            }
        }
        catch (OutOfMemoryError e)
        {
            // Do nothing
        }

        return allocatedSize;
    }

    /**
     * At end of stream read() gives -1, which the mask turns into 0xff, so a short stream yields
     * 0xff bytes instead of an error.
     */
    public static int readIntLE(InputStream inStm) throws IOException
    {
        // Read 4 bytes according little-endian order
        return ( inStm.read() & 0xff ) | ( ( inStm.read() & 0xff ) <<  8) | ( ( inStm.read() & 0xff ) << 16 ) | 
                ( ( inStm.read() & 0xff ) << 24 );
    }

    public static int readShortLE(InputStream inStm) throws IOException
    {
        // Read 2 bytes according little-endian order
        return ( inStm.read() & 0xff ) | ( ( inStm.read() & 0xff ) << 8 );
    }

    public static void writeIntLE(OutputStream outStm, int val) throws IOException
    {
        // Write integer according little-endian order
        outStm.write( val & 0xff );
        outStm.write( ( val >> 8) & 0xff );
        outStm.write( ( val >> 16) & 0xff );
        // The unsigned shift leaves only the top byte, so no mask is needed.
        outStm.write( val >>> 24 );
    }

    public static void writeShortLE(OutputStream outStm, int val) throws IOException
    {
        // Write short integer according little-endian order
        outStm.write( val & 0xff );
        outStm.write( (val >> 8) & 0xff );
    }

    /**
     * Rethrow any throwable, including checked exceptions, without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // Same unchecked-rethrow pattern as in WindowedInputStream: the original throwable
        // propagates undeclared.
        throw (T) thrown;
    }
}
