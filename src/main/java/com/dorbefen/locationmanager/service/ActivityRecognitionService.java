/*
 * Holds one process-wide most probable activity, starting as UNKNOWN with 100 as its second
 * argument, which the getter hands out as is.
 */
package com.dorbefen.locationmanager.service;

import com.dorbefen.xms.g.location.DetectedActivity;

/**
 * Keeps the most probable activity; unknown until one has been detected.
 */
public class ActivityRecognitionService {
    private static DetectedActivity mostProbableActivity = new DetectedActivity(DetectedActivity.getUNKNOWN(), 100);

    public static DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
