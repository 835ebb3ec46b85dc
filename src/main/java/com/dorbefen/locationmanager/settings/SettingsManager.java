/*
 * Holds the configuration of a location-tracking component in static fields and mirrors it in
 * SharedPreferences. Each Message in settingDefinitions gives a field name, a type, a default, an
 * optional minimum, an optional setter name and some flags. loadSettings walks those definitions,
 * parses each value from a JSON config, passes it through an optional reflective setter, stores
 * the result in the static field of the same name and writes the value through one preferences
 * editor. saveSettings puts defaults back for entries that are missing from preferences or not
 * enabled, and buildSettingsJson and dumpSettings read the stored values back out for logging. A
 * separate check compares a digest of the package name with a manifest meta-data value and posts a
 * SettingsFailureEvent when they differ.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.ApiKeyChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.xms.g.location.DetectedActivity;
import com.dorbefen.xms.g.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dorbefen.locationmanager.logger.TSLog.error;
import static com.dorbefen.locationmanager.logger.TSLog.logger;
import static com.dorbefen.locationmanager.logger.TSLog.warn;
import static com.dorbefen.tslocationmanager.Application.qs;

/**
 * All state is static, so the whole process shares one set of settings and no method needs an
 * instance; preferences must be assigned before any method that reads or edits it runs.
 */
public class SettingsManager  {
    public static final long    debounceSeconds     = 5L;
    public static final float   defaultAccuracy     = 100.0F;
    public static final long    maxRecordAge        = 10000L;
    public static final int     defaultThreshold    = 75;
    public static final boolean debugDefault        = false;
    public static final int     defaultPriority     = 0;
    public static final boolean enableDebug         = false;
    public static final int     logVerbosity        = 1;
    public static final int     noValue             = -1;
    public static final boolean enableLog           = true;
    public static final boolean motionOnly          = false;
    public static final int     unsetValue          = -1;
    public static final boolean verbose             = false;
    public static final boolean enabledDefault      = true;
    public static final boolean enableMotion        = false;
    public static final boolean showNotification    = false;
    public static final int     unsetLevel          = -1;
    public static final boolean strictMode          = false;
    public static final int     defaultLogLevel     = 5;
    public static final int     defaultMaxHistory   = 3;
    public static final int     defaultLevel        = 0;
    public static final long    pollMillis          = 1000L;
    public static final long    timeoutMillis       = 10000L;
    public static final long    tickMillis          = 1000L;
    public static final boolean allowStop           = true;
    public static final boolean disabledDefault     = false;
    public static final long    zeroElapsed         = 0L;
    public static final int     maxPoints           = 25;

    public static final String keyPrefix = qs("");
    public static final String keySuffix = qs("");
    public static final String keyPrefixAlt = qs("");
    public static final String keyName = qs("");
    public static final String emptyKeyA = "";
    public static final String emptyKeyB = "";
    public static final String hashAlgorithm = qs("");
    public static final String emptyKeyC = "";
    public static final String emptyKeyD = "";
    public static final String signatureFormat = qs("");
    private static final String logTag = qs("");
    public static final String metaDataKey = qs("");
    public static final String emptyKeyE = "";
    public static final String emptyKeyF = "";
    public static final String packageSignature = qs("");

    public static final Float maxSpeedAccuracy = 100.0f;

    /**
     * List order sets the order in which loadSettings, saveSettings and buildSettingsJson visit
     * entries. Each definition's name must match a static field declared in this class, or
     * setFieldReflectively logs and skips it.
     */
    public static ArrayList<Message> settingDefinitions = new ArrayList<>();
    /**
     * Cleared at the start of every loadSettings and then filled with the names applied from that
     * config, so hasChangedKey reflects only the most recent load.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();

    private static SharedPreferences preferences;

    private static boolean initialized = false;
    /**
     * Set by markSignatureVerified as soon as a digest instance is obtained, before any
     * comparison, so it records that a digest was computed, not that it matched.
     */
    private static boolean signatureVerified = false;
    private static boolean hasSettings = false;
    private static boolean forceApply = false;
    /**
     * Set only by readMetaData when the manifest value exists; refreshSettings reads it together
     * with hasSettings and signatureVerified.
     */
    private static boolean metaDataFound = false;
    private static boolean debuggable = false;
    /**
     * Becomes true at the end of the first loadSettings and is not reset anywhere in this class.
     */
    private static boolean loaded = false;

