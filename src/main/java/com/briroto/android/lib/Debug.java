/*
 * Static logging hub with levels from INFO (1) to NONE (7) and one current threshold shared by all
 * callers. init records the context holder once. start registers each core instance, and for the
 * first one it reads the level, device id and remote-logging flag from that instance's config and
 * creates the HAL logger; stop unregisters an instance. A message at or above the threshold is
 * split into lines, and each non-empty line gets a thread id, thread name and level letter before
 * going to the console. The whole message also goes to the logger when remote logging is on.
 * Errors reach the logger only after init and when DebugBase finds their origin in library code.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GLogger;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * This class contains static functions for sending debug information to
 * the HAL layer to get written to any i/o systems which have been setup
 * to receive logging information.
 *
 */
public class Debug
{
    public static final boolean RELEASE = true;

    public static final int INFO = 1;
    public static final int DUMP = 2;
    public static final int NOTICE = 3;
    public static final int WARNING = 4;
    public static final int ERROR = 5;
    public static final int CRITICAL = 6;
    public static final int NONE = 7;

    /**
     * log applies the same 0xFFFF mask, so bits above the low 16 never affect the level.
     */
    public static final int LEVEL_MASK = 0xFFFF;

    public static void dumpLocation(GLocation location)
    {
        // Dump output passes only when the threshold is DUMP (2) or INFO (1).
        boolean veryVerbose = (Debug.DUMP >= _currentLevel);
        if (!veryVerbose)
            return;
        String line = formatLocation(location);
        writeLines(Debug.DUMP, veryVerbose, line, false);
    }

    public static void dumpPackets(String packet)
    {
        if (null == packet) {
            return;
        }

        boolean veryVerbose = (Debug.DUMP >= _currentLevel);
        if (!veryVerbose) {
            return;
        }

        StringBuilder line = new StringBuilder(256);

        line.append(Helpers.staticString("vvvvvvvv Packet (Size: "));
        line.append(Helpers.toString(packet.length()));
        line.append(Helpers.staticString(") vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv"));
        writeLines(Debug.DUMP, veryVerbose, line.toString(), false);

        line.setLength(0);
        line.append(packet);
        writeLines(Debug.DUMP, veryVerbose, line.toString(), false);

        line.setLength(0);
        line.append(Helpers.staticString("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^"));
        writeLines(Debug.DUMP, veryVerbose, line.toString(), false);
    }

    public static void enableSignalHandlers(boolean enable)
    {
        // The flag changes only before init has stored a context holder; after that, calls have no
        // effect.
        if (_signalHandlersEnabled != enable)
        {
            if (_contextHolder == null)
            {
                _signalHandlersEnabled = enable;
            }
        }
    }

    public static void ex(boolean report)
    {
        // Delegates with a null throwable and false, so the report argument has no effect on what
        // happens.
        ex((Throwable) null, false);
    }

    public static String formatLocation(GLocation location)
    {
        StringBuilder line = new StringBuilder(80);

        // The leading newline makes writeLines' split yield an empty first line, which it skips,
        // so the record prints as one line; location must not be null.
        line.append("\n[Location] ts:");
        line.append(location.getTime());
        line.append(" lat:");
        line.append(location.getLatitude());
        line.append(" lng:");
        line.append(location.getLongitude());
        line.append(" sp:");
        line.append(location.getSpeed());
        line.append(" hd:");
        line.append(location.getBearing());
        line.append(" alt:");
        line.append(location.getAltitude());
        line.append(" hac:");
        line.append(location.getHAccuracy());

        return line.toString();
    }

    public static void init(GContextHolder contextHolder)
    {
        // The mutex serializes this with start, stop, updateLevels and writeLines, which share the
        // same static state.
        _mutex.block();

        try
        {
            // Only the first holder is kept; later calls leave the state unchanged.
            if (null == _contextHolder)
            {
                ReportHelper.contextHolder = contextHolder;
                _contextHolder = contextHolder;
                _writing = false;
                _remoteLoggingEnabled = false;
                // Get initial settings and override later when start logging.
                _currentLevel = Debug.NONE;
            }
        }
        catch (Exception ex)
        {
        }

        _mutex.unblock();
    }

