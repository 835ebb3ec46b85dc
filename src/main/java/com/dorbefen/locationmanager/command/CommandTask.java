/*
 * Turns JSON command arrays into tasks held in one static queue and runs them one after another.
 * enqueue parses either a single command array or an array of command arrays, and appends each
 * parsed task while holding the queue's lock. It starts the chain only when the running flag flips
 * from false to true. runNext takes the head task and gives it a callback. The task runs on the
 * BackgroundGeolocation thread pool and dispatches on its action name; when its operation reports
 * success or error, that callback calls runNext again. The flag clears once the queue is empty.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import androidx.annotation.NonNull;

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

/**
 * Class for JSON command execution.
 */
public class CommandTask implements Runnable {

    public static final String TAG = Application.qs("");

    private static final String LABEL = Application.qs("");

    /**
     * Receives the outcome of one task; runNext supplies the implementation that moves the queue
     * on in both cases.
     */
    public interface ResultCallback {
        void onSuccess();
        void onError(CommandException error);
    }

    /**
     * Shared by every enqueue and runNext call, and only touched inside synchronized
     * (pendingTasks).
     */
    private static final List<CommandTask> pendingTasks = new ArrayList<>();
    /**
     * True while a runNext chain is active, so a second enqueue only appends and does not start a
     * parallel chain.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private final String action;
    private Object argument = null;
    private WeakReference<Context> contextRef;
    private ResultCallback callback;

    /**
     * The text is kept in its own field because the no-argument superclass constructor is used, so
     * it is reached through toString, which runNext's error logging calls.
     */
    public static class CommandException extends Exception {
        private final String message;
        public CommandException(String message) {
            this.message = message;
        }
        @Override @NonNull
        public String toString() {
            return Application.qs("") + message;
        }
    }

    /**
     * Creates a new CommandTask
     * @param command
     */
    private CommandTask(JSONArray command) throws CommandException {
        // Element 0 is the action and the optional element 1 is the argument; with a one-element
        // array the argument stays null, and an unreadable element 0 surfaces as a
        // CommandException, which addToQueue logs without queuing anything.
        try {
            action = command.getString(0);
            if (command.length() > 1) {
                argument = command.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.qs(""));
        }
    }

    /**
     * Static accessor that the anonymous callbacks use to reach the ResultCallback stored by
     * execute for this task.
     */
    public static ResultCallback getCallback(CommandTask task) {
        return task.callback;
    }

    /**
     * Build a TSGeofence from participating JSONObject attributes.
     * @param g
     * @return
     * @throws TSGeofence.Exception
     * @throws JSONException
     */
    private static TSGeofence buildGeofence(JSONObject g) throws TSGeofence.Exception, JSONException {
        // Every key is optional and only sets the builder when present, so any required-field
        // checks are left to build(), which may throw TSGeofence.Exception.
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (g.has(Application.qs(""))) {
            builder.setIdentifier(g.getString(Application.qs("")));
        }
        if (g.has(Application.qs(""))) {
            builder.setLatitude(g.getDouble(Application.qs("")));
        }
        if (g.has(Application.qs(""))) {
            builder.setLongitude(g.getDouble(Application.qs("")));
        }
        if (g.has(Application.qs(""))) {
            // The JSON double is narrowed to float, so a radius of 150.5 becomes 150.5f.
            builder.setRadius((float) g.getDouble(Application.qs("")));
        }
        if (g.has(Application.qs(""))) {
            // The value is cast rather than converted, so it must already be a JSON boolean; the
            // same holds for the exit and dwell flags.
            builder.setNotifyOnEntry((Boolean) g.get(Application.qs("")));
        }
        if (g.has(Application.qs(""))) {
            builder.setNotifyOnExit((Boolean) g.get(Application.qs("")));
        }
        if (g.has(Application.qs(""))) {
            builder.setNotifyOnDwell((Boolean) g.get(Application.qs("")));
        }

        if (g.has(Application.qs(""))) {
            // Cast to Integer, so the loitering delay must be a whole JSON number that fits in an
            // int.
            builder.setLoiteringDelay((Integer) g.get(Application.qs("")));
        }
        if (g.has(Application.qs(""))) {
            builder.setExtras(g.getJSONObject(Application.qs("")));
        }
        return builder.build();
    }

