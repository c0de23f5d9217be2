package com.briroto.android.logflow;

import android.util.Log;

/**
 * Writes programmatically generated application flow to the 'flow' log channel.
 *
 * Classes such as LogFragment derive from the respective Android classes and override
 * base class methods to include a logMethod() call.
 */
public abstract class LogFlow {
    /**
     * Write the class and calling method name to the log with the arguments included in
     * the format.
     *
     * @param classType Class whose simple name is desired in the log output.
     * @param args Optional args that can be passed in from the calling instance.
     */
    public static void logMethod(Class<?> classType, Object[] args) {
        // Find method to report.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The caller is found by name rather than by a fixed depth. The number of runtime frames
        // above logMethod differs between platforms.
        if (stack != null) {
            // Find the logMethod entry; the one after it is its caller.
            int index = 0;
            while (true) {
                if (index >= stack.length) {
                    return;
                }
                String className = stack[index].getClassName();
                // This has to match this class's fully qualified name. Renaming or moving LogFlow
                // without updating _className makes every call silently log nothing.
                if ((className != null) && className.equals(_className)) {
                    String methodName = stack[index].getMethodName();
                    if ((methodName != null) && methodName.equals("logMethod")) {
                        break;
                    }
                }
                index++;
            }
            // Check next entry and print it out.
            if (++index < stack.length) {
                StringBuilder sb = new StringBuilder();
                // The simple name comes from the class passed in, not from the stack frame, so a
                // subclass shows its own name with the wrapper's method. For example, a subclass
                // MyFrag calling onStart logs "MyFrag.onStart()".
                sb.append(classType.getSimpleName())
                    .append('.')
                    .append(stack[index].getMethodName())
                    .append('(');
                // Add arguments.
                int argIndex;
                // A null args array is treated the same as an empty one and produces "()".
                int argCount = (args != null) ? args.length : 0;
                for (argIndex = 0; argIndex < argCount; argIndex++) {
                    if (argIndex > 0) {
                        sb.append(", ");
                    }
                    sb.append((args[argIndex] != null) ? args[argIndex].toString() : "null");
                }
                sb.append(')');
                // Write to the 'flow' log channel.
                Log.i("flow", sb.toString());
            }
        }
    }

    // Constants -------------------------------------------------------------------------------------------------------

    /**
     * Class name of this instance.
     */
    public static final String _className = "com.briroto.android.logflow.LogFlow";
}