    public static void log(int code, String msg)
    {
        // Example: 0x10004 masks to 4 and is treated as WARNING.
        code = code & 0xFFFF;

        if (code >= Debug.NONE)
        {
            return;
        }

        // Example: with the threshold at WARNING (4), INFO (1) is dropped and ERROR (5) is
        // written; NONE and above never reach this check.
        boolean verbose = (code >= _currentLevel);
        if (!verbose)
        {
            return;
        }

        writeLines(code, verbose, msg, false);
    }

    public static void overrideDebugLoggingLevel(int level)
    {
        // Setting _levelOverriden keeps start and updateLevels from replacing this level with the
        // config value.
        _currentLevel = level;

        // Override in the logger instance.
        GLogger logger = _logger;
        if (null != logger) {
            logger.setVerbosity(_currentLevel);
        }

        _levelOverriden = true;
    }

    public static void overrideLoggingLevels(int consoleLevel, int logLevel)
    {
        // The single threshold, shared by console and logger output, takes logLevel.
        _currentLevel = logLevel;

        // Override in the logger instance.
        GLogger logger = _logger;
        if (null != logger) {
            logger.setVerbosity(logLevel);
        }

        _levelOverriden = true;
    }

    public static void report(String name, String reason)
    {
        String notAvailable = Helpers.staticString("???");
        // Builds an assert-style report with the name, the reason, the current stack and binary
        // images, then passes it on as a non-fatal error.
        StringBuilder sb = new StringBuilder(0x1000);
        sb.append("\nException type:    AssertCondition");
        sb.append("\nException name:    ").append((name == null) ? notAvailable : name);
        sb.append("\nReason:            ").append((reason == null) ? notAvailable : reason);
        DebugBase.appendCurrentStack(sb);
        DebugBase.appendBinaryImages(sb);
        reportError(sb.toString(), Helpers.staticString("err"), false);
    }

    public static void reportCondition(String condition, GPrimitive extra)
    {
        // Let logger chose what to do with this callback.
        GLogger logger = _logger;
        if (null != logger) {
            logger.reportCondition(condition, extra);
        }
    }

    public static void reportError(String msg, String reason, boolean isFatal)
    {
        // Nothing is forwarded before init has stored a context holder, or when the message does
        // not originate in library code.
        if (null == _contextHolder)
        {
            return;
        }

        if (!DebugBase.originInBrirotoCode(msg))
        {
            return;
        }

        if (isFatal)
        {
            // State is saved before the critical log, so settings and user data are persisted even
            // if the logger call fails.
            saveBrirotoState();
            logToLogger(Debug.CRITICAL, msg);
        }
        else
        {
            logToLogger(Debug.ERROR, msg);
        }
    }

    public static void setUserInfo(String userId, String userVisisbleId, String groupId, GMap<String, String> keyValueUserProps)
    {
        GLogger logger = _logger;
        if (null != logger) {
            logger.setUserInfo(userId, userVisisbleId, groupId, keyValueUserProps);
        }
    }

