/*
 * Calls MotionEvent.getActionMasked through reflection and falls back to getAction when the method
 * cannot be found or invoked. The lookup runs once and is cached in static fields.
 */
package com.briroto.android.controls;

import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Utility methods for APIs not available on older versions.
 *
 */
public class Reflection {

    /**
     * Methods for MotionEvent looked up via reflection.
     *
     */
    public static class _MotionEvent {

        private static boolean initialized;
        private static Method getActionMaskedMethod;

        private static void initLookup() {
            if (!initialized) {
                // The flag is set before the lookup, so a failed lookup is never retried.
                initialized = true;
                try {
                    getActionMaskedMethod = MotionEvent.class.getMethod("getActionMasked");
                } catch (Throwable t) {
                }
            }
        }

        /**
         * @see MotionEvent#getActionMasked()
         */
        public static int getActionMasked(MotionEvent motionEvent) {
            initLookup();
            if (getActionMaskedMethod != null) {
                try {
                    return (Integer) getActionMaskedMethod.invoke(motionEvent);
                } catch (Throwable t) {
                }
            }
            return motionEvent.getAction();
        }
    }

}
