/*
 * Queues events in a ChunkBuffer and uploads them from one background HandlerThread. Messages on
 * that thread either store an event or upload. An upload runs when the stored count reaches
 * flushQueueSize, when flush is called, or when the recurring FLUSH_TIMER fires. Each upload
 * streams every stored chunk into the request as one JSON array. Only after the request closes
 * without error are those chunks discarded and the response dispatched.
 */
package app.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ValueMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The upload integration: keeps events in a chunk file and uploads them as one JSON array when the
 * batch is full, on the interval, and when flushed. What the server took is discarded; after a
 * failure the events stay for the next upload.
 */
public class EventQueue extends Task<Void> {
    /**
     * Message 0 carries an event to keep; 1 uploads now; 2 is the interval's upload.
     */
    public static final int ENQUEUE = 0;
    public static final int FLUSH = 1;
    public static final int FLUSH_TIMER = 2;

    /**
     * The factory builds the queue from the SDK's context, API, logger and storage name, then
     * applies the QueueAction chosen for the current project settings.
     */
    public static final Task.TaskFactory FACTORY = new Task.TaskFactory() {
        @Override
        public String getName() {
            return "GainsightPX";
        }

        @Override
        public Task<?> createTask(ValueMap settings, GainsightPX sdk) {
            EventQueue queue = new EventQueue(sdk.context, sdk.api, sdk.logger, sdk.storageName);
            QueueAction.forConfiguration((ProjectSettings) settings).execute(getName(), queue);
            return queue;
        }
    };

    public final EngagementApi api;
    public final Logger logger;
    public final ChunkBuffer buffer;
    public final Handler handler;
    public int sessionEventCount = 0;
    public int maxAutoFlush = 3;
    public int flushQueueSize = 20;
    public long flushIntervalMillis = 30 * 1000L;
    public String gainsightId;

    public EventQueue(Context context, EngagementApi api, Logger logger, String name) {
        this.api = api;
        this.logger = logger.subLog("queue");
        // The file name includes the storage name, so each SDK instance keeps its own event file.
        this.buffer = openBuffer(new File(context.getFilesDir(), "gpx-events-" + name));
        HandlerThread thread = new HandlerThread("Gainsight-EventQueue", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Messages run one at a time on this thread, so storing an event and uploading never
        // overlap when both go through the handler.
        this.handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ENQUEUE) {
                    enqueue((Event) msg.obj);
                } else {
                    upload();
                }
            }
        };
        // Starts the recurring timer with the 30-second default; upload re-arms it each time it
        // runs.
        handler.sendEmptyMessageDelayed(FLUSH_TIMER, flushIntervalMillis);
    }

    public ChunkBuffer openBuffer(File file) {
        try {
            return new ChunkBuffer.StreamChunkBuffer(new ChunkWriter(file));
        } catch (IOException e) {
            // If the chunk file cannot be opened, the queue still runs, with events kept in
            // memory.
            logger.error(e, "Could not open %s, events are kept in memory", file);
            return new ChunkBuffer.MemoryChunkBuffer();
        }
    }

    @Override
    public void flush() {
        handler.sendEmptyMessage(FLUSH);
    }

    /**
     * The new interval replaces the pending timer at once, while the new queue size is first
     * checked on the next enqueue.
     */
    public void updateFlushSettings(long intervalMillis, int queueSize) {
        flushIntervalMillis = intervalMillis;
        flushQueueSize = queueSize;
        handler.removeMessages(FLUSH_TIMER);
        handler.sendEmptyMessageDelayed(FLUSH_TIMER, flushIntervalMillis);
    }

    public void enqueue(Event event) {
        try {
            buffer.write(SdkUtils.toJson(event).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error(e, "Could not keep %s", event);
        }
        // With the default flushQueueSize of 20, the event that brings the stored count to 20
        // starts an upload right away.
        if (buffer.size() >= flushQueueSize) {
            upload();
        }
    }

    public void upload() {
        // Every upload, including an empty one, pushes the next timed upload a full interval away,
        // so the timer keeps recurring.
        handler.removeMessages(FLUSH_TIMER);
        handler.sendEmptyMessageDelayed(FLUSH_TIMER, flushIntervalMillis);
        if (buffer.size() == 0) {
            return;
        }
        // A one-element array lets the anonymous reader update the count, because captured locals
        // must be effectively final.
        final int[] count = {0};
        try {
            EngagementApi.ApiResponse response = api.uploadEvents();
            final OutputStream out = response.outputStream;
            out.write('[');
            buffer.readChunks(new ChunkBuffer.ChunkReader() {
                @Override
                public boolean read(InputStream in, int length) throws IOException {
                    // Each chunk is the JSON text of one event, so two stored events are written
                    // as [e1,e2].
                    if (count[0]++ > 0) {
                        out.write(',');
                    }
                    byte[] chunk = new byte[length];
                    new DataInputStream(in).readFully(chunk);
                    out.write(chunk);
                    return true;
                }
            });
            out.write(']');
            response.close();
            // Discard runs only once the request has closed without error; any IOException skips
            // it and keeps every chunk for the next attempt. The count equals the chunks written,
            // because the reader always returns true.
            buffer.discard(count[0]);
            logger.debug("Uploaded %d events", count[0]);
            api.dispatchResponse(response);
        } catch (IOException e) {
            logger.error(e, "Could not upload %d events, they are kept", buffer.size());
        }
    }
}