    public static void start(GBrirotoPrivate briroto)
    {
        _mutex.block();

        try
        {
            boolean firstRun = false;

            // The vector is created on the first start, so only the first instance's config sets
            // the level, device id and remote flag.
            if (_glympses == null)
            {
                firstRun = true;
                _glympses = new GVector<GBrirotoPrivate>();
            }

            _glympses.addElement(briroto);

            // If this is the first run then set the verbosity leve for early logging.
            if (firstRun)
            {
                // Use the verbosity even before any user picks from the Settings screen.
                // Useful for the early startup issues.
                GConfigPrivate config = (GConfigPrivate) briroto.getConfig();
                if (!_levelOverriden)
                {
                    long newLevel = config.getDebugLevel();
                    _currentLevel = (int) newLevel;
                }

                // Save device identifier for later usage.
                ReportHelper.deviceId = config.getDeviceId();

                // Save whether remote logging was enabled.
                _remoteLoggingEnabled = config.isRemoteLoggingEnabled();

                // Create logger and start logging.
                _logger = HalFactory.createLogger();
                if (null != _logger)
                {
                    String scode = briroto.getConsentManager().getConsentState();

                    // Update consent.
                    _logger.setTrackingConsent(scode);

                    // Apply the level of logging we have
                    _logger.init(_contextHolder);
                    _logger.setVerbosity(_currentLevel);
                }
            }
        }
        catch (Exception ex)
        {
            // Do nothing here, because at this point the logger might not be initialized.
        }

        _mutex.unblock();
    }

    public static void stop(GBrirotoPrivate briroto)
    {
        _mutex.block();

        try
        {
            // If start never ran, _glympses is null and the exception is swallowed, so the mutex
            // is still released.
            _glympses.removeElement(briroto);
        }
        catch (Exception ex)
        {
            // Do nothing here, because at this point the logger might not be initialized.
        }

        _mutex.unblock();
    }

    public static void updateLevels(GConfigPrivate config)
    {
        _mutex.block();

        // Unlike start, this can change the level after the first instance, but an explicit
        // override still wins.
        if (!_levelOverriden)
        {
            long newLevel = config.getDebugLevel();
            // A level of 0 keeps the current level.
            if (0L != newLevel)
            {
                _currentLevel = (int)newLevel;
            }
        }

        _mutex.unblock();
    }

    public static void updateLoggingConsent(String scode)
    {
        // Update consent code.
        GLogger logger = _logger;
        if (null != logger) {
            logger.setTrackingConsent(scode);
        }
    }

    public static void ex(Throwable throwable, boolean report)
    {
        StringBuilder sb = new StringBuilder(0x1000);
        DebugBase.extractExceptionString(throwable, sb);

        String line = sb.toString();

        // The text first goes to the console at WARNING; with report set it then goes through
        // reportError as a non-fatal error.
        ex(line, report);

        if (report && line != null)
        {
            reportError(line, Helpers.staticString("err"), false);
        }
    }

    public static void ex(String line, boolean report)
    {
        if (null == line)
        {
            return;
        }

        // Exception text prints only when the threshold is WARNING (4) or lower.
        boolean verbose = (_currentLevel <= WARNING);
        if (!verbose)
        {
            return;
        }

        String exceptionSeparator = Helpers.staticString("#######################################################################");

        writeLines(WARNING, verbose, exceptionSeparator, true);
        writeLines(WARNING, verbose, line, true);
        writeLines(WARNING, verbose, exceptionSeparator, true);
    }

    public static boolean areSignalHandlersEnabled()
    {
        return _signalHandlersEnabled;
    }

    public static int getDebugLoggingLevel()
    {
        return _currentLevel;
    }

    public static int getLevel()
    {
        return _currentLevel;
    }

    public static void setRemoteLoggingEnabled(boolean enabled)
    {
        // Set flag (defaulted in the library to false).
        _remoteLoggingEnabled = enabled;
    }

    private static void logToLogger(int level, String msg)
    {
        // If allowed, also write consoles to the log.
        GLogger log = _logger;
        // Levels outside INFO to CRITICAL, such as NONE, fall through the switch and are not
        // logged.
        if ((null != log) && _remoteLoggingEnabled)
        {
            switch (level)
            {
                case Debug.INFO:
                    log.info(msg);
                    break;
                case Debug.DUMP:
                    log.dump(msg);
                    break;
                case Debug.NOTICE:
                    log.notice(msg);
                    break;
                case Debug.WARNING:
                    log.warning(msg);
                    break;
                case Debug.ERROR:
                    log.error(msg);
                    break;
                case Debug.CRITICAL:
                    log.wtf(msg);
                    break;
            }
        }
    }

