/*
 * Decides whether a plugin may run, and starts registered plugins by reflection. isAvailable reads
 * the plugin id that TSConfig stores for an event and maps it to a meta-data key. checkPlugin then
 * hashes that key with the app's package name and compares the result with the stored meta-data
 * value. If that check fails, an application flag read by reflection can still grant availability.
 * handleEvent stores the plugin for an event and runs this check, while loadPlugins maps each id
 * in a JSON object to a class and calls two of its methods. One shared instance holds the cached
 * results, and nothing here resets a true result.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates plugin keys against the app's meta-data and loads registered plugins.
 */
public class PluginLoader {
    /**
     * Used both as the value stored in TSConfig for an event and as the key into pluginClassNames.
     */
    public final static int PLUGIN_EVENT_ID = 1;

    private static PluginLoader instance;

    private static final String KEY_ONE = Application.qs("");
    private static final String KEY_TWO = Application.qs("");
    private static final String KEY_THREE = Application.qs("");

    /**
     * Maps plugin ids to the class names that invokePlugin loads. Only PLUGIN_EVENT_ID has an
     * entry, so any other id yields null.
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<>();
    static {
        pluginClassNames.put(PLUGIN_EVENT_ID, Application.qs(""));
    }

    /**
     * Final package-name segments that checkPlugin strips before a second digest attempt, so one
     * key also matches a package that differs only by one of these last segments.
     */
    private static final List<String> packageSuffixes = Arrays.asList(
        Application.qs(""),
        Application.qs(""),
        Application.qs(""),
        Application.qs(""),
        Application.qs(""),
        Application.qs(""),
        Application.qs("")
    );

    /**
     * loaded holds the isAvailable result, while flagCache stays null until isFlagSet computes it
     * once.
     */
    private Boolean loaded = false;
    private Boolean flagCache = null;

    /**
     * Creates the shared instance lazily; the synchronized createInstance checks again, so
     * concurrent first callers still end up with one object.
     */
    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private static synchronized PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    private void logError(String key, String value) {
        TSLog.logger.error(TSLog.error(key + Application.qs("") + value));
    }

