/*
 * Holds a sub-logger derived from the given logger, two files, and an enabled flag that starts
 * false.
 */
package app.analytics;

import com.gainsight.px.mobile.Logger;

import java.io.File;

public class DisplayLog implements Processor.Listener {
    public final Logger logger;
    public File primaryFile;
    public File secondaryFile;
    public boolean enabled = false;

    public DisplayLog(Logger log) {
        this.logger = log.subLog("eng-display");
    }
}
