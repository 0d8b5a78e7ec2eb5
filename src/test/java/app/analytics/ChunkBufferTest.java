/*
 * Checks a file-backed chunk buffer: chunks survive dropping from the front and reopening the same
 * file, an oversized discard fails without losing data, and a chunk truncated at the file's end is
 * skipped on reopen. readAll collects every chunk as UTF-8 text in stored order.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChunkBufferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static List<String> readAll(ChunkBuffer buffer) throws IOException {
        final List<String> chunks = new ArrayList<>();
        buffer.readChunks(new ChunkBuffer.ChunkReader() {
            @Override
            public boolean read(InputStream in, int length) throws IOException {
                byte[] bytes = new byte[length];
                // readFully takes exactly length bytes and throws EOFException if the stream ends
                // early, so a short chunk fails the test.
                new DataInputStream(in).readFully(bytes);
                chunks.add(new String(bytes, StandardCharsets.UTF_8));
                return true;
            }
        });
        return chunks;
    }

    @Test
    public void chunksSurviveDiscardAndReopen() throws IOException {
        File file = folder.newFile("events");
        ChunkBuffer buffer = new ChunkBuffer.StreamChunkBuffer(new ChunkWriter(file));
        for (String chunk : new String[]{"one", "two", "three"}) {
            buffer.write(chunk.getBytes(StandardCharsets.UTF_8));
        }
        // Drops the oldest chunk, "one".
        buffer.discard(1);
        assertEquals(List.of("two", "three"), readAll(buffer));
        buffer.close();

        // A new buffer over the same file sees the two remaining chunks, so the discard was
        // written to the file.
        buffer = new ChunkBuffer.StreamChunkBuffer(new ChunkWriter(file));
        assertEquals(2, buffer.size());
        buffer.write("four".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("two", "three", "four"), readAll(buffer));
        // Discarding exactly the stored count empties the buffer.
        buffer.discard(3);
        assertEquals(0, buffer.size());
    }

    @Test
    public void discardPastTheSizeFailsAndKeepsTheChunks() throws IOException {
        ChunkBuffer buffer = new ChunkBuffer.StreamChunkBuffer(new ChunkWriter(folder.newFile("events")));
        buffer.write("one".getBytes(StandardCharsets.UTF_8));
        try {
            buffer.discard(2);
            fail();
        } catch (IOException expected) {
            assertEquals(1, buffer.size());
        }
    }

    @Test
    public void aChunkCutShortAtTheEndIsDroppedOnReopen() throws IOException {
        File file = folder.newFile("events");
        ChunkWriter writer = new ChunkWriter(file);
        // The writer is used without a buffer, giving two chunks of 5 and 3 bytes.
        writer.write("whole".getBytes(StandardCharsets.UTF_8), 0, 5);
        writer.write("cut".getBytes(StandardCharsets.UTF_8), 0, 3);
        writer.close();
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            // Removing the last byte leaves the second chunk shorter than its recorded length.
            raw.setLength(raw.length() - 1);
        }
        assertEquals(List.of("whole"), readAll(new ChunkBuffer.StreamChunkBuffer(new ChunkWriter(file))));
    }
}
