/*
 * Feeds CommandTask.enqueue a JSON array of commands, each an inner array with an action name
 * followed by arguments. Every test starts with the config enabled and ends with a command that
 * disables it. awaitStopped therefore treats enabled turning false as the sign that the queue has
 * drained. Log lines are read back from Robolectric's ShadowLog and filtered by priority and the
 * TSLocationManager tag.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The hidden action names are all "" here, so "" is the first action (stop) and any other is unknown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TSConfig config = TSConfig.getInstance(context);

    @Before
    public void setUp() throws Exception {
        // Starting enabled is what lets awaitStopped tell when the queued commands have run.
        config.updateWithJSONObject(new JSONObject().put("enabled", true));
    }

    /** Waits until the stop command (queued last) has run. */
    private void awaitStopped() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, because enqueue returns before its
        // commands finish; the assert then fails rather than hanging.
        for (int i = 0; i < 500 && config.getEnabled(); i++) Thread.sleep(10);
        assertFalse(config.getEnabled());
    }

    private List<String> logs(int priority) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == priority && item.tag.equals("TSLocationManager")) out.add(item.msg);
        }
        return out;
    }

    @Test
    public void commandsRunInOrderAndAnUnknownActionIsLoggedWhileTheQueueGoesOn() throws Exception {
        CommandTask.enqueue(context, new JSONArray("[[\"bogus\", 7], [\"\"]]"));
        awaitStopped();

        // Both commands log at INFO in queue order, the unknown one included. The single ERROR
        // line shows the unknown action was reported without halting the queue.
        assertEquals(List.of("bogus7", "null"), logs(Log.INFO));
        List<String> errors = logs(Log.ERROR);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("bogus"));
    }

    @Test
    public void malformedCommandsAreLoggedAndTheRestStillRun() throws Exception {
        // An empty outer array is rejected at once: nothing runs, enabled stays true, and the
        // error names the missing index 0.
        CommandTask.enqueue(context, new JSONArray("[]"));
        assertTrue(config.getEnabled());
        assertTrue(logs(Log.ERROR).get(0).contains("Index 0"));

        // An empty inner command fails while its CommandTask is being constructed, yet the next
        // command still runs; the log then holds two errors, the earlier one and this one.
        CommandTask.enqueue(context, new JSONArray("[[], [\"\"]]"));
        awaitStopped();
        List<String> errors = logs(Log.ERROR);
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).contains("CommandTask.<init>"));
    }
}