    public static final Float minDistance = 10.0f;
    public static final Integer staleSeconds = 60;
    public static final Float defaultMultiplier = 1.0f;
    public static final Integer minAccuracy = 25;
    public static final Boolean disabled = Boolean.FALSE;
    public static final Integer attempts = 0;
    public static final Integer intervalMs = 60000;
    /**
     * Takes its value from attempts, so both start at 0.
     */
    public static final Integer initialAttempts = attempts;
    public static final String pendingToken = null;

    // Persistable settings, resolved by their preference key
    public static Boolean     autoStart, fastMode, stopOnTerminate, stopDetection, sticky, forceLogging;
    public static Boolean     logging, jsonLog, remoteLogging, batchSync;
    public static Boolean     notifying, autoSync, syncing, sendLogs, logSql;
    public static Boolean     headless, dirty, tracking;
    public static Boolean     highAccuracy, geofenceEnabled, usePowerSaving;
    /**
     * Starts at FALSE through the disabled constant, so getDebugEnabled can unbox it before any
     * load.
     */
    public static Boolean     debugEnabled = disabled;

    public static Integer     pendingExitCode, distanceFilterLevel;
    public static Integer     retryCount, retryLimit, retryDelay, stopTimeout, timeoutSeconds, maxBatchSize;
    public static Integer     geofenceRadius, autoSyncThreshold, heartbeatInterval, batchSize, maxRetries;
    /**
     * Starts at 5 so that getLogLevel, which loadSettings calls for TSLog, can unbox before a
     * value is applied; maxStoredLogs below starts at 3 for the same reason.
     */
    public static Integer     logLevel = defaultLogLevel;
    public static Integer     maxStoredLogs = defaultMaxHistory;
    public static Long        syncTimestamp, lastSyncTime, sampleWindow, locationStalenessMs, lastSyncElapsed, lastUpdateElapsed;

    public static Float       speedFactor, baseSpeed, speedThreshold, multiplier;

    public static ArrayList<Integer> activityTypes;

    public static String      notificationChannel;
    public static String      notificationTitle;
    public static String      notificationText;
    public static String      hostName;
    public static String      hostMode;
    public static String      appName;
    public static String      customAppName;
    public static String      serverUrl, clientToken, currentUrl, tokenSource;
    public static String      authToken, organizationId, username, userToken;

    public static JSONObject  headers, extras, templateJson;
    public static JSONArray   extraArray;

