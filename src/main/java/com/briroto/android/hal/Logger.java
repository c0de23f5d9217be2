/*
 * Forwards the library's log calls to an external logging SDK that is reached only through
 * reflection, so nothing here links to that SDK at compile time. initClasses resolves the SDK
 * classes, enum values and methods into static fields. init then uses them to initialize the SDK
 * with the chosen tracking consent and to build one remote logger instance. Each logging method
 * does nothing until that instance exists, and every reflective failure is written to the Android
 * log under logTag instead of being thrown. setTrackingConsent must run before init to change the
 * consent passed at initialization.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.util.Log;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a logging framework that forwards received output messages to the Datadog
 * logger, which is accessed through reflection.
 */
public class Logger implements GLogger
{
    /**
     * Filled by initClasses from the consent enum; the instance field trackingConsent holds one of
     * these.
     */
    private static Object consentPending;
    private static Object consentNotGranted;
    private static Object consentGranted;
    private static final String clientToken = "YOUR_DATADOG_CLIENT_TOKEN";
    private static final String environmentName = "production";
    private static final String logTag = "DataDogLogger";
    private static Class<?> datadogClass;

    /**
     * Static SDK entry points; they are invoked with datadogClass as receiver, which reflection
     * ignores for static methods.
     */
    private static Method initializeMethod;
    private static Method setUserInfoMethod;
    private static Method setVerbosityMethod;

    private static Class<?> loggerClass;
    private static Method debugMethod;
    private static Method infoMethod;
    private static Method warningMethod;
    private static Method errorMethod;
    private static Method wtfMethod;

    private static Constructor<?> loggerBuilderConstructor;
    private static Method setLogcatEnabledMethod;
    private static Method setDatadogLogsEnabledMethod;
    private static Method setNetworkInfoEnabledMethod;
    private static Method setServiceNameMethod;
    private static Method setLoggerNameMethod;
    private static Method buildMethod;

    private static Class<?> datadogConfigClass;
    private static Constructor<?> configBuilderConstructor;
    private static Method configBuildMethod;

    private static Class<?> trackingConsentClass;

    /**
     * Built once by init; while null, logging calls are silently skipped.
     */
    private Object datadogLogger;
    /**
     * Consent chosen by setTrackingConsent, or granted by default when init finds it unset.
     */
    private Object trackingConsent;

