package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Pairing manager that reports pairing results to its listeners as event type 17, with a code per
 * outcome. Server calls are only made between start() and stop().
 */
public class PairingManager implements GPairingManagerPrivate
{
    //  Public methods for the GPairingManager interface.
    @Override
    public boolean claimPairingCode(String code)
    {
        // A claim is refused until start() has supplied a started Briroto instance, so no request
        // is made after stop() has cleared it.
        if ((null == _briroto) || !_briroto.isStarted()) {
            return false;
        }
        
        //Create and Invoke
        ClaimCodeRequest request = new ClaimCodeRequest(Helpers.wrapThis(this), code);
        // The request is only queued here. The result comes back later through pairingSucceeded()
        // or pairingFailed(), so true means "sent", not "paired".
        _briroto.getServerPost().invokeEndpoint(request, true);

        return true;
    }

    //  Lifecycle methods.
    @Override
    public void stop()
    {
        // Stop/reset the sink
        _sink.removeAllListeners();

        // Reset internal state
        _briroto = null;
    }

    //  Public methods for the GEventSink interface.
    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }
    @Override
    public void associateContext(long type, Object obj)
    {
        _sink.associateContext(type, obj);
    }
    @Override
    public void clearContext(long type)
    {
        _sink.clearContext(type);
    }
    @Override
    public void deriveContext(GEventSink parentSink)
    {
        _sink.deriveContext(parentSink);
    }
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object ex)
    {
        // Events are fired with this object as the source, so listeners see the pairing manager
        // rather than the inner sink.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, ex);
    }
    @Override
    public Object getContext(long type)
    {
        return _sink.getContext(type);
    }
    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }
    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }
    @Override
    public boolean hasContext(long type)
    {
        return _sink.hasContext(type);
    }
    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    //  Public methods for the GPairingManagerPrivate interface.
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }
    /**
     * The result callbacks pass _briroto as it stands, which is null if they run after stop().
     */
    @Override
    public void pairingFailed(GServerError error)
    {
        // Event type 17 (pairing manager), code 2 (pairing failed)
        eventsOccurred(_briroto, 17, 2, error);
    }
    @Override
    public void pairingSucceeded(String id)
    {
        // Event type 17 (pairing manager), code 1 (pairing succeeded)
        eventsOccurred(_briroto, 17, 1, id);
    }
    @Override
    public void getCodeFailed(GServerError error)
    {
        // Event type 17 (pairing manager), code 8 (getting the code failed)
        eventsOccurred(_briroto, 17, 8, error);
    }
    @Override
    public void getCodeSucceeded(String code)
    {
        // Event type 17 (pairing manager), code 4 (getting the code succeeded)
        eventsOccurred(_briroto, 17, 4, code);
    }

    //  Private data.
    private GBrirotoPrivate _briroto;
    /**
     * All listener and context calls go to this sink. stop() removes every listener, so callers
     * must register again after a restart.
     */
    private CommonSink _sink = new CommonSink(Helpers.staticString("PairingManager"));
}