    /**
     * Hashes the key, the package name and fixed extra text, then formats the digest as a string
     * whose width is built from twice the byte count (64 for a 32-byte digest). It compares that
     * string with expected, ignoring case. Any failure is logged and returns false rather than
     * throwing.
     */
    private boolean checkDigest(String plain, String input, String expected) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.qs(""));
        } catch (Exception e) {
            logError(Application.qs("") + input, plain);
            return false;
        }

        try {
            byte[] messageDigest = md.digest((input + Application.qs("") + plain + Application.qs("")+ Application.qs("")).getBytes(Application.qs("")));
            String digestHex = String.format(Application.qs("") + (messageDigest.length * 2) + Application.qs(""), new BigInteger(1, messageDigest));
            if (digestHex.equalsIgnoreCase(expected)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.qs("")));
        }
        return false;
    }

    /**
     * Returns null when the package lookup fails, when there is no meta-data bundle, or when the
     * entry is absent or is not a string.
     */
    private String readMetaData(Context context, String name) {
        String value;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return null;
            }
            value = ai.metaData.getString(name);
            if (value == null) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return value;
    }

    /**
     * Compares the digest of the package name and key with the value stored in the app's meta-data.
     */
    private boolean checkPlugin(Context context, String pluginKey) {
        // The final error log reports whichever package name was tried last, stripped or not.
        String plain = context.getPackageName();
        String cypher = readMetaData(context, pluginKey);
        if (cypher == null) {
            logError(Application.qs("") + pluginKey, Application.qs("") + pluginKey + Application.qs(""));
            return false;
        }
        try {
            if (checkDigest(plain, pluginKey, cypher)) {
                return true;
            }
            // Split package into parts, checking the last part for a suffix.
            // If found, remove it and try again
            String[] namespaceParts = plain.split(Application.qs(""));
            // Only the final segment is compared; a name with no separator has one segment, which
            // is the whole name.
            String lastSegment = namespaceParts[namespaceParts.length - 1];
            if (packageSuffixes.contains(lastSegment)) {
                // Rejoins every segment but the last, so the shorter name is checked against the
                // same key and stored value.
                plain = join(Arrays.asList(Arrays.copyOf(namespaceParts, namespaceParts.length - 1)), Application.qs(""));
                if (checkDigest(plain, pluginKey, cypher)) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.qs("")));
        }

        logError(Application.qs("") + pluginKey, plain);
        return false;
    }

    /**
     * Puts the delimiter only between neighbouring items: an empty list gives an empty string, and
     * one item gives that item alone.
     */
    private static String join(List<String> items, String delimiter) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item: items) {
            if (first) {
                first = false;
            } else {
                builder.append(delimiter);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Configures TSConfig with the plugin for the given eventId and then checks whether it is available.
     */
    public void handleEvent(Context context, int eventId) {

        // Other event ids are ignored. The result of isAvailable is discarded here but stays
        // cached in loaded.
        if (eventId == PLUGIN_EVENT_ID) {
            TSConfig config = TSConfig.getInstance(context);
            config.setPluginForEvent(PLUGIN_EVENT_ID, Application.qs(""));
            isAvailable(context);
        }
    }

    /**
     * Plugins that have been registered are invoked here.
     */
    public void loadPlugins(Context context, JSONObject plugins) {
        // Each value must be an integer id; a non-integer value is logged and skipped while the
        // remaining keys continue. An id with no class mapping passes null on, which the catch-all
        // in invokePlugin logs.
        Iterator<String> keys = plugins.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Integer pluginId = plugins.getInt(key);
                String className = pluginClassNames.get(pluginId);
                invokePlugin(context, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls a static method of the plugin class with the context, then invokes a no-argument
     * method on the returned object. Errors are logged.
     */
    private void invokePlugin(Context context, String className) {
        try {
            Class<?> cls = Class.forName(className);
            Class ctxClass[] = new Class[1];
            ctxClass[0] = Context.class;
            // Both methods are looked up before either call, so a missing method stops the plugin
            // before any of its code runs. m1 takes a Context and is invoked with the class as
            // receiver, which is ignored for a static method; m2 is then called on the object that
            // m1 returns.
            Method m1 = cls.getMethod(Application.qs(""), ctxClass);
            Method m2 = cls.getMethod(Application.qs(""));
            Object obj = m1.invoke(cls, context);
            m2.invoke(obj);
        } catch (ClassNotFoundException e) {
            Log.e(Application.qs(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.qs(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.qs(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.qs(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.qs(""), e.toString());
        }
    }

    /**
     * Checks the application's flags against a flag constant read by reflection; the result is cached.
     */
    private boolean isFlagSet(Context context) {
        // Later calls reuse the cached answer, including a false that came from a failed lookup.
        if (flagCache != null) {
            return flagCache;
        }

        String packageName = context.getPackageName();
        try {
            try {
                Field field = android.content.pm.ApplicationInfo.class.getDeclaredField(Application.qs(""));
                int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                int flag = field.getInt(field);
                // True when any bit of the reflected constant is also set in the application's
                // flags.
                flagCache = (flags & flag) != 0;
                return flagCache;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            // A reflection failure falls through to a cached false.
            flagCache = false;
            return flagCache;
        } catch (PackageManager.NameNotFoundException e) {
            flagCache = false;
            return flagCache;
        }

    }

    /**
     * Returns whether the configured plugin's key validates; a positive result is kept.
     */
    public boolean isAvailable(Context context) {
        // Only a false result is recomputed; once loaded is true, later calls return it without
        // reading TSConfig.
        if (!loaded) {
            TSConfig config = TSConfig.getInstance(context);
            // An id of zero or less skips the key check, and only PLUGIN_EVENT_ID maps to a key,
            // so other positive ids skip it too.
            int pluginId = config.getPluginForEvent(Application.qs(""));
            if (pluginId > 0) {
                String pluginKey = null;
                switch (pluginId) {
                    case PLUGIN_EVENT_ID:
                        pluginKey = Application.qs("");
                }
                if (pluginKey != null) {
                    loaded = checkPlugin(context, pluginKey);
                }
            }
            // When the key does not validate, the application flag can still make the plugin
            // available, and that true result is kept as well.
            if (!loaded && isFlagSet(context)) {
                loaded = true;
            }
        }
        return loaded;
    }
}
