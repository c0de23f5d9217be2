package com.briroto.android.hal;

/**
 * Catches the exceptions no thread handles. A new reporter becomes the default uncaught exception
 * handler; for each crash it passes the exception text to handle() and then hands the exception
 * on to the handler that was installed before it, so the platform still ends the process.
 */
public abstract class ErrorReporterBase implements Thread.UncaughtExceptionHandler
{
    private final Thread.UncaughtExceptionHandler previousHandler;

    protected ErrorReporterBase()
    {
        // The old handler is read before this one is installed, so a second reporter chains to the
        // first.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Reports a crash; description holds the thread name and the exception with its stack.
     */
    public abstract void handle(String description);

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        try
        {
            StringBuilder sb = new StringBuilder(0x1000);
            // When the thread is null, "?" takes the place of its name.
            sb.append("Uncaught exception in thread \"").append((null != thread) ? thread.getName() : "?").append("\"\n");
            DebugBase.extractExceptionString(throwable, sb);
            handle(sb.toString());
        }
        catch (Throwable ignored)
        {
            // Reporting must never stand in the way of the original crash.
        }

        // With no previous handler, nothing passes the crash on.
        if (null != previousHandler)
        {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
