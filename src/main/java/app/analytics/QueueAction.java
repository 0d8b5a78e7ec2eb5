/*
 * Defines the units of work run against the event queue, each with a toString label for logs. The
 * event, configuration, session and id actions cast the given Task to EventQueue and change it;
 * FLUSH calls flush on any Task. Event actions post an ENQUEUE message carrying their payload to
 * the queue's handler. Configuration, session-start and new-id actions change the queue's flush
 * settings, session counter or id. The activity lifecycle actions and RESET do nothing when
 * executed.
 */
package app.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.gainsight.px.mobile.ValueMap;

import java.util.concurrent.TimeUnit;

/**
 * Actions that are executed on the SDK's event queue.
 */

public abstract class QueueAction {

    /**
     * Executed against the event queue.
     *
     * @param integrationName - the name of the integration it runs on
     * @param queue  - the event queue
     */
    public abstract void execute(String integrationName, Task<?> queue);

    public static QueueAction forIdentify(final IdentifyPayload payload) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
                // The actions that cast need the Task to be an EventQueue; any other Task raises
                // ClassCastException.
                EventQueue eventQueue = (EventQueue) queue;

                eventQueue.handler.sendMessage(eventQueue.handler.obtainMessage(EventQueue.ENQUEUE, payload));
                // Only the first maxAutoFlush identifies of a session trigger an immediate flush.
                // For example, with maxAutoFlush 2 the first two identifies flush and raise the
                // count to 2, and later ones are only enqueued. forSessionStart resets the count
                // to 0.
                if (eventQueue.sessionEventCount < eventQueue.maxAutoFlush) {
                    eventQueue.flush();
                    eventQueue.sessionEventCount++;
                }
            }

            @Override
            public String toString() {
                return payload.toString();
            }
        };
    }

    public static QueueAction forInnerPayload(final InnerPayload payload) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
                EventQueue eventQueue = (EventQueue) queue;
                // Unlike forIdentify, this action and the custom, screen and engagement actions
                // only post ENQUEUE with their payload and never flush.
                eventQueue.handler.sendMessage(eventQueue.handler.obtainMessage(EventQueue.ENQUEUE, payload));
            }

            @Override
            public String toString() {
                return payload.toString();
            }
        };
    }

    public static QueueAction forCustom(final CustomPayload payload) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
                EventQueue eventQueue = (EventQueue) queue;
                eventQueue.handler.sendMessage(eventQueue.handler.obtainMessage(EventQueue.ENQUEUE, payload));
            }

            @Override
            public String toString() {
                return payload.toString();
            }
        };
    }

    public static QueueAction forConfiguration(final ProjectSettings settings) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
                EventQueue eventQueue = (EventQueue) queue;

                // A null settings leaves the queue unchanged.
                if (settings != null) {
                    // Options are read from a new ProjectSettings built from settings, not from
                    // settings itself.
                    ProjectSettings.Options options = new ProjectSettings(settings).getOptions();
                    ValueMap flushSettings = ValueMap.getNestedMap(options, "flush", true);
                    // A missing key keeps the queue's current value: batchSize falls back to
                    // flushQueueSize, and sessionMaxAutoFlush falls back to maxAutoFlush.
                    int batchSize = flushSettings.getInt("batchSize", eventQueue.flushQueueSize);
                    // The default of 0 means a missing interval also keeps the queue's interval.
                    // For example, an interval of 30 becomes 30000 milliseconds.
                    long interval = flushSettings.getLong("interval", 0L);
                    // an interval of 0 keeps the queue's own interval; otherwise it is given in seconds
                    eventQueue.updateFlushSettings(0L == interval ? eventQueue.flushIntervalMillis : TimeUnit.SECONDS.toMillis(interval), batchSize);
                    // Assigned after the flush settings are updated, and changes the identify
                    // auto-flush limit only when the key is present.
                    eventQueue.maxAutoFlush = flushSettings.getInt("sessionMaxAutoFlush", eventQueue.maxAutoFlush);
                }
            }

            @Override
            public String toString() {
                return "Configuration";
            }
        };
    }

    public static QueueAction forScreen(final ScreenPayload payload) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
                EventQueue eventQueue = (EventQueue) queue;
                eventQueue.handler.sendMessage(eventQueue.handler.obtainMessage(EventQueue.ENQUEUE, payload));
            }

            @Override
            public String toString() {
                return payload.toString();
            }
        };

    }

    public static QueueAction forEngagement(final EngagementPayload payload) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
                EventQueue eventQueue = (EventQueue) queue;
                // Logs the payload's text at verbose level before posting it.
                eventQueue.logger.verbose("EngagementLog - engagement enqueue for reporting: %s", payload);
                eventQueue.handler.sendMessage(eventQueue.handler.obtainMessage(EventQueue.ENQUEUE, payload));
            }

            @Override
            public String toString() {
                return payload.toString();
            }
        };

    }

    /**
     * The activity lifecycle actions capture their arguments but do nothing on execute; they
     * differ only in their labels.
     */
    public static QueueAction forActivityDestroyed(final Activity activity) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
            }

            @Override
            public String toString() {
                return "Activity Destroyed";
            }
        };
    }

    public static QueueAction forActivityCreated(final Activity activity, @SuppressWarnings("unused") Bundle savedInstanceState) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
            }

            @Override
            public String toString() {
                return "Activity Created";
            }
        };
    }

    public static QueueAction forActivityPaused(final Activity activity) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
            }

            @Override
            public String toString() {
                return "Activity Paused";
            }
        };
    }

    public static QueueAction forActivitySaveInstanceState(final Activity activity, @SuppressWarnings("unused") Bundle bundle) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
            }

            @Override
            public String toString() {
                return "Activity Save Instance";
            }
        };
    }

    public static QueueAction forActivityResumed(final Activity activity) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
            }

            @Override
            public String toString() {
                return "Activity Resumed";
            }
        };
    }


    public static QueueAction forActivityStarted(final Activity activity) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
            }

            @Override
            public String toString() {
                return "Activity Started";
            }
        };
    }

    public static QueueAction forActivityStopped(final Activity activity) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
            }

            @Override
            public String toString() {
                return "Activity Stopped";
            }
        };
    }

    public static QueueAction forSessionStart(final String sessionId) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
                EventQueue eventQueue = (EventQueue) queue;
                // Resetting the counter lets the next maxAutoFlush identifies in the new session
                // flush again.
                eventQueue.sessionEventCount = 0;
            }

            @Override
            public String toString() {
                return "Session started: " + sessionId;
            }
        };
    }

    public static QueueAction forNewId(final String gainsightId) {
        return new QueueAction() {
            @Override
            public void execute(String integrationName, Task<?> queue) {
                EventQueue eventQueue = (EventQueue) queue;
                // Only the queue's gainsightId field changes here.
                eventQueue.gainsightId = gainsightId;
            }

            @Override
            public String toString() {
                return "New GainsightPx Id: " + gainsightId;
            }
        };
    }

    /**
     * Does nothing on execute; only its label is defined.
     */
    public static final QueueAction RESET = new QueueAction() {
        @Override
        public void execute(String integrationName, Task<?> queue) {
        }

        @Override
        public String toString() {
            return "Reset";
        }
    };

    /**
     * Works on any Task; there is no cast to EventQueue.
     */
    public static final QueueAction FLUSH = new QueueAction() {
        @Override
        public void execute(String integrationName, Task<?> queue) {
            // On an EventQueue this runs the queue's own flush; on other tasks the base method
            // does nothing unless it is overridden.
            queue.flush();
        }

        @Override
        public String toString() {
            return "Flush";
        }
    };
}
