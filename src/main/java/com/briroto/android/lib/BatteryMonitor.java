/*
 * Tracks battery level, charging and presence from a battery provider and turns them into one
 * "battery OK" state. That state has hysteresis between a configurable minimum and maximum level.
 * start() creates the provider, registers this object as its listener and evaluates the first
 * status. Later updates arrive through updateStatus, which moves to the main thread before
 * changing state; a change logs a diagnostics event, notifies listeners, posts to the server and
 * re-evaluates location. setKeepAwake and a 30-second watchdog hold or release the wake lock while
 * there is sharing or location posting to do, and stop() undoes start().
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GBatteryListener;
import com.briroto.android.hal.GBatteryProvider;
import com.briroto.android.hal.GTimer;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class BatteryMonitor implements GBatteryManagerPrivate, GBatteryListener
{
    public BatteryMonitor()
    {
        // Listener registration, event dispatch and per-key context storage all go to this sink;
        // the methods further down only forward to it.
        _listeners = new CommonSink(Helpers.staticString("BatteryManager"));
    }

    @Override
    public GBatteryListener getListener()
    {
        return Helpers.wrapThis(this);
    }

    @Override
    public GBatteryProvider getProvider()
    {
        return _provider;
    }

    @Override
    public boolean isBatteryLevelGood() { return _levelGood; }

    @Override
    public boolean isBatteryOk()
    {
        // Forcing lets callers keep working below the minimum level; the force lasts until
        // updateStatus sees the level become good again and clears it.
        return (_levelGood || _forced);
    }

    @Override
    public boolean isBatteryForce() { return _forced; }

    @Override
    public void logBatteryEvent(GTicket ticket)
    {
        // Packs the state into one int: 0x1 when _briroto is active, 0x2 when the level is low but
        // forced, 0x4 when low and not forced, 0x8 when plugged in, and the level from bit 4
        // upward. For example, active, plugged in and good at level 57 gives 0x1 | 0x8 | (57 << 4)
        // = 1 + 8 + 912 = 921.
        int flags = 0;
        if (_briroto.isActive())
        {
            flags |= 0x1;
        }
        if (!_levelGood)
        {
            flags |= (_forced ? 0x2 : 0x4);
        }
        if (_provider.isPlugged())
        {
            flags |= 0x8;
        }
        flags |= (_provider.getLevel() << 4);

        GPrimitive obj = new Primitive(2);
        obj.put(Helpers.staticString("state"), flags);
        _briroto.getDiagnosticsManager().logEvent(ticket, Helpers.staticString("battery"), obj);
    }

    @Override
    public void memoryWarningReceived()
    {
        // Outside the start/stop window there is nothing to log through, so the warning is
        // dropped.
        if (null == _briroto)
        {
            return;
        }
        GPrimitive obj = new Primitive(2);
        obj.put(Helpers.staticString("state"), Helpers.staticString("low"));
        obj.put(Helpers.staticString("platform"), Helpers.staticString(_briroto.isActive() ? "active" : "inactive"));
        _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("memory"), obj);
    }

    @Override
    public void setBatteryForce()
    {
        // Only a low, not yet forced level on a started monitor can be forced; repeated calls do
        // nothing until updateStatus resets the force.
        if ((null != _briroto) && !_levelGood && !_forced)
        {
            _forced = true;
            if (_briroto.okToPost())
            {
                _briroto.getServerPost().doPost();
            }
            // Listeners and diagnostics get the same event as for a real level change, since
            // isBatteryOk now returns true.
            eventsOccurred(_briroto, 6, 1, null);
            logBatteryEvent(null);
        }
    }

    @Override
    public boolean setBatteryLevels(int min, int max)
    {
        // Both limits must lie in 0..100 and min may not exceed max, so (30, 20) or (-1, 50) are
        // rejected and nothing changes; equal limits such as (50, 50) are accepted.
        if (((min < 0) || (min > 100))
            || ((max < 0) || (max > 100))
            || (min > max))
        {
            return false;
        }
        _minLevel = min;
        _maxLevel = max;
        // Before start() there is no provider, so new limits first take effect on the first status
        // update.
        if (null != _provider)
        {
            updateStatus(_provider.getLevel(), _provider.isPlugged(), _provider.isPresent());
        }
        return true;
    }

    @Override
    public void setKeepAwake()
    {
        // With the wake lock disabled, the watchdog still runs while there is work, but the lock
        // is released rather than held.
        boolean on = shouldKeepAwake();
        if (on)
        {
            if (_wakeLockEnabled)
            {
                _provider.acquireWakeLock();
            }
            else
            {
                _provider.releaseWakeLock();
            }
            startWatchdogTimer();
        }
        if (!on)
        {
            _provider.releaseWakeLock();
            stopWatchdogTimer();
        }
    }

    @Override
    public void enableWakeLock(boolean enabled)
    {
        if (null == _briroto)
        {
            return;
        }
        // An unchanged setting returns without re-evaluating the keep-awake state.
        if (enabled == _wakeLockEnabled)
        {
            return;
        }
        _wakeLockEnabled = enabled;
        setKeepAwake();
    }

    @Override
    public boolean isWakeLockEnabled()
    {
        return _wakeLockEnabled;
    }

    @Override
    public boolean isBatteryOptimizationIgnored()
    {
        if (null != _provider)
        {
            return _provider.isBatteryOptimizationIgnored();
        }
        // Report true until the provider is initialized.
        return true;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // _briroto must be set first, because updateStatus below returns at once while it is null.
        _briroto = briroto;
        _provider = HalFactory.createBatteryProvider(briroto.getContextHolder().getContext());
        // The listener is registered before start(), so updates the provider sends as soon as it
        // starts reach this monitor.
        _provider.setBatteryListener(Helpers.wrapThis(this));
        _provider.start();
        updateStatus(_provider.getLevel(), _provider.isPlugged(), _provider.isPresent());
    }

    @Override
    public void stop()
    {
        // Teardown runs in reverse order of start(); afterwards both updateStatus overloads return
        // without effect because the provider and _briroto are null.
        stopWatchdogTimer();
        _listeners.removeAllListeners();
        _provider.stop();
        _provider.setBatteryListener(null);
        _provider = null;
        _briroto = null;
    }

    @Override
    public void updateStatus()
    {
        if (null != _provider)
        {
            updateStatus(_provider.getLevel(), _provider.isPlugged(), _provider.isPresent());
        }
    }

    @Override
    public void updateStatus(int level, boolean charging, boolean present)
    {
        // A negative level counts as unknown and is ignored, as is any update before start() or
        // after stop().
        if ((null == _briroto) || (level < 0))
        {
            return;
        }
        // Battery status updates are processed on the main thread.
        if (!_briroto.getHandler().isMainThread())
        {
            Debug.log(3, "[BatteryManager] Worker thread updateStatus");
            // The task re-enters through the battery manager's listener on the main thread, so the
            // state fields below only change there.
            _briroto.getHandler().post(new ListenerNotifier(_briroto, level, charging, present));
            return;
        }
        // Hysteresis with min 20 and max 80 on battery power: at 15 the state turns bad; at 50 max
        // is false and good is false, so it stays bad; at 80, or once plugged in, it turns good
        // and then stays good down to 21.
        boolean good = _levelGood;
        boolean min = (level <= _minLevel);
        boolean max = (level >= _maxLevel);
        // A minimum level of zero disables the low battery check.
        if (!charging && present && _minLevel <= 0)
        {
            // With min 0, the minimum check below is skipped, so on battery power the state always
            // ends up good.
            max = true;
        }
        // The level is OK once the maximum is reached, while plugged in or
        // without a battery; otherwise the previous state is kept.
        boolean ok = (max || charging || !present || good);
        // The level is not OK once the minimum is reached on battery power.
        if (min && !charging && present && _minLevel > 0)
        {
            ok = false;
        }
        if (ok != _levelGood)
        {
            _levelGood = ok;
            if (ok)
            {
                // Reset battery force after battery level became OK.
                _forced = false;
                // Recovering posts to the server unconditionally, while setBatteryForce posts only
                // when okToPost allows it.
                _briroto.getServerPost().doPost();
            }
            // Location tracking is re-evaluated on each transition of the OK state.
            _briroto.startStopLocation();
            Debug.log(3, "[BatteryManager.updateStatus] Changed");
            eventsOccurred(_briroto, 6, 1, null);
            logBatteryEvent(null);
        }
        else if((-1 == _lastLevel) || (Math.abs(level - _lastLevel) >= 2))
        {
            _lastLevel = level;
            logBatteryEvent(null);
        }
        // Plugging in or unplugging also re-evaluates location, even when the OK state did not
        // change.
        if (_lastCharging != charging)
        {
            _briroto.startStopLocation();
        }
        _lastCharging = charging;
        GConfigPrivate config = _briroto.getConfigPrivate();
        // Retry all queued jobs when a forced refresh is configured.
        if (config.shouldForceRefresh())
        {
            _briroto.getJobQueue().retryAll(false);
        }
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _listeners.removeListener(listener);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int detail, Object extra)
    {
        _listeners.eventsOccurred(Helpers.wrapThis(this), briroto, type, detail, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _listeners.associateContext(key, context);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _listeners.hasContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _listeners.clearContext(key);
    }

    @Override
    public Object getContext(long key)
    {
        return _listeners.getContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _listeners.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _listeners.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _listeners.getListeners();
    }

    private void startWatchdogTimer()
    {
        if (null == _watchdogTimer)
        {
            Debug.log(1, "[BatteryManager.startWatchdogTimer]");
            // The timer is created once and kept until stopWatchdogTimer clears it. It gets
            // _briroto's handler and ticks every WATCHDOG_PERIOD_MS.
            _watchdogTimer = HalFactory.createTimer(new WatchdogTask(_briroto),
                                                    WATCHDOG_PERIOD_MS,
                                                    _briroto.getHandler());
            _watchdogTimer.start();
        }
    }

    private void stopWatchdogTimer()
    {
        if (null != _watchdogTimer)
        {
            Debug.log(1, "[BatteryManager.stopWatchdogTimer]");
            _watchdogTimer.stop();
            _watchdogTimer = null;
        }
    }

    private boolean shouldKeepAwake()
    {
        GServerPost poster = _briroto.getServerPost();
        // Keep the Briroto library awake only when we have work to do.
        return (isBatteryOk() && (_briroto.isSharing() || poster.haveLocationsToPost()));
    }

    /**
     * Periodic task that keeps history state, location and keep-awake in step while _briroto runs.
     * It calls setKeepAwake, which stops this same timer once there is no work left.
     */
    private static class WatchdogTask implements Runnable
    {
        public WatchdogTask(GBrirotoPrivate briroto)
        {
            _briroto = briroto;
            _posLocMgr = (GLocationManagerPrivate)briroto.getLocationManager();
            _histMgr = (GHistoryManagerPrivate)briroto.getHistoryManager();
        }

        @Override
        public void run()
        {
            // If Briroto is not running stop.
            if (!_briroto.isStarted())
            {
                return;
            }
            _histMgr.updateState(_briroto.getTime());
            // Sync location manager and battery manager together.
            boolean started = _briroto.isSharing();
            _posLocMgr.startStopLocation(started);
            GBatteryManagerPrivate bm = (GBatteryManagerPrivate)_briroto.getBatteryManager();
            bm.setKeepAwake();
        }

        private GBrirotoPrivate _briroto;
        private GLocationManagerPrivate _posLocMgr;
        private GHistoryManagerPrivate _histMgr;
    }

    private static class ListenerNotifier implements Runnable
    {
        /**
         * Constructs a task which passes a battery status update to the battery listener.
         *
         * @param briroto used for main thread method invocations
         * @param level   battery level percentage
         * @param charging true if the device is plugged in
         * @param present true if battery is present
         */
        public ListenerNotifier(GBrirotoPrivate briroto, int level, boolean charging, boolean present)
        {
            _briroto = briroto;
            _level = level;
            _charging = charging;
            _present = present;
        }

        @Override
        public void run()
        {
            // The battery manager is looked up when the task runs rather than held, so the update
            // reaches whichever manager _briroto returns at that moment.
            GBatteryManagerPrivate batteryMgr = (GBatteryManagerPrivate)_briroto.getBatteryManager();
            batteryMgr.getListener().updateStatus(_level, _charging, _present);
        }

        private GBrirotoPrivate _briroto;
        private int _level;
        private boolean _charging;
        private boolean _present;
    }

    /**
     * 30 * 1000 ms, so the watchdog fires every 30 seconds.
     */
    private static final long WATCHDOG_PERIOD_MS = 30 * 1000;

    private GTimer _watchdogTimer;

    private GBrirotoPrivate _briroto;
    private GBatteryProvider _provider;
    private int _minLevel = 0;
    private int _maxLevel = 100;
    /**
     * -1 marks that no level has been recorded yet, so the first steady reading is always logged.
     */
    private int _lastLevel = -1;

    private CommonSink _listeners;
    /**
     * The state starts as good, so a first update with a level between min and max keeps it good.
     */
    private boolean _levelGood = true;
    private boolean _forced = false;
    private boolean _lastCharging = false;
    private boolean _wakeLockEnabled = true;
}
