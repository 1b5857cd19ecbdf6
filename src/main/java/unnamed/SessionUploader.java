/*
 * Stores events in the local database and sends stored batches through a ReportSender on the
 * shared EventTracker executor. Each stored batch, session switch or successful send schedules
 * processPendingSessions, which loads one batch and repeats until nothing is due or a send fails.
 * Events of the current session go out only as full batches. Those of any other stored session go
 * out whatever their count, and a session with no events left is removed.
 */
package unnamed;

import java.util.ArrayList;

public class SessionUploader implements Uploader {

    /**
     * Threshold for sending the current session and the count asked of the database.
     */
    public static int batchSize = 5;

    public StatisticsDatabase database;
    public ReportSender sender;
    public Session session;

    public SessionUploader() {
        database = new StatisticsDatabase(EventTracker.context);
        sender = new ReportSender();
    }

    /**
     * These three setters feed the sender and must run before the first setSession or upload,
     * since the sender reads them.
     */
    public void setConfig(AppConfig config) {
        sender.config = config;
    }

    public void setSenderSession(Session session) {
        sender.session = session;
    }


    public void setDeviceInfo(DeviceInfo deviceInfo) {
        sender.deviceInfo = deviceInfo;
    }

    @Override
    public void flush() {
        database.flush();
        sender.flush();
    }

    @Override
    public void setSession(Session session) {
        database.setSession(session);
        sender.setSession(session);

        this.session = session;

        // Database and sender see the new session before a pass is scheduled, so the previous one
        // is now non-current and can be sent whatever its event count.
        processPendingSessions();
    }

    @Override
    public Session loadSession() {
        return database.loadSession();
    }

    @Override
    public void saveSession(Session session) {
        database.saveSession(session);
    }

    @Override
    public void upload(final ArrayList<Event> events, ResultCallback callback) {
        // The caller's callback is not passed on; storing the events only schedules a processing
        // pass.
        final ResultCallback callback1 = new ResultCallback() {
            @Override
            public void onResult(boolean success) {
                processPendingSessions();
            }
        };

        database.upload(events, callback1);
    }

    private void processPendingSessions() {
        EventTracker.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs under EventTracker.lock; any throwable is caught and printed.
                synchronized (EventTracker.lock) {
                    try {
                        SessionCallback callback = new SessionCallback() {
                            @Override
                            public void onLoaded(final Session session, final ArrayList<Event> events) {
                                // Null means there is no full batch for the current session and no
                                // other stored session, so the chain stops.
                                if (session == null) {
                                    return;
                                }

                                if (!SessionUploader.this.session.id.equals(session.id)) {
                                    if (events.size() > 0) {
                                        // The sender is pointed at the loaded session so the
                                        // payload carries its details; it is not switched back to
                                        // the current session afterwards.
                                        sender.setSession(session);
                                        ResultCallback callback1 = new ResultCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                if (success) {
                                                    database.removeEvents(events, session);
                                                    // Only a successful send removes the events and
                                                    // schedules the next pass; a failure leaves them
                                                    // stored until another trigger.
                                                    processPendingSessions();
                                                }
                                            }
                                        };
                                        sender.upload(events, callback1);
                                    } else {
                                        database.removeSession(session);
                                        processPendingSessions();
                                    }
                                } else {
                                    if (events.size() >= batchSize) {
                                        sender.setSession(session);
                                        ResultCallback callback1 = new ResultCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                if (success) {
                                                    database.removeEvents(events, session);
                                                    processPendingSessions();
                                                }
                                            }
                                        };
                                        sender.upload(events, callback1);
                                    }
                                }
                            }
                        };

                        database.loadPendingEvents(batchSize, callback);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        });

    }

    public interface SessionCallback {
        public void onLoaded(Session session, ArrayList<Event> events);
    }
}