    /**
     * Builds the JSON only from keys actually present in preferences, so entries that were never
     * stored are left out rather than shown with their defaults. A key that JSONObject rejects is
     * logged and skipped, and the rest are still added.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();

        for (int i = 0; i < settingDefinitions.size(); i++) {
            Message definition = settingDefinitions.get(i);
            if (!preferences.contains(definition.name)) continue;

            Object value = readSetting(definition);
            if (definition.type == Message.TYPE_FLOAT) {
                // Goes through the float's string form so the JSON holds the short decimal: 0.1f
                // becomes 0.1 here, while plain widening would give 0.10000000149011612.
                value = Double.valueOf(value.toString());
            }
            try {
                json.put(definition.name, value);
            } catch (JSONException e) {
                e.printStackTrace();
                logger.error(error(qs("") + definition.name + qs("")), e);
            }
        }
        return json;
    }

    /**
     * Removes the characters matched by the first pattern, splits the rest, and compares each
     * token case-insensitively against five names that map to DetectedActivity constants. Tokens
     * that match nothing are logged and dropped. The order of the input is kept and duplicates are
     * not removed.
     */
    private static ArrayList<Integer> parseActivityTypes(String inputString) {
        ArrayList<Integer> results = new ArrayList<>();
        List<String> parts = Arrays.asList(inputString.replaceAll(qs(""),"").split(qs("")));

        int resultType;

        for(String activityType : parts) {
            if (activityType.equalsIgnoreCase(qs(""))) {
                resultType = DetectedActivity.getIN_VEHICLE();
            } else if (activityType.equalsIgnoreCase(qs(""))) {
                resultType = DetectedActivity.getON_BICYCLE();
            } else if (activityType.equalsIgnoreCase(qs(""))) {
                resultType = DetectedActivity.getON_FOOT();
            } else if (activityType.equalsIgnoreCase(qs(""))) {
                resultType = DetectedActivity.getRUNNING();
            } else if (activityType.equalsIgnoreCase(qs(""))) {
                resultType = DetectedActivity.getWALKING();
            } else {
                logger.warn(error(qs("") + activityType));
                continue;
            }
            results.add(resultType);
        }
        return results;
    }

