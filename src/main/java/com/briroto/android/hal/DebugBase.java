package com.briroto.android.hal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.briroto.android.debug.ActivityOMExplorer;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The platform half of the library's debugging: console output, stack and exception text, device
 * sections of reports, and the debug explorer.
 */
public class DebugBase
{
    /**
     * Every line goes to the system log under this one tag, so a logcat filter on it shows all
     * library output.
     */
    private static final String CONSOLE_TAG = "Briroto";

    /**
     * Frames of library code start with this; a report is only of interest when one does.
     */
    private static final String LIBRARY_PACKAGE = "com.briroto.android.";

    private DebugBase()
    {
    }

    /**
     * Writes one line to the system log, as an error for exception text and as info otherwise.
     */
    public static void writeConsole(boolean isException, String line)
    {
        // Log.println rejects a null message, so a null line is dropped here.
        if (null == line)
        {
            return;
        }
        Log.println(isException ? Log.ERROR : Log.INFO, CONSOLE_TAG, line);
    }

    /**
     * Logs the Java heap use and the native heap size, after label when one is given.
     */
    public static void logMemory(String label)
    {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is what the runtime has claimed minus its free part: 48 MB claimed with 12
        // MB free gives 36864 KB.
        long used = runtime.totalMemory() - runtime.freeMemory();
        StringBuilder sb = new StringBuilder(128);
        sb.append("[Memory]");
        if (!Helpers.isEmpty(label))
        {
            sb.append(' ').append(label);
        }
        // The max is how far the heap may grow, not what it holds now; the native figure counts
        // allocations outside the Java heap.
        sb.append(" heap used: ").append(used / 1024).append(" KB of ").append(runtime.maxMemory() / 1024)
          .append(" KB, native: ").append(android.os.Debug.getNativeHeapAllocatedSize() / 1024).append(" KB");
        Debug.log(Debug.DUMP, sb.toString());
    }

    /**
     * Logs an intent's action, data, type, flags and every extra.
     */
    public static void dumpIntent(Intent intent)
    {
        if (null == intent)
        {
            Debug.log(Debug.DUMP, "[Intent] null");
            return;
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("[Intent] action: ").append(intent.getAction());
        sb.append("\n  data: ").append(intent.getDataString());
        sb.append("\n  type: ").append(intent.getType());
        sb.append("\n  flags: 0x").append(Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (null != extras)
        {
            for (String key : extras.keySet())
            {
                // Each value is read whatever its type; arrays print as their type and hash, not
                // their contents.
                sb.append("\n  extra ").append(key).append(": ").append(extras.get(key));
            }
        }
        Debug.log(Debug.DUMP, sb.toString());
    }

    /**
     * Appends the device, OS and app lines of a report, in the "Name:   value" layout of the
     * report's properties.
     */
    public static void appendReport(Context context, StringBuilder sb)
    {
        // Every label is padded so that values start at column 20; new labels must keep that
        // width.
        sb.append("\nOS:                ").append(Platform.getOsName()).append(' ').append(Platform.getOsVersion())
          .append(" (API ").append(Build.VERSION.SDK_INT).append(')');
        sb.append("\nDevice:            ").append(Platform.getDeviceName());
        sb.append("\nBrand:             ").append(Platform.getDeviceBrand());
        sb.append("\nLocale:            ").append(Platform.getLanguage()).append('_').append(Platform.getRegion());
        sb.append("\nTime Zone:         ").append(java.util.TimeZone.getDefault().getID());
        // Without a context only the device lines are written; the app lines and system memory
        // need one.
        if (null != context)
        {
            sb.append("\nApp Id:            ").append(Platform.getAppId(context));
            sb.append("\nApp Name:          ").append(Platform.getAppName(context));
            sb.append("\nApp Version:       ").append(Platform.getAppVersion(context));
            // A failure reading system memory only leaves that line out, and the rest of the
            // report is still written.
            try
            {
                ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                if (null != manager)
                {
                    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                    manager.getMemoryInfo(info);
                    // Bytes become whole megabytes, rounded down: 3.5 GB available gives 3584 MB.
                    sb.append("\nMemory Available:  ").append(info.availMem / (1024 * 1024)).append(" MB of ")
                      .append(info.totalMem / (1024 * 1024)).append(" MB").append(info.lowMemory ? " (low)" : "");
                }
            }
            catch (Throwable t)
            {
            }
        }
        Runtime runtime = Runtime.getRuntime();
        sb.append("\nHeap Used:         ").append((runtime.totalMemory() - runtime.freeMemory()) / 1024)
          .append(" KB of ").append(runtime.maxMemory() / 1024).append(" KB");
    }

    /**
     * Appends the stack of the calling thread, leaving out the frames of this method.
     */
    public static void appendCurrentStack(StringBuilder sb)
    {
        Thread thread = Thread.currentThread();
        sb.append("\n\nThread: ").append(thread.getName()).append(" (").append(thread.getId()).append(')');
        // Frame 0 of a new Throwable is this method, so the loop starts at 1 and numbers the
        // remaining frames from 0.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 1; i < stack.length; ++i)
        {
            sb.append("\n").append(i - 1).append("  ").append(stack[i]);
        }
    }

    /**
     * Appends the code the process runs: the app's package files and native library folder.
     */
    public static void appendBinaryImages(StringBuilder sb)
    {
        sb.append("\n\nBinary Images:");
        Context context = HalContextHolder.getSharedContext();
        if (null == context)
        {
            // With no shared context there is no app info to read, so the section is marked as
            // unknown.
            sb.append("\n???");
            return;
        }
        ApplicationInfo info = context.getApplicationInfo();
        sb.append("\n").append(info.sourceDir);
        // Split packages of an app bundle have files of their own; the field is null when the app
        // has none.
        if (null != info.splitSourceDirs)
        {
            for (String split : info.splitSourceDirs)
            {
                sb.append("\n").append(split);
            }
        }
        if (null != info.nativeLibraryDir)
        {
            sb.append("\n").append(info.nativeLibraryDir);
        }
    }

    /**
     * Whether report text (a stack or exception dump) passes through library code.
     */
    public static boolean originInBrirotoCode(String text)
    {
        // This is a plain substring test, so any mention of the package counts, whether in a frame
        // or in a message.
        return (null != text) && text.contains(LIBRARY_PACKAGE);
    }

    /**
     * Appends the exception's class, message and stack, with its causes.
     */
    public static void extractExceptionString(Throwable throwable, StringBuilder sb)
    {
        if (null == throwable)
        {
            return;
        }
        StringWriter writer = new StringWriter(1024);
        PrintWriter printer = new PrintWriter(writer);
        // The printed text also holds causes and suppressed exceptions, each stack shortened by
        // the frames it shares with its enclosing one.
        throwable.printStackTrace(printer);
        printer.flush();
        sb.append(writer.toString());
    }

    /**
     * Opens the debug explorer on the given instance, in a task of its own.
     */
    public static void showDebugView(GBrirotoPrivate briroto)
    {
        if (null == briroto)
        {
            return;
        }
        Context context = briroto.getContextHolder().getContext();
        // The instance goes over through a static field, because the intent carries no object.
        ActivityOMExplorer._briroto = briroto;
        Intent intent = new Intent(context, ActivityOMExplorer.class);
        // Without this flag, startActivity from a context that is not an activity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
