/*
 * Card object for invites that forwards every card getter, setter and the start/stop lifecycle to
 * an internal CardObjectImpl and keeps its own invite code. The constructor that takes a code also
 * sets the delegate's type and writes the type and code into the delegate's data, so getData()
 * carries both.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

class CardObjectInvite implements GCardObjectInvitePrivate
{
	/**
	 * Holds all shared card state; every member except the invite-code pair reads or writes it.
	 */
	private GCardObjectPrivate delegate = new CardObjectImpl();
	private String m_inviteCode;

    public CardObjectInvite()
    {
    }

    /**
     * The no-argument constructor skips this setup, so its delegate has no type and no "type" or
     * "invite_code" entries in its data.
     */
    public CardObjectInvite(String inviteCode)
    {
        delegate.setType(BrirotoConstants.CARD_OBJECT_TYPE_INVITE());
    	delegate.getData().put(CoreFactory.createString("type"), delegate.getType());
    	// Stored both in the field and in the data map; later calls to setInviteCode or setData
    	// change only one of the two.
    	m_inviteCode = inviteCode;
    	delegate.getData().put(CoreFactory.createString("invite_code"), m_inviteCode);
    }
    
	@Override
	public String getCardId() {
		return delegate.getCardId();
	}

	@Override
	public GPrimitive getData() {
		return delegate.getData();
	}

	@Override
	public GBriroto getBriroto()
	{
		return delegate.getBriroto();
	}

	@Override
	public String getId() {
		return delegate.getId();
	}

	@Override
	public String getMemberId() {
		return delegate.getMemberId();
	}

	@Override
	public String getType() {
		return delegate.getType();
	}

	@Override
	public String getUserId() {
		return delegate.getUserId();
	}

	@Override
	public void setCardId(String id)
	{
		delegate.setCardId(id);
	}

	@Override
	public void setData(GPrimitive data)
	{
		delegate.setData(data);
	}

	@Override
	public void setId(String id) {
		delegate.setId(id);
	}

	@Override
	public void setMemberId(String id) {
		delegate.setMemberId(id);
	}

	@Override
	public void setType(String type) {
		delegate.setType(type);
	}

	@Override
	public void setUserId(String id) {
		delegate.setUserId(id);
	}

	@Override
	public void start(GBrirotoPrivate briroto, String id)
	{
		delegate.start(briroto, id);
	}

	@Override
	public void stop()
	{
		delegate.stop();
	}
	
	@Override
	public String getInviteCode() 
	{
		return m_inviteCode;
	}
	
	@Override
	public void setInviteCode(String code)
	{
		m_inviteCode = code;
	}

}
