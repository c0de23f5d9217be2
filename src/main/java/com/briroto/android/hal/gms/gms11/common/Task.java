/*
 * Wraps a Play services task object held as a plain Object, and reaches its result, completion
 * flags, exception and completion listeners only through reflection. The static init must run
 * first. It fills the shared class and Method fields that every instance method and the listener
 * proxy use, and it returns false if any lookup throws. Callers register an OnCompleteListener of
 * this package, and the handler turns it into a dynamic proxy of the library's listener interface.
 * Each library callback arrives wrapped in a new Task, and each getter swallows failures and
 * returns null instead.
 */
package com.briroto.android.hal.gms.gms11.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Task
{
    //========================================================================
    // Inner Classes
    //========================================================================

    public interface OnCompleteListener
    {
        /**
         * The Task passed here wraps the library task that the proxied callback received as its
         * first argument.
         */
        void onComplete(Task paramObject);
    }

    /**
     * Invocation handler behind proxies that implement the library's listener interface while
     * forwarding to one wrapped listener of this package.
     */
    public static class OnCompleteListenerHandler implements InvocationHandler
    {
        private OnCompleteListener listener;

        private OnCompleteListenerHandler(OnCompleteListener listener)
        {
            this.listener = listener;
        }

        public static Object create(OnCompleteListener listener)
        {
            // The proxy's class loader and interface both come from onCompleteListenerClass, so
            // this throws if init has not set that field.
            return Proxy.newProxyInstance(onCompleteListenerClass.getClassLoader(), new Class[] { onCompleteListenerClass }, new OnCompleteListenerHandler(listener));
        }

        public Object invoke(Object paramObject, Method method, Object[] args)
                throws Throwable
        {
            try
            {
                // Calls are matched against the Method objects cached by init. onComplete then
                // falls through to return null, which suits its void result.
                if (method.equals(Task.onCompleteMethod))
                {
                    listener.onComplete(new Task(args[0]));
                }
                else if (method.equals(hashCodeMethod))
                {
                    // hashCode and equals are answered from the wrapped listener, so two proxies
                    // around the same listener compare equal and share a hash code.
                    return listener.hashCode();
                }
                else if (method.equals(equalsMethod))
                {
                    try
                    {
                        // If the argument is not a proxy, or its handler is not this class, the
                        // lookup or cast throws and equals answers false.
                        OnCompleteListenerHandler invocationHandler = (OnCompleteListenerHandler) Proxy.getInvocationHandler(args[0]);
                        return listener.equals(invocationHandler.listener);
                    } catch (Exception e)
                    {
                        return Boolean.FALSE;
                    }
                }
                else
                {
                    // Any other method is invoked reflectively on the wrapped listener with the
                    // same arguments.
                    return method.invoke(listener, args);
                }
            } catch (Throwable e)
            {
            }

            // Reached after onComplete and after any swallowed failure, so a failed call looks the
            // same as a void one.
            return null;
        }
    }

    //========================================================================
    // Members
    //========================================================================

    private Object delegate;
    /**
     * Set by init and null until it has run.
     */
    public static Class<?> _Task;
    private static Class<?> onCompleteListenerClass;

    public static boolean init()
    {
        try
        {
            _Task = com.google.android.gms.tasks.Task.class;
            onCompleteListenerClass = com.google.android.gms.tasks.OnCompleteListener.class;

            getResultMethod = com.google.android.gms.tasks.Task.class.getMethod("getResult", (Class[]) null);
            isCompleteMethod = _Task.getMethod("isComplete", (Class[]) null);
            isSuccessfulMethod = _Task.getMethod("isSuccessful", (Class[]) null);
            getExceptionMethod = _Task.getMethod("getException", (Class[]) null);
            addOnCompleteListenerMethod = _Task.getMethod("addOnCompleteListener", new Class[] {onCompleteListenerClass});

            onCompleteMethod = onCompleteListenerClass.getMethod("onComplete", new Class[] {_Task});

            // Object's hashCode and equals are cached so the handler can recognise them among the
            // proxied calls.
            hashCodeMethod = Object.class.getMethod("hashCode", (Class[]) null);
            equalsMethod = Object.class.getMethod("equals", new Class[] {Object.class});
            // True only when every lookup above succeeded. A partial failure leaves the later
            // fields null.
            return true;
        }
        catch (Throwable e)
        {
        }
        return false;
    }

    //========================================================================
    // Methods
    //========================================================================

    public Task(Object taskObj) {
        this.delegate = taskObj;
    }

    /**
     * A fresh proxy is made on each call. Failures, including a missing init, are silently ignored
     * and the listener is then never registered.
     */
    public void addOnCompleteListener(OnCompleteListener paramOnCompleteListener) {
        try {
            addOnCompleteListenerMethod.invoke(this.delegate, OnCompleteListenerHandler.create(paramOnCompleteListener));
        } catch (Throwable ignored) {}
    }

    private static Method addOnCompleteListenerMethod;
    private static Method getExceptionMethod;

    public Object getException() {
        try {
            return getExceptionMethod.invoke(this.delegate);
        } catch (Throwable e) {
        }
        return null;
    }

    private static Method getResultMethod;

    /**
     * Any failure of the reflective call, including one thrown by the task itself, is dropped and
     * null is returned. Null therefore does not distinguish a missing result from an error.
     */
    public Object getResult() {
        try {
            return getResultMethod.invoke(this.delegate);
        } catch (Throwable e) {
        }
        return null;
    }

    private static Method hashCodeMethod;
    private static Method equalsMethod;
    private static Method onCompleteMethod;
    private static Method isCompleteMethod;

    /**
     * Returns the library's boxed Boolean, or null on failure, so callers must check for null
     * before unboxing.
     */
    public Object isComplete() {
        try {
            return isCompleteMethod.invoke(this.delegate);
        } catch (Throwable e) {
        }
        return null;
    }

    private static Method isSuccessfulMethod;

    /**
     * Like isComplete, null here means the reflective call failed, not that the task was
     * unsuccessful.
     */
    public Object isSuccessful() {
        try {
            return isSuccessfulMethod.invoke(this.delegate);
        } catch (Throwable e) {
        }
        return null;
    }
}
