/*
 * Decides whether location features may run for the current app by comparing a key from the app's
 * manifest metadata with a digest built from a prefix and the package name. isLocationSupported
 * runs checkApiKey on the first call and again after any failed check, keeping the outcome in the
 * static flags checked, keyValid and apiKeyFound. A debuggable app is allowed whatever the key
 * says. checkApiKey picks its prefix by probing which host classes are on the classpath, reads the
 * key through readApiKey and checks it with verifySignature, which hashes through computeDigest by
 * reflection. Failures are logged as a boxed message and also handed to an ErrorNotifier posted on
 * the main thread.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.utils.GlobalEnvSetting;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ApiKeyChecker {
    /**
     * Created on first use by getMainHandler and then reused for every error notification.
     */
    private static Handler mainHandler;
    // Package-name suffixes that are stripped off before a second verification attempt.
    private static final List<String> KNOWN_SUFFIXES = Arrays.asList(Application.qs(""), Application.qs(""), Application.qs(""), Application.qs(""), Application.qs(""), Application.qs(""), Application.qs(""));
    /**
     * Set true by markChecked before verification runs; the failure paths set it back to false for
     * non-debuggable apps, so the next isLocationSupported call repeats the whole check.
     */
    private static boolean checked = false;
    /**
     * Set only by readApiKey, and only when a key was actually read; it is never set back to
     * false.
     */
    private static boolean apiKeyFound = false;
    private static boolean keyValid = false;

    public static String getServiceName() {
        // The nested conditional returns the value for the first host check that succeeds, so the
        // order of the checks decides the result when several host classes are present.
        return Application.qs(hasFirstHostClasses() ? "" : hasSecondHostClasses() ? "" : hasThirdHostClasses() ? "" : hasFourthHostClasses() ? "" : hasFifthHostClasses() ? "" : "");
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Runs the check eagerly so its logging and error reporting happen early; the result is
     * discarded.
     */
    public static void prepare(Context context) {
        isLocationSupported(context);
    }

    public static boolean isLocationSupported(Context context) {
        if (!checked) {
            keyValid = checkApiKey(context);
        }
        // A debuggable app passes even with no key; otherwise checked, keyValid and apiKeyFound
        // must all be true, so a key that was found but failed verification still returns false.
        return isDebuggable(context) || (checked && keyValid && apiKeyFound);
    }

    // The host environment is detected by the presence of known classes.
    private static boolean hasFirstHostClasses() {
        return isClassPresent(Application.qs("")) || isClassPresent(Application.qs(""));
    }

    private static boolean hasSecondHostClasses() {
        return isClassPresent(Application.qs(""));
    }

    private static boolean hasThirdHostClasses() {
        return isClassPresent(Application.qs("")) || isClassPresent(Application.qs(""));
    }

    private static boolean hasFourthHostClasses() {
        return isClassPresent(Application.qs("")) || isClassPresent(Application.qs(""));
    }

    private static boolean hasFifthHostClasses() {
        return isClassPresent(Application.qs(""));
    }

    /**
     * Class.forName also initializes the class when it is found; only ClassNotFoundException is
     * turned into false.
     */
    private static boolean isClassPresent(String token) {
        try {
            Class.forName(token);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static boolean verifySignature(String packageName, String prefix, String expectedDigest) {
        byte[] bytes = computeDigest(prefix + Application.qs("") + packageName + Application.qs("") + Application.qs(""));

        if (bytes != null) {
            // The number spliced into the format string is twice the digest length, e.g. 64 for a
            // 32-byte digest, and BigInteger with signum 1 reads the bytes as an unsigned value so
            // a set top bit cannot make it negative.
            String format = Application.qs("").toString() + bytes.length * 2 + Application.qs("");
            BigInteger bi = new BigInteger(1, bytes);
            String digest = String.format(format, bi);
            return digest.equalsIgnoreCase(expectedDigest);
        }
        return false;
    }

    private static String readApiKey(Context context) {
        String key = null;
        try {
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is required, otherwise info.metaData is not filled in; null metadata
            // returns null without setting apiKeyFound.
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }

            // Which metadata entry holds the key depends on the service environment: under GMS two
            // entries are tried in order and the first present wins, under HMS one is tried, and
            // with neither the key stays null.
            if (GlobalEnvSetting.isGms()) {
                if (metaData.containsKey(Application.qs(""))) {
                    key = metaData.getString(Application.qs(""));
                } else if (metaData.containsKey(Application.qs(""))) {
                    key = metaData.getString(Application.qs(""));
                }
            } else if (GlobalEnvSetting.isHms()) {
                // HMS key.
                if (metaData.containsKey(Application.qs(""))) {
                    key = metaData.getString(Application.qs(""));
                }
            }

            if (key == null) {
                return null;
            }
            apiKeyFound = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            reportError(context, Application.qs(""), e.getMessage());
        }
        return null;
    }

    private static byte[] computeDigest(String input) {
        byte[] bytes = null;
        try {
            // The digest class, its factory method taking a String and its hash method taking a
            // byte array are all looked up by reflection; any failure is logged and null is
            // returned, which makes verifySignature return false.
            Class digestClass = Class.forName(Application.qs(""));
            Class paramTypes[] = { String.class };
            Method factoryMethod = digestClass.getMethod(Application.qs(""), paramTypes);
            Class paramTypes2[] = { byte[].class };
            Method hashMethod = digestClass.getMethod(Application.qs(""), paramTypes2);
            Object digester = factoryMethod.invoke(digestClass, Application.qs(""));
            Object params[] = { input.getBytes(Application.qs("")) };
            bytes = (byte[]) hashMethod.invoke(digester, params);
        } catch (ClassNotFoundException e) {
            Log.e(Application.qs(""), Application.qs("").toString() + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.qs(""), Application.qs("").toString() + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.qs(""), Application.qs("").toString() + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.qs(""), Application.qs("").toString() + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.qs(""), Application.qs("").toString() + e.getMessage());
        }
        return bytes;
    }

    private static boolean checkApiKey(Context context) {
        String prefix;
        // The provider number is only written to the debug log; it keeps the value 4 for HMS and
        // for the branch where the second host classes exist.
        int provider = 4;

        // HMS is tested first, so it decides the prefix even when host classes are also present.
        if (GlobalEnvSetting.isHms()) {
            prefix = Application.qs("");
        } else if (hasFirstHostClasses()) {
            prefix = Application.qs("");
            provider = 3;
        } else if (!hasSecondHostClasses()) {
            if (hasThirdHostClasses()) {
                prefix = Application.qs("");
                provider = 1;
            } else if (hasFourthHostClasses()) {
                prefix = Application.qs("");
                provider = 2;
            } else if (hasFifthHostClasses()) {
                prefix = Application.qs("");
                provider = -1;
            } else {
                prefix = Application.qs("");
                provider = -2;
            }
        } else {
            prefix = Application.qs("");
        }

        TSLog.logger.debug(Application.qs("") + provider);

        String pkgName = context.getPackageName();
        String expectedDigest = readApiKey(context);
        boolean isDebuggable = isDebuggable(context);

        // Marking before verification means a successful check leaves checked true; each failure
        // path below decides whether to clear it again.
        markChecked();

        boolean verified = false;
        if (expectedDigest != null) {
            try {
                verified = verifySignature(pkgName, prefix, expectedDigest);
                if (!verified) {
                    // Retry without a known suffix at the end of the package name.
                    String[] segments = pkgName.split(Application.qs(""));
                    String lastSegment = segments[segments.length-1];
                    if (KNOWN_SUFFIXES.contains(lastSegment)) {
                        String[] fudgedSegments = Arrays.copyOf(segments, segments.length-1);
                        String fudgedName = join(Arrays.asList(fudgedSegments), Application.qs(""));
                        verified = verifySignature(fudgedName, prefix, expectedDigest);
                    }
                }
            } catch (Exception e) {
                // Any exception during either attempt is logged and leaves verified false, so it
                // is treated as a failed key.
                Log.e(Application.qs(""), TSLog.error(Application.qs("") + e.getMessage()));
            }

            if (!verified) {
                String message = Application.qs("") + expectedDigest;
                reportError(context, Application.qs(""), message);

                // Clearing checked for a non-debuggable app makes every later isLocationSupported
                // call verify again and report the error again.
                if (!isDebuggable) {
                    checked = false;
                }
                return false;
            }
            return true;
        } else {
            String title = Application.qs("");
            // The message text has a placeholder replaced by wording chosen for HMS or for the
            // other environment.
            String message = Application.qs("").replace(Application.qs(""), Application.qs(GlobalEnvSetting.isHms() ? "" : ""));
            reportError(context, title, message);

            if (!isDebuggable) {
                checked = false;
            }
            return false;
        }
    }

    private static void reportError(Context context, String plugin, String message) {
        StringBuffer sb = new StringBuffer();
        String pkg = context.getPackageName();
        sb.append(TSLog.header(plugin + Application.qs("") + pkg));
        sb.append(TSLog.boxRow(message));

        // The extra row is added only for debuggable apps.
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.qs("")));
        }
        sb.append(Application.qs(""));
        String out = sb.toString();
        Log.e(Application.qs(""), out);

        // Posting to the main handler makes the notifier run on the main looper whatever thread
        // made the check.
        getMainHandler().post(new ErrorNotifier(context, plugin, message));
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            try {
                // A static int constant of ApplicationInfo is looked up by name and tested as a
                // bit in info.flags; a reflection failure or a missing package returns false, so
                // the app is treated as not debuggable.
                Field f = ApplicationInfo.class.getDeclaredField(Application.qs(""));
                int fval = f.getInt(f);
                return (info.flags & fval) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    private static void markChecked() {
        checked = true;
    }

    /**
     * The delimiter goes only between items, so an empty list gives an empty string and a single
     * item comes back unchanged.
     */
    private static String join(List<String> list, String delim) {
        StringBuilder buffer = new StringBuilder();
        boolean isFirst = true;

        for (String item : list) {
            if (isFirst) {
                isFirst = false;
            } else {
                buffer.append(delim);
            }
            buffer.append(item);
        }

        return buffer.toString();
    }
}