    /**
     * On Android O (API 26) or later, this forces highAccuracy to TRUE. On older releases it
     * returns the current field, which throws if the field is still null.
     */
    private static boolean checkHighAccuracy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)   {
            highAccuracy = Boolean.TRUE;
        }
        return highAccuracy;
    }

    /**
     * Callers must check config.has first, because config.get throws JSONException for a missing
     * key. A JSON null (JSONObject.NULL equals null) yields the default.
     */
    private static Object parseSetting(JSONObject config, Message definition) throws JSONException {
        Object newValue = config.get(definition.name);
        if (newValue.equals(null)) return definition.defaultValue;

        try {
            // The typed getters of org.json coerce where they can, for example the string "42"
            // becomes 42 for an integer setting. String and JSON types have no case here and keep
            // the raw object.
            switch (definition.type) {
                case Message.TYPE_INTEGER:
                    newValue = config.getInt(definition.name);
                    break;
                case Message.TYPE_LONG:
                    newValue = config.getLong(definition.name);
                    break;
                case Message.TYPE_FLOAT:
                    newValue = (float) config.getDouble(definition.name);
                    break;
                case Message.TYPE_BOOLEAN:
                    newValue = config.getBoolean(definition.name);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            logger.warn(warn(qs("") + definition.name + qs("") + newValue + qs("") + definition.defaultValue + qs("")));
            return definition.defaultValue;
        }
        // The minimum must have the same boxed class as the parsed value, or the casts below throw
        // an uncaught ClassCastException. For example, an integer 3 with a minimum of 10 is logged
        // and replaced by 10. Boolean and string settings are never clamped.
        if (definition.minimum != null) {
            // Clamp to the definition's minimum value
            Object compare = null;
            switch (definition.type) {
                case Message.TYPE_INTEGER:
                    if (((Integer)newValue) < ((Integer)definition.minimum)) compare = definition.minimum;
                    break;
                case Message.TYPE_LONG:
                    if (((Long)newValue) < ((Long)definition.minimum)) compare = definition.minimum;
                    break;
                case Message.TYPE_FLOAT:
                    if (((Float)newValue) < ((Float)definition.minimum)) compare = definition.minimum;
                    break;
            }
            if (compare != null) {
                logger.warn(warn(qs("") + definition.name + qs("") + newValue + qs("") + compare));
                newValue = compare;
            }
        }
        return newValue;
    }

    /**
     * Every case returns its own value and any other value falls through to return minIndex, so
     * the result always equals the argument. A null argument throws NullPointerException when the
     * switch unboxes it.
     */
    private static Integer toActivityMode(Integer minIndex) {
        switch (minIndex) {
            case -2: return -2;
            case -1: return -1;
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
        }
        return minIndex;
    }

    public static boolean checkLicense(Context context) {
        return ApiKeyChecker.isLocationSupported(context);
    }

    public static void initLicense(Context context) {
        ApiKeyChecker.prepare(context);
    }

    /**
     * For each definition, the steps run in this order: parse, setter, field, editor, then record
     * the key. A JSONException skips only that definition. loaded becomes true even if some
     * entries failed.
     */
    private static void loadSettings(JSONObject config) {
        changedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < settingDefinitions.size(); i++) {
            Message definition = settingDefinitions.get(i);
            // Persistent definitions are skipped, so a config can never overwrite them through
            // this path.
            if (!definition.persistent && config.has(definition.name)) {
                try {
                    Object newValue = parseSetting(config, definition);
                    // The field gets the setter's return value, but writeSetting gets the parsed
                    // newValue. When a setter transforms its input, the field and the stored
                    // preference can therefore differ. A failed setter lookup stores null in the
                    // field.
                    setFieldReflectively(invokeSetter(newValue, definition), definition);
                    writeSetting(newValue, definition, editor);
                    changedKeys.add(definition.name);
                } catch (JSONException e) {
                    e.printStackTrace();
                    logger.error(error(qs("") + definition.name + qs("")), e);
                }
            }
        }
        // This runs after the loop so that TSLog uses the values just applied from this config.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxStoredLogs());

        // One apply for the whole batch writes all changed keys together and asynchronously.
        editor.apply();
        loaded = true;
    }

    /**
     * A null value is replaced by the default. With no setter name, the value passes through
     * unchanged.
     */
    private static Object invokeSetter(Object newValue, Message definition) {
        if (newValue == null) {
            newValue = definition.defaultValue;
        }

        if (definition.setterName == null) return newValue;

        try {
            Method setter = null;
            // Setters are looked up only for string, integer, long and float types. For any other
            // type with a setter name, setter stays null and the default is returned.
            // getDeclaredMethod matches exact parameter classes, so a setter must declare the
            // boxed type (Float, not float) to be found.
            switch (definition.type) {
                case Message.TYPE_STRING: {
                    setter = SettingsManager.class.getDeclaredMethod(definition.setterName, new Class[] {String.class});
                    break;
                }
                case Message.TYPE_INTEGER: {
                    setter = SettingsManager.class.getDeclaredMethod(definition.setterName, new Class[] {Integer.class});
                    break;
                }
                case Message.TYPE_LONG: {
                    setter = SettingsManager.class.getDeclaredMethod(definition.setterName, new Class[] {Long.class});
                    break;
                }
                case Message.TYPE_FLOAT: {
                    setter = SettingsManager.class.getDeclaredMethod(definition.setterName, new Class[] {Float.class});
                    break;
                }
            }

            if (setter != null) {
                // The class object is passed as the receiver, which Method.invoke ignores for a
                // static method. A void setter makes invoke return null, so a setter must return
                // the value it wants kept.
                newValue = setter.invoke(SettingsManager.class, newValue);
            } else {
                newValue = definition.defaultValue;
            }
        } catch (NoSuchMethodException e) {
            logger.error(error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            logger.error(error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            logger.error(error(e.getMessage()));
            e.printStackTrace();
            return null;
        }
        return newValue;
    }

    /**
     * getDeclaredField finds private fields, and the access check passes because the caller is
     * this same class. For a static field, the first argument of set is ignored. A value of the
     * wrong type throws IllegalArgumentException, which is not caught here.
     */
    private static void setFieldReflectively(Object newValue, Message definition) {
        Field field = null;
        try {
            field = SettingsManager.class.getDeclaredField(definition.name);
            field.set(field, newValue);
        } catch (NoSuchFieldException e) {
            logger.error(error(qs("") + definition.name));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            logger.error(error(qs("") + definition.name));
            e.printStackTrace();
        }
    }

    /**
     * Its primitive float parameter means invokeSetter's Float.class lookup would not find this
     * method.
     */
    private static void setBaseSpeed(float speed) {
        baseSpeed = speed;
    }

    private static float getMultiplier() {
        return multiplier;
    }

    private static String getTokenSource() {
        return tokenSource;
    }

    private static void setTokenSource(String tokenSource) {
        SettingsManager.tokenSource = tokenSource;
    }

    /**
     * Returns baseSpeed unchanged when distance is zero or less, or when power saving is on.
     * Otherwise distance is rounded to the nearest multiple of 5 and counted in steps of 5. For
     * example, distance 12 gives floor(2.4 + 0.5) = 2 steps, and with baseSpeed 10 and multiplier
     * 1 the result is 10 + 10·1·2 = 30; distance 13 gives 3 steps and 40.
     */
    private static float roundDistance(float distance) {
        if ((distance <= 0) || getUsePowerSaving()) return baseSpeed;
        float speedRound = (float)(Math.floor(distance / 5.0 + 0.5) * 5.0 / 5.0);
        if (speedRound < 0) speedRound = 0f;
        return baseSpeed + baseSpeed * multiplier * speedRound;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static Boolean hasChangedKey(String key) {
        return changedKeys.contains(key);
    }

    private static boolean checkSignature(Context context) {
        return validateSignature(context);
    }

    /**
     * The debuggable flag is recorded first because logFailure reads it to decide what to print.
     */
    private static boolean validateSignature(Context context) {
        debuggable = isDebuggable(context);
        String pkg = context.getPackageName();

        String metaSignature = readMetaData(context);
        String reason;
        // With no manifest value, both the reason and the package text are replaced before
        // logFailure runs.
        if (metaSignature == null) {
            reason = qs("");
            pkg = qs("");
        } else {
            verify:
            {
                MessageDigest md;
                try {
                    md = MessageDigest.getInstance(qs(""));
                } catch (Exception e) {
                    // If no digest instance can be obtained, the labeled break skips
                    // markSignatureVerified and the comparison and goes straight to the failure
                    // reason.
                    break verify;
                }
                markSignatureVerified();
                try {
                    String hashInput = pkg + qs("") + qs("");
                    byte[] digestBytes = md.digest(hashInput.getBytes(qs("")));
                    // The signum of 1 makes the digest read as a positive number, so a leading
                    // high bit never yields a minus sign in the formatted text.
                    BigInteger bigInt = new BigInteger(1, digestBytes);
                    // The width is twice the digest byte count, so an n-byte digest is padded to
                    // 2n characters and matches a manifest value that keeps leading zeros.
                    String computedHash = String.format(qs("") + (digestBytes.length * 2) + qs(""), bigInt);
                    // The comparison ignores case. A match returns at once without logging; a
                    // hashing exception is logged and ends in the failure branch.
                    if (computedHash.equalsIgnoreCase(metaSignature)) {
                        return true;
                    }
                } catch (Exception e) {
                    logger.error(error(qs("")));
                }
            }
            reason = qs("");
        }
        logFailure(reason, pkg);
        return false;
    }

    private static JSONObject getTemplateJson() {
        return templateJson;
    }

    /**
     * Only entries missing from preferences or whose definition is not enabled are reset. Each
     * default goes through the setter into the field and the editor. Entries that are already
     * stored and enabled are left as they are in both the field and preferences; they are not read
     * back.
     */
    private static void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < settingDefinitions.size(); i++) {
            Message definition = settingDefinitions.get(i);
            if (!preferences.contains(definition.name) || !definition.enabled) {
                setFieldReflectively(invokeSetter(definition.defaultValue, definition), definition);
                writeSetting(definition.defaultValue, definition, editor);
            }
        }
        editor.apply();
    }

    private static boolean getStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean getNotifying() {
        return notifying;
    }

    private static boolean getAutoStart() {
        return autoStart;
    }

    private static boolean getGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static void clearStoredSettings() {
    }

    private static void markSignatureVerified() {
        signatureVerified = true;
    }

    /**
     * When forceApply is set, the check runs again and its result is ignored. Otherwise, a
     * non-debuggable build falls back to defaults if any of the three flags is false. A debuggable
     * build never resets here.
     */
    private static void refreshSettings(Context context) {
        if (forceApply) {
            validateSignature(context);
        } else if (!isDebuggable(context) && (!hasSettings || !signatureVerified || !metaDataFound)) {
            saveSettings();
        }
    }

    private static void setExtrasUnused() {
    }

    /**
     * Unlike loadSettings, this and the setters below write the field and its preference at once,
     * each with its own apply.
     */
    private static void setCurrentUrl(String currentUrl) {
        SettingsManager.currentUrl = currentUrl;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(qs(""), SettingsManager.currentUrl);
        editor.apply();
    }

    /**
     * The parameter is unboxed for putFloat, so passing null throws NullPointerException.
     */
    private static void setSpeedFactor(Float speedFactor) {
        SettingsManager.speedFactor = speedFactor;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(qs(""), SettingsManager.speedFactor);
        editor.apply();
    }

    private static void setLastUpdateElapsed(long elapsed) {
        lastUpdateElapsed = elapsed;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(qs(""), lastUpdateElapsed);
        editor.apply();
    }

    private static void setPendingExitCode(Integer code) {
        pendingExitCode = code;
    }

    private static Integer getPendingExitCode() {
        return pendingExitCode;
    }

    private static void setInitialized(boolean value) {
        initialized = value;
    }

    /**
     * newValue must have the boxed class matching the definition type, or the cast throws
     * ClassCastException. A null number or boolean throws on unboxing. A null string is allowed,
     * and SharedPreferences treats putString with null as removing the key. JSON values are stored
     * as their text, and readSetting parses that text back.
     */
    private static void writeSetting(Object newValue, Message definition, SharedPreferences.Editor editor) {
        switch (definition.type) {
            case Message.TYPE_INTEGER: {
                editor.putInt(definition.name, (Integer)newValue);
                break;
            }
            case Message.TYPE_STRING: {
                editor.putString(definition.name, newValue == null ? null : newValue.toString());
                break;
            }
            case Message.TYPE_BOOLEAN: {
                editor.putBoolean(definition.name, (Boolean)newValue);
                break;
            }
            case Message.TYPE_LONG: {
                editor.putLong(definition.name, (Long)newValue);
                break;
            }
            case Message.TYPE_FLOAT: {
                editor.putFloat(definition.name, (Float)newValue);
                break;
            }
            case Message.TYPE_JSON_ARRAY:
            case Message.TYPE_JSON_OBJECT: {
                editor.putString(definition.name, newValue.toString());
                break;
            }
        }
    }

    private static boolean isInitialized() {
        return initialized;
    }

    /**
     * Unboxes dirty, so it must be assigned before this is called.
     */
    private static boolean isPendingRestart() {
        return dirty && !initialized;
    }

    private static void setSticky(boolean sticky)
    {
        SettingsManager.sticky = sticky;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(qs(""), sticky);
        editor.apply();
    }

    private static Integer getRetryDelay() {
        return retryDelay;
    }

    private static String getDisplayName() {
        // customAppName must be non-null. An empty name falls back to appName.
        return (!customAppName.isEmpty()) ? customAppName : appName;
    }

    /**
     * Maps -2, -1 and 0 to high accuracy, 10 to balanced, 100 to low power, and 1000 and 3000 to
     * no power. Any other value, such as 50, also gets balanced.
     */
    private static Integer toLocationPriority(Integer offsetSetting) {
        switch (offsetSetting) {
            case -2:
            case -1:
            case 0:
                return LocationRequest.getPRIORITY_HIGH_ACCURACY();
            case 10:
                return LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
            case 100:
                return LocationRequest.getPRIORITY_LOW_POWER();
            case 1000:
            case 3000:
                return LocationRequest.getPRIORITY_NO_POWER();
            default:
                return LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
        }
    }

    private static boolean getDebugEnabled() {
        return debugEnabled;
    }

    private static String getNotificationChannel() {
        return notificationChannel;
    }

    private static boolean getLogging() {
        return logging;
    }

    private static boolean getHeadless() {
        return headless;
    }

    /**
     * Each default is cast to the definition type. A stored value of another type makes the
     * SharedPreferences getter throw ClassCastException, which is caught and yields the default. A
     * JSON default must be non-null, because its toString is called before parsing.
     */
    private static Object readSetting(Message definition) {

        Object settingValue = null;

        try {
            switch (definition.type) {
                case Message.TYPE_BOOLEAN:
                    settingValue = preferences.getBoolean(definition.name, (Boolean)definition.defaultValue);
                    break;
                case Message.TYPE_FLOAT:
                    settingValue = preferences.getFloat(definition.name, (Float)definition.defaultValue);
                    break;
                case Message.TYPE_LONG:
                    settingValue = preferences.getLong(definition.name, (Long)definition.defaultValue);
                    break;
                case Message.TYPE_INTEGER:
                    settingValue = preferences.getInt(definition.name, (Integer)definition.defaultValue);
                    break;
                case Message.TYPE_STRING:
                    settingValue = preferences.getString(definition.name, definition.defaultValue == null ? null : definition.defaultValue.toString());
                    break;
                case Message.TYPE_JSON_OBJECT:
                    try {
                        settingValue = new JSONObject(preferences.getString(definition.name, definition.defaultValue.toString()));
                    } catch (JSONException e) {
                        logger.error(error(qs("") + definition.name));
                        settingValue = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case Message.TYPE_JSON_ARRAY:
                    try {
                        settingValue = new JSONArray(preferences.getString(definition.name, definition.defaultValue.toString()));
                    } catch (JSONException e) {
                        logger.error(error(qs("") + definition.name));
                        settingValue = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            logger.warn(warn(qs("") + definition.name + qs("")));
            settingValue = definition.defaultValue;
        }
        return settingValue;
    }

    /**
     * An empty URL is reported as null, so callers need only one check. serverUrl itself must not
     * be null.
     */
    private static String getServerUrl() {
        return (!serverUrl.isEmpty()) ? serverUrl : null;
    }

    private static boolean getBatchSync() {
        return batchSync;
    }

    private static long getSyncTimestamp() {
        return syncTimestamp;
    }

    private static void setFastMode(boolean fastMode)
    {
        SettingsManager.fastMode = fastMode;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(qs(""), fastMode);
        editor.apply();
    }

    private static void setAutoStart(Boolean autoStart)
    {
        SharedPreferences.Editor editor = preferences.edit();
        SettingsManager.autoStart = autoStart;
        editor.putBoolean(qs(""), autoStart);
        editor.apply();
    }

    private static boolean getSticky() {
        return sticky;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static String getClientToken() {
        return (!clientToken.isEmpty()) ? clientToken : null;
    }

    private static JSONArray getExtraArray() {
        return extraArray;
    }

    /**
     * currentUrl must be non-null. The comparison ignores case.
     */
    private static boolean isUrlUnset()
    {
        return currentUrl.equalsIgnoreCase(qs(""));
    }

    /**
     * Reads a static int constant of ApplicationInfo by reflection (the object argument of getInt
     * is ignored for static fields) and tests that bit in the app's flags. Any lookup failure
     * returns false.
     */
    private static boolean isDebuggable(Context context) {
        String pkg = context.getPackageName();
        try {
            Field flags;
            try {
                flags = ApplicationInfo.class.getDeclaredField(qs(""));
            } catch (NoSuchFieldException e) {
                logger.error(error(e.getMessage()));
                return false;
            }

            PackageManager pm  = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
            try {
                return ((appInfo.flags & flags.getInt(flags)) != 0);
            } catch (IllegalAccessException e) {
                logger.error(error(e.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * metaDataFound is set only when the value exists. When the value is absent, the method
     * returns null and leaves the flag as it was.
     */
    private static String readMetaData(Context context) {
        try {
            String pkg = context.getPackageName();
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            String metaSignature = applicationInfo.metaData.getString(qs(""));
            if (metaSignature == null) return null;
            metaDataFound = true;
            return metaSignature;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static JSONObject getHeaders() {
        return headers;
    }

    private static boolean getFastMode() {
        return fastMode;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static boolean getForceLogging() {
        return forceLogging;
    }

    /**
     * toString(2) pretty-prints with a two-space indent. If building the JSON fails, only the
     * header and trailer are logged.
     */
    private static void dumpSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(qs("")));

        try {
            sb.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sb.append(qs(""));
        logger.info(sb.toString());
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static String getHostName () {
        return hostName;
    }

    private static String getAppName() {
        return appName;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static boolean getJsonLog() {
        return jsonLog;
    }

    private static JSONObject getExtras() {
        return extras;
    }

    private static Integer getGeofenceRadius() {
        return geofenceRadius;
    }

    /**
     * When debuggable, tag and info are replaced by fixed text before use. The same pair goes to
     * the Android log and into the SettingsFailureEvent posted on the default EventBus, so
     * subscribers see exactly what was logged.
     */
    private static void logFailure(String tag, String info) {
        if (debuggable) {
            tag = qs("");
            info = qs("");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(tag));
        sb.append(TSLog.boxRow(info));
        Log.i(qs(""), sb.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(tag, info));
    }

    /**
     * Any value other than the two accepted ones (compared ignoring case) is logged and
     * overwritten in the field, so later calls return the replacement without warning again. A
     * null hostMode throws.
     */
    private static String getHostMode() {
        if (!hostMode.equalsIgnoreCase(qs("")) && !hostMode.equalsIgnoreCase(qs(""))) {
            logger.warn(warn(qs("") + hostMode));
            hostMode = qs("");
        }
        return hostMode;
    }

    private static boolean getAutoSync() {
        return autoSync;
    }

    private static long getLocationStalenessMs() {
        return locationStalenessMs;
    }

    /**
     * Both tracking and distanceFilterLevel must be assigned, because each is unboxed.
     */
    private static boolean hasDistanceFilter() {
        return tracking && (distanceFilterLevel.intValue() != 0);
    }

    private static long getLastTimestamp() {
        return lastSyncTime;
    }

    private static boolean getStopDetection() {
        return stopDetection;
    }

    private static boolean getRemoteLogging() {
        return remoteLogging;
    }

    private static long getLastUpdateElapsed() {
        return lastUpdateElapsed;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static String getNotificationText() {
        // A null text is replaced by a fixed fallback string and the field is left null.
        return notificationText == null ? qs("") : notificationText;
    }

    private static Integer getRetryLimit() {
        return retryLimit;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxStoredLogs() {
        return maxStoredLogs;
    }

    private static int getBatchSize() {
        return batchSize;
    }

    private static int getAutoSyncThreshold() {
        return autoSyncThreshold;
    }

    private static Integer getDistanceFilterLevel() {
        return distanceFilterLevel;
    }

    private static String getOrganizationId() {
        return organizationId;
    }

    private static Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    private static String getUsername() {
        return username;
    }

    private static String getUserToken() {
        return userToken;
    }

    private static Float getSpeedFactor() {
        return speedFactor;
    }

    private static boolean getSyncing() {
        return syncing;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    private static boolean getSendLogs() {
        return sendLogs;
    }

    private static boolean getLogSql() {
        return logSql;
    }

    private static long getLastSyncElapsed() {
        return lastSyncElapsed;
    }

    private static String getCurrentUrl() {
        return currentUrl;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static boolean getUsePowerSaving() {
        return usePowerSaving;
    }

    private static float getBaseSpeed() {
        return baseSpeed;
    }

    private static long getSampleWindow() {
        return sampleWindow;
    }

    /**
     * Lets callers tell whether a config has been applied yet. It stays true after the first
     * loadSettings.
     */
    public static boolean isLoaded() {
        return loaded;
    }

}
