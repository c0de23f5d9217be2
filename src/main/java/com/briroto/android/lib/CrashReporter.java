/*
 * Single error reporter that, once installed, logs and reports each error description it receives,
 * and also records a "crash" event when a diagnostics manager is set. install creates the instance
 * only when signal handlers are enabled; until then the static setters return at once. A mutex
 * guards setting and clearing the diagnostics manager, while handle reads it without taking the
 * lock.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.ErrorReporterBase;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/*package*/ class CrashReporter extends ErrorReporterBase {

    private static CrashReporter ourInstance;
    private static GMutex lock = HalFactory.createMutex();
    private boolean handling = false;
    private GDiagnosticsManager diagnosticsManager;

    public CrashReporter() {
    }

    /**
     * The null check is not under the lock, and calling install again keeps the first instance.
     */
    public static void install() {
        if (null == ourInstance) {
            if (Debug.areSignalHandlersEnabled()) {
                ourInstance = new CrashReporter();
            }
        }
    }

    public static void setDiagnosticsManager(GDiagnosticsManager diagnosticsManager) {
        if (null == ourInstance)
            return;

        // Exceptions are caught inside the try block, so the unblock call after it is still
        // reached.
        lock.block();

        try {
            // The first manager set is kept, and later calls are ignored until that same manager
            // clears itself.
            if (null == ourInstance.diagnosticsManager) {
                ourInstance.diagnosticsManager = diagnosticsManager;
            }
        } catch (Exception ex) {
            Debug.ex(ex, false);
        }

        lock.unblock();
    }

    public static void clearDiagnosticsManager(GDiagnosticsManager diagnosticsManager) {
        if (null == ourInstance)
            return;

        lock.block();

        try {
            // Clears only when the stored manager is the very object passed in, so a caller whose
            // manager was never stored cannot remove another one.
            if (ourInstance.diagnosticsManager == diagnosticsManager) {
                ourInstance.diagnosticsManager = null;
            }
        } catch (Exception ex) {
            Debug.ex(ex, false);
        }

        lock.unblock();
    }

    @Override
    public void handle(String description) {
        // The flag blocks re-entry: if reporting triggers handle again, the nested call returns at
        // once. The flag is reset after the try block, so later errors are still handled.
        if (handling)
            return;
        handling = true;
        try {
            Debug.ex(description, false);

            Debug.reportError(description, Helpers.staticString("err"), true);
            if (null != diagnosticsManager) {
                diagnosticsManager.logEvent(Helpers.staticString("crash"));
            }
        } catch (Exception ex) {
            Debug.ex(ex, true);
        }
        handling = false;
    }
}
