/*
 * Stores byte chunks in write order, hands them one at a time to a ChunkReader, and drops them
 * from the front with discard. MemoryChunkBuffer keeps the arrays in a linked list.
 * StreamChunkBuffer forwards every call to a ChunkWriter and turns its
 * ArrayIndexOutOfBoundsException on discard into an IOException. A reader stops a pass by
 * returning false, and chunks stay stored until they are discarded.
 */
package app.analytics;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public abstract class ChunkBuffer implements Closeable
{
    public abstract void readChunks(ChunkReader chunkReader) throws IOException;
    public abstract int size();
    public abstract void write(byte[] chunk) throws IOException;

    /**
     * Discard chunks from the front of the buffer.
     */
    public abstract void discard(int count) throws IOException;

    public interface ChunkReader
    {
        /**
         * Gets a fresh stream over one chunk plus that chunk's byte count; returning false ends
         * the pass.
         */
        boolean read(InputStream in, int length) throws IOException;
    }

    public static class MemoryChunkBuffer extends ChunkBuffer
    {
        public final LinkedList<byte[]> chunks = new LinkedList<byte[]>();

        @Override
        public void readChunks(final ChunkReader chunkReader) throws IOException
        {
            for (int i = 0; i < chunks.size(); i++)
            {
                final byte[] chunk = chunks.get(i);
                // Chunks after the one whose reader returned false are left unread and still
                // stored.
                if (!chunkReader.read(new ByteArrayInputStream(chunk), chunk.length)) {
                    break;
                }
            }
        }

        @Override
        public int size() {
            return chunks.size();
        }

        @Override
        public void write(final byte[] chunk) throws IOException {
            chunks.add(chunk);
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public void discard(final int count) throws IOException {
            for (int i = 0; i < count; i++) {
                // Each remove takes the head, the oldest chunk. A count above size removes
                // everything and then throws NoSuchElementException, and zero or less removes
                // nothing.
                chunks.remove();
            }
        }
    }

    public static class StreamChunkBuffer extends ChunkBuffer
    {
        public final ChunkWriter buffer;

        public StreamChunkBuffer(final ChunkWriter buffer)
        {
            this.buffer = buffer;
        }

        @Override
        public void readChunks(final ChunkReader chunkReader) throws IOException
        {
            buffer.readChunks(chunkReader);
        }

        @Override
        public int size() {
            return buffer.size();
        }

        @Override
        public void write(final byte[] chunk) throws IOException {
            buffer.write(chunk, 0, chunk.length);
        }

        @Override
        public void discard(final int count) throws IOException
        {
            try {
                buffer.discard(count);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // Rethrown as IOException so callers only handle the declared exception type.
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            buffer.close();
        }
    }
}
