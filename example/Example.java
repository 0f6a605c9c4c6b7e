import app.io.WindowedInputStream;
import app.io.store.SeekableSource;
import app.io.store.StoreFactory;
import app.util.StreamUtils;

/**
 * Replace bytes START..END of FILE with TEXT, then read them back through a seekable stream.
 * Run after the build: java -cp target/classes example/Example.java FILE START END TEXT
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SeekableSource store = StoreFactory.create(args[0], true);
        int start = Integer.parseInt(args[1]);
        byte[] text = args[3].getBytes("UTF-8");

        // The return value is the size change, new length minus replaced length: 5 bytes of TEXT
        // over START..END of 0..3 gives 2.
        int change = StreamUtils.replaceBytes(store, text, start, Integer.parseInt(args[2]));
        System.out.println("size change: " + change + ", size now: " + store.getSize());

        WindowedInputStream in = new WindowedInputStream(store);
        // The replacement text now begins at START, so reading from there should give TEXT back.
        in.seek(start);
        byte[] read = new byte[text.length];
        in.read(read);
        in.close();
        System.out.println("at " + start + ": " + new String(read, "UTF-8"));
    }
}
