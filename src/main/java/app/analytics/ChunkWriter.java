package app.analytics;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A first-in, first-out queue of byte chunks kept in one file, each chunk as a 4-byte length and
 * its bytes. Reopening the file finds the chunks again; a chunk cut short at the end is dropped.
 */
public class ChunkWriter implements Closeable {
    public final RandomAccessFile file;
    /**
     * Where each chunk starts in the file, front first.
     */
    public final List<Long> offsets = new ArrayList<>();

    public ChunkWriter(File file) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        long position = 0;
        long length = this.file.length();
        while (position + 4 <= length) {
            this.file.seek(position);
            int chunkLength = this.file.readInt();
            if (chunkLength < 0 || position + 4 + chunkLength > length) {
                break;
            }
            offsets.add(position);
            position += 4 + chunkLength;
        }
        this.file.setLength(position);
    }

    public synchronized int size() {
        return offsets.size();
    }

    public synchronized void write(byte[] chunk, int offset, int length) throws IOException {
        long end = file.length();
        file.seek(end);
        file.writeInt(length);
        file.write(chunk, offset, length);
        offsets.add(end);
    }

    public synchronized void readChunks(ChunkBuffer.ChunkReader reader) throws IOException {
        for (long offset : new ArrayList<>(offsets)) {
            file.seek(offset);
            byte[] chunk = new byte[file.readInt()];
            file.readFully(chunk);
            if (!reader.read(new ByteArrayInputStream(chunk), chunk.length)) {
                break;
            }
        }
    }

    /**
     * Removes count chunks from the front by moving the rest of the file forward.
     */
    public synchronized void discard(int count) throws IOException {
        if (count < 0 || count > offsets.size()) {
            throw new ArrayIndexOutOfBoundsException("Cannot discard " + count + " of " + offsets.size() + " chunks");
        }
        long start = count == offsets.size() ? file.length() : offsets.get(count);
        byte[] rest = new byte[(int) (file.length() - start)];
        file.seek(start);
        file.readFully(rest);
        file.seek(0);
        file.write(rest);
        file.setLength(rest.length);
        List<Long> kept = new ArrayList<>();
        for (long offset : offsets.subList(count, offsets.size())) {
            kept.add(offset - start);
        }
        offsets.clear();
        offsets.addAll(kept);
    }

    @Override
    public synchronized void close() throws IOException {
        file.close();
    }
}