    @SuppressWarnings("unchecked")
    public static boolean initClasses()
    {
        try
        {
            // Consent values are taken by position in the enum, so its declaration order decides
            // which field gets granted, not granted and pending.
            trackingConsentClass = Class.forName("com.datadog.android.privacy.TrackingConsent");
            Object[] trackingConsentEnums = trackingConsentClass.getEnumConstants();
            consentGranted = trackingConsentEnums[0];
            consentNotGranted = trackingConsentEnums[1];
            consentPending = trackingConsentEnums[2];
            datadogConfigClass = Class.forName("com.datadog.android.DatadogConfig");

            Class<?> configBuilderClass = Class.forName("com.datadog.android.DatadogConfig$Builder");
            // The config builder is resolved by its two-String constructor, which init calls with
            // the client token and environment name.
            configBuilderConstructor = configBuilderClass.getConstructor(String.class, String.class);
            configBuildMethod = configBuilderClass.getMethod("build");

            datadogClass = Class.forName("com.datadog.android.Datadog");
            initializeMethod = datadogClass.getMethod("initialize", Context.class, trackingConsentClass, datadogConfigClass);
            setUserInfoMethod = datadogClass.getMethod("setUserInfo", String.class, String.class, String.class, Map.class);
            setVerbosityMethod = datadogClass.getMethod("setVerbosity", int.class);

            loggerClass = Class.forName("com.datadog.android.log.Logger");
            // Single-String overloads of the logger's level methods; the info method also serves
            // dump and notice.
            debugMethod = loggerClass.getMethod("d", String.class);
            infoMethod = loggerClass.getMethod("i", String.class);
            warningMethod = loggerClass.getMethod("w", String.class);
            errorMethod = loggerClass.getMethod("e", String.class);
            wtfMethod = loggerClass.getMethod("wtf", String.class);

            Class<?> loggerBuilderClass = Class.forName("com.datadog.android.log.Logger$Builder");
            loggerBuilderConstructor = loggerBuilderClass.getConstructor();
            setLogcatEnabledMethod = loggerBuilderClass.getMethod("setLogcatLogsEnabled", boolean.class);
            setDatadogLogsEnabledMethod = loggerBuilderClass.getMethod("setDatadogLogsEnabled", boolean.class);
            setNetworkInfoEnabledMethod = loggerBuilderClass.getMethod("setNetworkInfoEnabled", boolean.class);
            setServiceNameMethod = loggerBuilderClass.getMethod("setServiceName", String.class);
            setLoggerNameMethod = loggerBuilderClass.getMethod("setLoggerName", String.class);
            buildMethod = loggerBuilderClass.getMethod("build");
        }
        catch(Throwable t)
        {
            // Any missing class or method makes the whole resolution fail; fields already assigned
            // before the failure keep their values.
            Log.d(logTag, t.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void debug(String msg)
    {
        // Messages sent before a successful init are dropped, not queued.
        if(datadogLogger != null)
        {
            try
            {
                debugMethod.invoke(datadogLogger, msg);
            }
            catch(Throwable t)
            {
                Log.d(logTag, String.valueOf(t));
            }
        }
    }

    @Override
    public void dump(String msg)
    {
        if(datadogLogger != null)
        {
            try
            {
                // dump, info and notice all go out at the info level.
                infoMethod.invoke(datadogLogger, msg);
            }
            catch(Throwable t)
            {
                Log.d(logTag, String.valueOf(t));
            }
        }
    }

    @Override
    public void error(String msg)
    {
        if(datadogLogger != null)
        {
            try
            {
                errorMethod.invoke(datadogLogger, msg);
            }
            catch(Throwable t)
            {
                Log.d(logTag, String.valueOf(t));
            }
        }
    }

    @Override
    public void info(String msg)
    {
        if(datadogLogger != null)
        {
            try
            {
                infoMethod.invoke(datadogLogger, msg);
            }
            catch(Throwable t)
            {
                Log.d(logTag, String.valueOf(t));
            }
        }
    }

    @Override
    public void init(GContextHolder contextHolder)
    {
        // Returning early keeps a second init from reinitializing the SDK or replacing the logger.
        if(datadogLogger != null)
        {
            return;
        }

        // Classes are resolved again here even if setTrackingConsent already did so; failure
        // leaves datadogLogger null and the instance inert.
        if(!initClasses())
        {
            return;
        }

        try
        {
            // Without an earlier setTrackingConsent, the SDK starts with consent granted.
            if(this.trackingConsent == null)
            {
                this.trackingConsent = consentGranted;
            }

            Object configBuilder = configBuilderConstructor.newInstance(clientToken, environmentName);
            Object config = configBuildMethod.invoke(configBuilder);
            // The SDK is initialized with context, consent and config before a logger is built
            // from it.
            initializeMethod.invoke(datadogClass, contextHolder.getContext(), this.trackingConsent, config);

            Object loggerBuilder = loggerBuilderConstructor.newInstance();
            // Each builder setter returns the builder, so the result is reassigned; logcat output
            // is off, so entries reach only the SDK's own sink, with network info attached.
            loggerBuilder = setLogcatEnabledMethod.invoke(loggerBuilder, false);
            loggerBuilder = setDatadogLogsEnabledMethod.invoke(loggerBuilder, true);
            loggerBuilder = setNetworkInfoEnabledMethod.invoke(loggerBuilder, true);
            loggerBuilder = setServiceNameMethod.invoke(loggerBuilder, "briroto-sdk-logger");
            loggerBuilder = setLoggerNameMethod.invoke(loggerBuilder, "BrirotoSDK");
            this.datadogLogger = buildMethod.invoke(loggerBuilder);
        }
        catch(Throwable t)
        {
            // A failure at any step leaves datadogLogger null, so a later init call retries from
            // the start.
            Log.d(logTag, String.valueOf(t));
        }
    }

    @Override
    public void notice(String msg)
    {
        if(datadogLogger != null)
        {
            try
            {
                infoMethod.invoke(datadogLogger, msg);
            }
            catch(Throwable t)
            {
                Log.d(logTag, String.valueOf(t));
            }
        }
    }

    @Override
    public void reportCondition(String msg, GPrimitive data)
    {
        // Writes the message into the caller's primitive under Condition before serializing, so
        // data is changed in place and the whole map is logged as one JSON notice.
        data.put(Helpers.staticString("Condition"), msg);
        notice(JsonSerializer.toString(data));
    }

    @Override
    public void setTrackingConsent(String trackingConsent)
    {
        // Resolves the enum values first, so the constants below are set even when this runs
        // before init; only the consent used by the next successful init changes, and an existing
        // logger is not updated.
        initClasses();
        // Exempt and yes both map to granted, and no maps to not granted; any other value, null
        // included, falls through to pending.
        if(BrirotoConstants.USER_CONSENT_EXEMPT().equals(trackingConsent))
        {
            this.trackingConsent = consentGranted;
        }
        else if(BrirotoConstants.USER_CONSENT_YES().equals(trackingConsent))
        {
            this.trackingConsent = consentGranted;
        }
        else if(BrirotoConstants.USER_CONSENT_NO().equals(trackingConsent))
        {
            this.trackingConsent = consentNotGranted;
        }
        else
        {
            this.trackingConsent = consentPending;
        }
    }

    /**
     * Populate or update the UserInfo.
     *
     * @param identifier Unique user ID.
     * @param name User name.
     * @param email User email.
     * @param extra Custom user attributes.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setUserInfo(String identifier, String name, String email, GMap<String, String> extra)
    {
        // Copies the library's map into a java.util.Map, the parameter type the SDK method was
        // looked up with; a null extra sends an empty map.
        Map<String, String> props = new HashMap<>();
        if (extra != null)
        {
            for(Enumeration<String> e = extra.keys(); e.hasMoreElements(); )
            {
                String key = e.nextElement();
                props.put(key, extra.get(key));
            }
        }
        try
        {
            // If initClasses never succeeded, the Method is null, the call throws, and the error
            // only reaches the Android log.
            setUserInfoMethod.invoke(datadogClass, identifier, name, email, props);
        }
        catch(Throwable t)
        {
            Log.d(logTag, String.valueOf(t));
        }
    }

    @Override
    public void setVerbosity(int verbosity)
    {
        // Levels 1 to 3 map to INFO, 4 to WARN, 5 and 6 to ERROR, and any other value, 0 included,
        // to ASSERT; e.g. verbosity 4 passes Log.WARN.
        int priority = Log.ASSERT;
        switch(verbosity)
        {
            case 1:
            case 2:
            case 3:
                priority = Log.INFO;
                break;
            case 4:
                priority = Log.WARN;
                break;
            case 5:
            case 6:
                priority = Log.ERROR;
                break;
        }
        try
        {
            setVerbosityMethod.invoke(datadogClass, priority);
        }
        catch(Throwable t)
        {
            Log.d(logTag, String.valueOf(t));
        }
    }

    @Override
    public void warning(String msg)
    {
        if(datadogLogger != null)
        {
            try
            {
                warningMethod.invoke(datadogLogger, msg);
            }
            catch(Throwable t)
            {
                Log.d(logTag, String.valueOf(t));
            }
        }
    }

    @Override
    public void wtf(String msg)
    {
        if(datadogLogger != null)
        {
            try
            {
                wtfMethod.invoke(datadogLogger, msg);
            }
            catch(Throwable t)
            {
                Log.d(logTag, String.valueOf(t));
            }
        }
    }
}
