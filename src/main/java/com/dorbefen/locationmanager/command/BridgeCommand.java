/*
 * Queues commands that arrive as JSON arrays and runs them one at a time against the geolocation
 * adapter, the tracking service, the config and the log. enqueue parses each array into a
 * BridgeCommand and appends it to a shared static list, then starts a processing chain if none is
 * running. processNext takes the head of that list and sends it to the adapter's thread pool,
 * where run() picks a handler by action name. Each handler reports back through a Callback, and
 * both outcomes call processNext again, so the next command starts only after the current one has
 * finished.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeCommand implements Runnable {

    /**
     * The decoded string literals in this class supply the log tag, the action names and the
     * message texts.
     */
    public static final String TAG = Application.decode("");
    private static final String DELIMITER = Application.decode("");

    /**
     * Handlers must call exactly one of these methods once per command, because processNext runs
     * again only from here; a command that never reports back leaves the queue stalled with
     * running still true.
     */
    interface Callback {
        void onSuccess();
        void onError(CommandException error);
    }

    /**
     * The message is kept in a private field and not passed to super, so getMessage() returns
     * null; toString() is what carries the text into the logs.
     */
    static class CommandException extends Exception {
        private String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.decode("") + message;
        }
    }

    /**
     * The context is held weakly so a queued command does not keep it alive; getContext() turns a
     * collected context into a CommandException.
     */
    private WeakReference<Context> contextRef;
    private Callback callback;

    private String action;
    private Object argument = null;

    /**
     * Shared by all instances and always accessed while synchronized on itself; commands leave it
     * in FIFO order.
     */
    private static final List<BridgeCommand> pending = new ArrayList<>();
    /**
     * True while a chain of processNext calls is active, so a second enqueue only appends and does
     * not start a parallel chain.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Each key is optional and sets only its own builder field; checking the values is left to
     * TSGeofence.Builder.build(), which may throw TSGeofence.Exception.
     */
    private static TSGeofence buildGeofence(JSONObject json) throws TSGeofence.Exception, JSONException {

        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (json.has(Application.decode(""))) {
            builder.setIdentifier(json.getString(Application.decode("")));
        }
        if (json.has(Application.decode(""))) {
            builder.setLatitude(json.getDouble(Application.decode("")));
        }
        if (json.has(Application.decode(""))) {
            builder.setLongitude(json.getDouble(Application.decode("")));
        }
        if (json.has(Application.decode(""))) {
            // Must cast any double to float
            builder.setRadius((float) json.getDouble(Application.decode("")));
        }
        if (json.has(Application.decode(""))) {
            // These direct casts depend on the JSON holding a real boolean or integer value; a
            // quoted value has a different runtime class.
            builder.setNotifyOnEntry((Boolean)json.get(Application.decode("")));
        }
        if (json.has(Application.decode(""))) {
            builder.setNotifyOnExit((Boolean)json.get(Application.decode("")));
        }
        if (json.has(Application.decode(""))) {
            builder.setNotifyOnDwell((Boolean)json.get(Application.decode("")));
        }
        if (json.has(Application.decode(""))) {
            builder.setLoiteringDelay((Integer)json.get(Application.decode("")));
        }

        if (json.has(Application.decode(""))) {
            JSONObject extras = json.getJSONObject(Application.decode(""));
            builder.setExtras(extras);
        }
        return builder.build();
    }

    /**
     * Element 0 is the action and element 1, if present, is the argument; elements after that are
     * ignored. An empty array or an unreadable action ends up as a CommandException.
     */
    private BridgeCommand(JSONArray command) throws CommandException {
        try {
            this.action = command.getString(0);
            if (command.length() > 1) {
                this.argument = command.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decode(""));
        }
    }

    /**
     * Stores the context and callback before handing this object to the thread pool, because run()
     * and every handler read them from fields.
     */
    private void dispatch(Context context, final Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * A command that cannot be parsed is logged and dropped so the rest of the batch is still
     * queued.
     */
    private static void addCommand(JSONArray command) {
        try {
            pending.add(new BridgeCommand(command));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * A batch is detected from the class of element 0: an array of arrays queues each inner array,
     * while anything else is treated as a single command. In a batch, an element that is not an
     * array throws JSONException, which stops the loop, but the commands already added stay
     * queued.
     */
    public static void enqueue(final Context context, JSONArray command) {
        synchronized (pending) {
            try {
                Class<?> commandType = command.get(0).getClass();
                if (commandType == JSONArray.class) {
                    int count = command.length();
                    for (int i = 0; i < count; i++) {
                        addCommand(command.getJSONArray(i));
                    }
                } else {
                    addCommand(command);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decode("") + e.getMessage()));
            }
        }
        // compareAndSet lets only the caller that flips false to true start processing; it runs
        // outside the lock because processNext takes the lock itself.
        if (running.compareAndSet(false, true)) {
            BridgeCommand.processNext(context);
        }
    }

    /**
     * Requires an exact class match, so a null argument fails, and so does an Integer where
     * Boolean.class is expected.
     */
    private void checkArgType (Class<?> classType) throws CommandException {
        if (this.argument == null) {
            throw new CommandException(this.action + Application.decode("") + classType + Application.decode(""));
        }
        if (this.argument.getClass() != classType) {
            throw new CommandException(this.action + Application.decode("") + classType + Application.decode("") + this.argument.getClass().toString());
        }
    }

    /**
     * Emptiness is checked and running is cleared under the same lock that enqueue uses to add, so
     * a command added at that moment is either removed here or triggers a new chain.
     */
    private static void processNext(final Context context) {
        synchronized(pending) {
            if (pending.isEmpty()) {
                running.set(false);
            } else {
                pending.remove(0).dispatch(context, new Callback() {
                    public void onSuccess() {
                        processNext(context);
                    }

                    public void onError(CommandException error) {
                        // An error is logged and does not stop the queue; the next command still
                        // runs.
                        TSLog.logger.error(TSLog.error(error.toString() + Application.decode("")), error);
                        processNext(context);
                    }
                });
            }
        }
    }

    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(this.getContext()).stop(new TSCallback() {
            public void onSuccess() {
                callback.onSuccess();
            }
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * The new mode is saved to the config before the service is called. changeMode is used only
     * when tracking is already enabled and the mode actually changes; every other case goes
     * through start. Success is reported when the location callback delivers a location.
     */
    private void setTrackingMode(final int trackingMode) throws CommandException {
        final Context context = getContext();
        final TSConfig config = TSConfig.getInstance(context);
        final boolean isEnabled = config.getEnabled();
        final boolean isDifferentMode = config.getTrackingMode() != trackingMode;
        config.setTrackingMode(trackingMode);

        TSLocationCallback locationCallback = new TSLocationCallback() {
            public void onLocation(TSLocation tsLocation) {
                callback.onSuccess();
            }
            public void onError(Integer errorCode) {
                callback.onError(new CommandException(errorCode.toString()));
            }
        };

        if (isDifferentMode && isEnabled) {
            TrackingService.changeMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * The argument must be a Boolean; when it already matches the stored moving state, the adapter
     * is not called and success is reported at once.
     */
    private void changePace() throws CommandException {
        checkArgType(Boolean.class);
        Context context = getContext();

        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        boolean isMoving = (Boolean)this.argument;

        if (config.getIsMoving() != isMoving) {
            instance.changePace(isMoving, new TSCallback() {
                public void onSuccess() { callback.onSuccess(); }
                public void onFailure(String error) {
                    // Failure is reported as success.
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }
    /**
     * The argument must be a JSONObject, which is applied straight to the shared config; success
     * is reported synchronously, so the next command is dispatched from this thread.
     */
    private void updateConfig() throws CommandException {
        checkArgType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject((JSONObject)this.argument);
        callback.onSuccess();
    }

    /**
     * Building errors are reported through the callback rather than thrown; success is reported as
     * soon as addGeofence returns.
     */
    private void addGeofence() throws CommandException {
        checkArgType(JSONObject.class);

        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject)this.argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    /**
     * All entries are built before any are added, so one invalid entry reports an error and none
     * of the geofences are submitted.
     */
    private void addGeofences() throws CommandException {
        this.checkArgType(JSONArray.class);
        JSONArray geofences = (JSONArray)this.argument;

        List<TSGeofence> tsGeofences = new ArrayList<>();
        for(int n = 0;n < geofences.length();n++) {
            JSONObject json;
            try {
                json = geofences.getJSONObject(n);
                TSGeofence tsGeofence = buildGeofence(json);
                tsGeofences.add(tsGeofence);
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(tsGeofences, new TSCallback() {
            public void onSuccess() {
                callback.onSuccess();
            }
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * The argument must be a String holding the geofence identifier.
     */
    private void removeGeofence() throws CommandException {
        checkArgType(String.class);
        final Context context = getContext();
        String identifier = String.valueOf(this.argument);
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            public void onSuccess() { callback.onSuccess(); }
            public void onFailure(String error) {
                // Failure is reported as success.
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // If no argument provided, use empty array.
        if (argument == null) { argument = new JSONArray(); }
        // Each element is turned into an identifier with toString(), so a numeric 5 in the array
        // becomes the string "5".
        checkArgType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray jsonArray = (JSONArray)argument;
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                identifiers.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        final Context context = getContext();
        BackgroundGeolocation.getInstance(context).removeGeofences(identifiers, new TSCallback() {
            public void onSuccess() { callback.onSuccess(); }
            public void onFailure(String error) {
                // Failure is reported as success.
                callback.onSuccess();
            }
        });
    }

    /**
     * The argument must be a String, passed as the upload URL together with a new SQLQuery from
     * SQLQuery.create().
     */
    private void uploadLog() throws CommandException {
        checkArgType(String.class);
        final String url = String.valueOf(this.argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            public void onSuccess() { callback.onSuccess(); }
            public void onFailure(String error) { callback.onError(new CommandException(error)); }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            public void onSuccess() { callback.onSuccess(); }
            public void onFailure(String error) { callback.onError(new CommandException(error)); }
        });
    }

    /**
     * Throws instead of returning null, so each handler that calls this stops early and run()
     * reports the error.
     */
    private Context getContext() throws CommandException {
        Context context = this.contextRef.get();
        if (context == null) {
            throw new CommandException(Application.decode(""));
        }
        return context;
    }

    /**
     * Runs on the thread pool. The action is matched ignoring case against each name in turn; an
     * unknown action reports an error that includes its name. Handlers report success themselves,
     * and any CommandException they throw, such as a wrong argument type or a lost context, is
     * caught here and sent to onError, so the queue moves on in both cases.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.decode("") + this.action + Application.decode("") + this.argument + Application.decode(""));
        try {
            if(this.action.equalsIgnoreCase(Application.decode(""))) {
                stop();
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                // The two tracking-mode branches differ only in the mode number they pass, 1 here
                // and 0 below.
                setTrackingMode(1);
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                setTrackingMode(0);
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                changePace();
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                updateConfig();
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                addGeofence();
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                addGeofences();
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                removeGeofence();
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                removeGeofences();
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                uploadLog();
            } else if (this.action.equalsIgnoreCase(Application.decode(""))) {
                destroyLog();
            } else {
                this.callback.onError(new CommandException(Application.decode("") + this.action));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }
}
