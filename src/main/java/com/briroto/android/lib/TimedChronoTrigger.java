/*
 * Adds a single timestamp to a Trigger of kind 2 and passes every other property to that delegate.
 * decode and encode let the delegate handle its own fields first, then read or write the extra
 * value under the "time" key.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class TimedChronoTrigger implements GChronoTrigger
{
	private Trigger delegate;
	/**
	 * Stays 0 after the no-argument constructor until decode reads it from the data.
	 */
	private long time;

	public TimedChronoTrigger()
	{
		delegate = new Trigger(2);
	}

	public TimedChronoTrigger(String name, boolean autoSend, GTicket ticket, long time)
	{
		delegate = new Trigger(2, name, autoSend, ticket);
		this.time = time;
	}

	@Override
	public boolean autoSend()
	{
		return delegate.autoSend();
	}

	@Override
	public void decode(GPrimitive data)
	{
		delegate.decode(data);
		time = data.getLong(Helpers.staticString("time"));
	}

	@Override
	public void encode(GPrimitive data, int flags)
	{
		delegate.encode(data, flags);
		// Written after the delegate's fields, so a "time" key the delegate might put is
		// overwritten here.
		data.put(Helpers.staticString("time"), time);
	}

	@Override
	public String getId()
	{
		return delegate.getId();
	}

	@Override
	public String getName()
	{
		return delegate.getName();
	}

	@Override
	public GTicket getTicket()
	{
		return delegate.getTicket();
	}

	@Override
	public long getTime()
	{
		return time;
	}

	@Override
	public GTimeConstraint getTimeConstraint()
	{
		return delegate.getTimeConstraint();
	}

	@Override
	public int getType()
	{
		return delegate.getType();
	}
}
