/*
 * Runs a ticket detection session for a provider that reports itself as forceable and always
 * allowed. start stores the server interface, and setProfile supplies the access profile.
 * activateProvider then creates a TicketDetector only when both are present, starts it and
 * registers it as a listener on the server interface. deactivateProvider or stop unregisters and
 * stops that session. stop also drops the server interface, so start must be called again before
 * another activation can succeed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

class ForceableHandoffProvider implements GHandoffProviderPrivate
{
    public ForceableHandoffProvider()
    {
        _handoffActive = false;
    }
	
	public void start(GBrirotoPrivate briroto)
    {
        Debug.log(1, "[ForceableHandoffProvider.start]");
		_briroto = briroto;
	}
	
	public void stop()
	{
        Debug.log(1, "[ForceableHandoffProvider.stop]");
		// The session holds a listener on _briroto, so it must be torn down before the reference
		// is cleared below.
		if(true == _handoffActive)
		{
			stopHandoffSession();
		}
		_briroto = null;
	}
		
	public boolean isForceable()
	{
		return true;
	}
	
	public int getDisabledTicketFields()
	{
		return 0;
	}
	
	public GPrimitive getConfig()
	{
		return _config;
	}
	
	public String getProviderId()
	{
		return null;
	}
	
	public boolean isHandoffAvailable()
	{
		// Becomes true only once setProfile has been given a non-null profile; changing the
		// profile later does not affect a session that is already running.
		return (null != _profile);
	}
	
	public boolean isHandoffAllowed()
	{
		return true;
	}
	
	public boolean isEnabled()
	{
		// just check that we're running
        return (null != _briroto);
	}
	
	public void setProfile(GPrimitive profile)
	{
        _profile = profile;
	}
	
	public void activateProvider()
	{
        startHandoffSessionIfPossible();
	}
	
	public void deactivateProvider()
	{
        stopHandoffSession();
	}

    public void allowHandoff()
    {
    }

    public void setActive(boolean active)
    {
        Debug.log(1, "[ForceableHandoffProvider.setActive]");

    }

    @SuppressWarnings("UnusedParameters")
    public String getActionUri(int sessionType)
    {
        return null;
    }

    public String getHandoffTag()
    {
        return null;
    }

    /**
     * Called before start or before a profile is set, this does nothing, because isEnabled or
     * isHandoffAvailable is false.
     */
    private void startHandoffSessionIfPossible()
    {
        Debug.log(1, "[ForceableHandoffProvider.startHandoffSessionIfPossible]");

        if(isEnabled() && isHandoffAvailable() && isHandoffAllowed())
        {
            startHandoffSession();
        }
    }

    private void stopHandoffSession()
    {
        // Returning early when there is no session lets deactivateProvider run repeatedly, or
        // before any activation, without touching _briroto.
        if(null == _handoffSession)
        {
            return;
        }

        Debug.log(1, "[ForceableHandoffProvider.stopHandoffSession]");

        _briroto.removeListener(_handoffSession);
        _handoffSession.stop();
        _handoffSession = null;

        _handoffActive = false;
    }

    private void startHandoffSession()
    {
        // A second activation returns here instead of creating a duplicate detector and listener.
        if(null != _handoffSession)
        {
            return;
        }

        Debug.log(1, "[ForceableHandoffProvider.startHandoffSession]");

        _handoffSession = new TicketDetector(_briroto, _profile, getHandoffTag(), getProviderId());
        // The detector is started before it is registered, so it is already running when it
        // receives listener callbacks.
        _handoffSession.start();
        _briroto.addListener(_handoffSession);

        _handoffActive = true;
    }

    /** Flag indicating if the provider is handing off yet **/
    private boolean _handoffActive;

    /** Briroto server interface. **/
    private GBrirotoPrivate _briroto;

    /** A configuration for this specific provider. **/
    private GPrimitive _config;

    /** Access profile. **/
    protected GPrimitive _profile;

    /** Task Queue. **/
    @SuppressWarnings("UnusedDeclaration")
    private GJobQueue _jobQueue;

    /** Active target session. */
    private GTicketDetector _handoffSession;
}