    // Inner task method with callback only (No result).
    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                getCallback(CommandTask.this).onSuccess();
            }

            @Override
            public void onFailure(String error) {
                getCallback(CommandTask.this).onError(new CommandException(error));
            }
        });
    }

    private Context getContext() throws CommandException {
        // The context is only weakly held, so it may have been collected by the time the pool
        // thread runs this task; the exception then goes to run's catch and on to the callback.
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.qs(""));
        }
        return context;
    }


    // Inner task method with callback only (No result).
    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            public void onSuccess() {
                getCallback(CommandTask.this).onSuccess();
            }

            public void onFailure(String error) {
                getCallback(CommandTask.this).onError(new CommandException(error));
            }
        });
    }

    // Inner task method with result + callback.
    private void uploadLog() throws CommandException {
        // The URL must be a JSON string; after this check String.valueOf just returns it
        // unchanged.
        checkArgType(String.class);
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            public void onSuccess() {
                getCallback(CommandTask.this).onSuccess();
            }

            public void onFailure(String error) {
                getCallback(CommandTask.this).onError(new CommandException(error));
            }
        });
    }

    // Inner task method without a callback; reports success right away.
    private void stopSchedule() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stopSchedule();
        // Success is reported as soon as the call returns, since stopSchedule takes no completion
        // callback.
        callback.onSuccess();
    }

    // Inner task method without a callback; reports success right away.
    private void startSchedule() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).startSchedule();
        // Success is reported as soon as the call returns, since startSchedule takes no completion
        // callback.
        callback.onSuccess();
    }

    /**
     * Applies the given tracking mode and starts tracking.
     * @throws CommandException
     */
    private void setTrackingMode(int mode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        // Both the enabled flag and the mode comparison are read before setTrackingMode overwrites
        // the stored mode; computing the comparison afterwards would always yield false.
        boolean isEnabled = config.getEnabled();
        boolean hasTrackingModeChanged = config.getTrackingMode() != mode;
        config.setTrackingMode(mode);

        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                // The command counts as successful on the first location delivered, not when the
                // request is made.
                getCallback(CommandTask.this).onSuccess();
            }
            @Override
            public void onError(Integer code) {
                getCallback(CommandTask.this).onError(new CommandException(code.toString()));
            }
        };
        // Example: stored mode 1, requested 0, tracking enabled, so changeTrackingMode runs; if
        // tracking is disabled or the mode is already 0, start runs instead.
        if (hasTrackingModeChanged && isEnabled) {
            TrackingService.changeTrackingMode(context, mode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Changes the motion state when it differs from the requested one.
     */
    private void changePace() throws CommandException {
        // Requires a JSON boolean, the desired moving state.
        checkArgType(Boolean.class);

        Context context = getContext();

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        boolean isMoving = (Boolean) argument;
        // Example: stored state false, requested true, so changePace runs and its callback
        // reports; if both are true, success is reported at once with no call.
        if (config.getIsMoving().booleanValue() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                public void onSuccess() {
                    getCallback(CommandTask.this).onSuccess();
                }

                public void onFailure(String error) {
                    getCallback(CommandTask.this).onError(new CommandException(error));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Updates config params in {@link TSConfig}
     * @throws CommandException
     */
    private void updateConfig() throws CommandException {
        checkArgType(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        JSONObject params = (JSONObject) argument;

        // Parameters are applied, then success is reported; nothing here reports a failure of the
        // update itself.
        config.updateWithJSONObject(params);

        callback.onSuccess();
    }

    private void addGeofence() throws CommandException {
        checkArgType(JSONObject.class);

        try {
            BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
            TSGeofence geofence = buildGeofence((JSONObject)argument);
            bgGeo.addGeofence(geofence);
            callback.onSuccess();
        } catch (JSONException|TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkArgType(JSONArray.class);
        JSONArray jgeofences = (JSONArray) argument;
        // Every geofence is built before any is added, so one malformed entry means none of the
        // list is added.
        List<TSGeofence> geofencesToAdd = new ArrayList<>();

        try {
            for (int i = 0; i < jgeofences.length(); ++i) {
                // Each element must be a JSON object; anything else raises JSONException and stops
                // the loop.
                JSONObject jgeofence = jgeofences.getJSONObject(i);
                geofencesToAdd.add(buildGeofence(jgeofence));
            }
        } catch (JSONException|TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
            return;
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofencesToAdd, new TSCallback() {
            public void onSuccess() {
                getCallback(CommandTask.this).onSuccess();
            }

            public void onFailure(String error) {
                getCallback(CommandTask.this).onError(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        checkArgType(String.class);
        Context context = getContext();

        // Already checked to be a String, so valueOf returns it unchanged.
        String identifier = String.valueOf(argument);

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofence(identifier, new TSCallback() {
            public void onSuccess() {
                getCallback(CommandTask.this).onSuccess();
            }

            public void onFailure(String error) {
                getCallback(CommandTask.this).onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        if (argument == null) {
            // A missing argument is treated as an empty identifier list rather than a type error.
            argument = new JSONArray();
        }
        checkArgType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray jidentifiers = (JSONArray) argument;
            for (int i = 0, len = jidentifiers.length(); i < len; i++) {
                // toString turns non-string elements into identifiers, so a number 5 becomes "5".
                String identifier = jidentifiers.get(i).toString();
                identifiers.add(identifier);
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            public void onSuccess() {
                getCallback(CommandTask.this).onSuccess();
            }

            public void onFailure(String error) {
                getCallback(CommandTask.this).onSuccess();
            }
        });
    }

    /**
     * Add a new CommandTask to queue and start running  queue if not already running.
     * The queued tasks are executed in-order, one after another.
     * @param context
     * @param rawJsonArray
     */
    public static void enqueue(Context context, JSONArray rawJsonArray) {
        synchronized (pendingTasks) {
            try {
                // The first element's type decides the format: an array means a batch of commands,
                // anything else means a single command. An empty array makes get(0) throw, and
                // that exception is only logged.
                if (rawJsonArray.get(0).getClass() == JSONArray.class) {
                    // Array of arrays
                    int len = rawJsonArray.length();
                    for (int i=0;i<len;i++)
                    {
                        JSONArray jsonArray = rawJsonArray.getJSONArray(i);
                        // A command that fails to parse is logged and skipped in addToQueue, so
                        // the other commands in the batch are still queued.
                        addToQueue(jsonArray);
                    }
                } else {
                    addToQueue(rawJsonArray);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.qs("") + e.getMessage()));
            }
        }
        // Runs outside the lock; only the caller that switches the flag from false to true starts
        // runNext.
        if (running.compareAndSet(false, true)) {
            runNext(context);
        }
    }

    private static void addToQueue(JSONArray jsonCommand) {
        CommandTask task;
        try {
            task = new CommandTask(jsonCommand);
            // Only called while enqueue holds the pendingTasks lock.
            pendingTasks.add(task);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Runs next CommandTask from queue, recursively
     */
    public static void runQueue(Context context) {
        runNext(context);
    }

    private static void runNext(final Context context) {
        synchronized (pendingTasks) {
            if (pendingTasks.isEmpty()) {
                // Clearing the flag lets the next enqueue start a new chain.
                running.set(false);
                return;
            }
            // Removing the head gives first-in, first-out order, and the next task is only taken
            // when this task's callback calls runQueue.
            CommandTask task = pendingTasks.remove(0);
            task.execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    runQueue(context);
                }

                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.qs("")), error);
                    // Errors are logged and the queue continues, so one failing command does not
                    // block the ones after it.
                    runQueue(context);
                }
            });
        }
    }

    /**
     * Queue this up for execution with ExecutorService
     * @param context
     * @param callback
     */
    private void execute(Context context, ResultCallback callback) {
        // Context and callback are stored before the task goes to the pool, because run,
        // getContext and the helpers read them there.
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Execute the command
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.qs("") + action + Application.qs("") + String.valueOf(argument) + Application.qs(""));
        try {
            // Action names are matched case-insensitively, and the first match wins. Two branches
            // share setTrackingMode with modes 1 and 0.
            if (action.equalsIgnoreCase(Application.qs(""))) {
                stop();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                setTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                setTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                startSchedule();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                stopSchedule();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.qs(""))) {
                destroyLog();
            } else {
                // An unrecognized action is reported as an error, which still advances the queue.
                callback.onError(new CommandException(Application.qs("") + action));
            }
        } catch (CommandException error) {
            // Catches argument, context and parse failures thrown by the helpers and passes them
            // to the callback, so the queue continues.
            callback.onError(error);
        }
    }

    private void checkArgType(Class<?> cls) throws CommandException {
        if (argument == null) {
            throw new CommandException(action + Application.qs("") + cls + Application.qs(""));
        }
        // The comparison is on the exact class, so for example an Integer argument fails a String
        // check and a subclass would not pass either.
        if (argument.getClass() != cls) {
            throw new CommandException(action + Application.qs("") + cls + Application.qs("") + argument.getClass().toString());
        }
    }
}