    private static void writeLines(int level, boolean veryVerbose, String message, boolean isException)
    {
        // Simple reentrancy guard; not thread safe.
        if (_writing)
        {
            return;
        }

        // The guard drops nested calls made while a write is in progress; it does not queue them.
        _writing = true;

        _mutex.block();

        try
        {
            Concurrent.getTime();

            GVector<String> lines = Helpers.split(message, "\n");

            int linesLength = lines.length();
            for (int ii = 0; ii < linesLength; ++ii)
            {
                String line = lines.elementAt(ii);

                // Empty pieces, such as the one left by a leading or doubled newline, are skipped.
                if (Helpers.isEmpty(line))
                {
                    continue;
                }

                StringBuilder sb = new StringBuilder(256);
                sb.append('[');
                sb.append(Platform.getThreadId());
                sb.append("][");
                sb.append(Platform.getThreadName());
                sb.append("][");
                // The level indexes _levelCodes, so WARNING (4) prints 'W'; callers reach here
                // only with levels below NONE (7), which stay inside the seven-entry table.
                sb.append(_levelCodes[level]);
                sb.append("] ");
                sb.append(line);

                String finalString = sb.toString();

                // Every caller in this class passes true after its own threshold check, so each
                // non-empty line is written.
                if (veryVerbose)
                {
                    // Write to platform console.
                    DebugBase.writeConsole(isException, finalString);
                }
            }
        }
        catch (Exception ex)
        {
            // Logging should never cause an exception on its own.
        }

        // If allowed, also write the message to the log.
        logToLogger(level, message);

        _mutex.unblock();

        _writing = false;
    }

    private static long getCurrentTime()
    {
        long parentTime;
        int size = (_glympses == null) ? 0 : _glympses.size();
        if (size > 0)
        {
            // The most recently started instance supplies the time; with none registered the clock
            // from Concurrent is used.
            GBrirotoPrivate briroto = _glympses.elementAt(size - 1);
            parentTime = briroto.getTime();
        }
        else
        {
            parentTime = Concurrent.getTime();
        }

        return parentTime;
    }

    private static void saveBrirotoState()
    {
        try
        {
            // Only instances that are both started and active save their config and user state;
            // the catch sits outside the loop, so one failure stops the remaining saves.
            if (null != _glympses)
            {
                int size = _glympses.size();
                for (int ii = 0; ii < size; ++ii)
                {
                    GBrirotoPrivate briroto = _glympses.elementAt(ii);

                    if (briroto.isStarted() && briroto.isActive())
                    {
                        // Attempt to save any updated settings and user state to persist between core runs.
                        GConfigPrivate config = (GConfigPrivate) briroto.getConfig();
                        config.save();
                        GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();
                        userManager.save();
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    private static GContextHolder _contextHolder;
    private static boolean _remoteLoggingEnabled;
    /**
     * Starts at NONE, so nothing is logged until start, updateLevels or an override sets a lower
     * level.
     */
    private static int _currentLevel = Debug.NONE;
    private static boolean _writing;
    private static GMutex _mutex = HalFactory.createMutex();
    private static GLogger _logger;
    /**
     * Instances registered by start in order; getCurrentTime reads the last one.
     */
    private static GVector<GBrirotoPrivate> _glympses;
    /**
     * Set by either override method and never cleared here, so config levels are ignored from then
     * on.
     */
    private static boolean _levelOverriden;
    private static boolean _signalHandlersEnabled = true;

    /**
     * Indexed by level value: 1 INFO 'I', 2 DUMP 'D', 3 NOTICE 'N', 4 WARNING 'W', 5 ERROR 'E', 6
     * CRITICAL 'C'; index 0 has no level constant.
     */
    public static final char[] _levelCodes = { 'A', 'I', 'D', 'N', 'W', 'E', 'C' };
}
