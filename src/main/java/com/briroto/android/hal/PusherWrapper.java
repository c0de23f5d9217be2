package com.briroto.android.hal;

import android.os.Handler;
import android.os.Looper;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GChatMessagePrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.json.JsonSerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Chat message push over the Pusher Java client (com.pusher:pusher-java-client 2.x), reached by
 * reflection so the app need not carry it. Each subscribed channel is a chat room named like the
 * channel; every event on it carries one chat message as JSON, delivered on the main thread.
 */
class PusherWrapper implements GPusherWrapper
{
    /**
     * Stands in when the Pusher client is absent: it never connects and delivers nothing.
     */
    static class EmptyWrapper implements GPusherWrapper
    {
        @Override
        public void connect(String appKey, String cluster, GPusherListener listener)
        {
        }

        @Override
        public void disconnect()
        {
        }

        @Override
        public boolean isConnected()
        {
            return false;
        }

        @Override
        public void subscribe(String channelName)
        {
        }

        @Override
        public void unsubscribe(String channelName)
        {
        }
    }

    /**
     * True when the Pusher client classes are in the app. The lookups run once.
     */
    public static synchronized boolean isPusherSupported()
    {
        if (!resolved)
        {
            resolved = true;
            try
            {
                Class<?> optionsClass = Class.forName("com.pusher.client.PusherOptions");
                optionsConstructor = optionsClass.getConstructor();
                setClusterMethod = optionsClass.getMethod("setCluster", String.class);

                Class<?> pusherClass = Class.forName("com.pusher.client.Pusher");
                pusherConstructor = pusherClass.getConstructor(String.class, optionsClass);
                connectMethod = pusherClass.getMethod("connect");
                disconnectMethod = pusherClass.getMethod("disconnect");
                getConnectionMethod = pusherClass.getMethod("getConnection");
                subscribeMethod = pusherClass.getMethod("subscribe", String.class);
                unsubscribeMethod = pusherClass.getMethod("unsubscribe", String.class);

                getStateMethod = Class.forName("com.pusher.client.connection.Connection").getMethod("getState");

                eventListenerClass = Class.forName("com.pusher.client.channel.SubscriptionEventListener");
                Class<?> eventClass = Class.forName("com.pusher.client.channel.PusherEvent");
                onEventMethod = eventListenerClass.getMethod("onEvent", eventClass);
                getChannelNameMethod = eventClass.getMethod("getChannelName");
                getEventNameMethod = eventClass.getMethod("getEventName");
                getDataMethod = eventClass.getMethod("getData");
                bindGlobalMethod = Class.forName("com.pusher.client.channel.Channel").getMethod("bindGlobal", eventListenerClass);

                supported = true;
            }
            catch (Throwable e)
            {
                supported = false;
            }
        }
        return supported;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Object pusher;
    private String appKey;
    private GPusherListener listener;

    /**
     * Connecting again with the same key keeps the client (and its subscriptions) and only
     * reconnects it; a new key replaces the client.
     */
    @Override
    public void connect(String appKey, String cluster, GPusherListener listener)
    {
        this.listener = listener;
        try
        {
            if ((null == pusher) || !Helpers.safeEquals(this.appKey, appKey))
            {
                disconnect();
                Object options = optionsConstructor.newInstance();
                setClusterMethod.invoke(options, cluster);
                pusher = pusherConstructor.newInstance(appKey, options);
                this.appKey = appKey;
            }
            connectMethod.invoke(pusher);
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
    }

    @Override
    public void disconnect()
    {
        if (null == pusher)
        {
            return;
        }
        try
        {
            disconnectMethod.invoke(pusher);
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
        pusher = null;
        appKey = null;
    }

    @Override
    public boolean isConnected()
    {
        try
        {
            Object state = getStateMethod.invoke(getConnectionMethod.invoke(pusher));
            return "CONNECTED".equals(String.valueOf(state));
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * Needs connect() first; does nothing otherwise.
     */
    @Override
    public void subscribe(String channelName)
    {
        try
        {
            Object channel = subscribeMethod.invoke(pusher, channelName);
            Object eventListener = Proxy.newProxyInstance(eventListenerClass.getClassLoader(),
                                                          new Class[] { eventListenerClass },
                                                          new EventHandler());
            bindGlobalMethod.invoke(channel, eventListener);
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
    }

    @Override
    public void unsubscribe(String channelName)
    {
        try
        {
            unsubscribeMethod.invoke(pusher, channelName);
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
    }

    /**
     * Runs on the Pusher client's thread; decodes the message there and hands it to the main
     * thread.
     */
    private void eventReceived(Object event) throws Exception
    {
        String eventName = (String)getEventNameMethod.invoke(event);
        // Pusher's own events (subscription_succeeded and the like) carry no chat message.
        if ((null == eventName) || eventName.startsWith("pusher:"))
        {
            return;
        }
        final String roomId = (String)getChannelNameMethod.invoke(event);
        GPrimitive data = JsonSerializer.toPrimitive((String)getDataMethod.invoke(event));
        if ((null == roomId) || (null == data))
        {
            return;
        }
        final GChatMessagePrivate message = (GChatMessagePrivate)LibFactory.createChatMessage();
        message.decode(data);
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                GPusherListener target = listener;
                if (null != target)
                {
                    target.messageReceived(roomId, message);
                }
            }
        });
    }

    /**
     * Presents eventReceived as the Pusher SubscriptionEventListener.
     */
    private class EventHandler implements InvocationHandler
    {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            if (method.equals(onEventMethod))
            {
                try
                {
                    eventReceived(args[0]);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
                return null;
            }
            String name = method.getName();
            if ("equals".equals(name))
            {
                return proxy == args[0];
            }
            if ("hashCode".equals(name))
            {
                return System.identityHashCode(proxy);
            }
            if ("toString".equals(name))
            {
                return "PusherWrapper.EventHandler";
            }
            return null;
        }
    }

    private static boolean resolved;
    private static boolean supported;
    private static Constructor<?> optionsConstructor;
    private static Method setClusterMethod;
    private static Constructor<?> pusherConstructor;
    private static Method connectMethod;
    private static Method disconnectMethod;
    private static Method getConnectionMethod;
    private static Method getStateMethod;
    private static Method subscribeMethod;
    private static Method unsubscribeMethod;
    private static Class<?> eventListenerClass;
    private static Method onEventMethod;
    private static Method getChannelNameMethod;
    private static Method getEventNameMethod;
    private static Method getDataMethod;
    private static Method bindGlobalMethod;
}
