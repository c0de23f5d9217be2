/*
 * Describes an invite trigger that can be encoded to and decoded from a GPrimitive. encode writes
 * an event object holding the invite code, the initial and recurring flags, and a nested "eta"
 * rule with the threshold, plus an action object; decode reads the same entries, together with an
 * id, back into the fields. Name, ticket and time constraint are always null, and autoSend is
 * always false.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAction;
import com.briroto.android.api.GRemoteTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

class RemoteTriggerImpl implements GRemoteTrigger
{
    ///////////////////////////////////////////////////////////////////////
    // GRemoteTrigger Methods
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void decode(GPrimitive primitive)
    {
        // decode overwrites only what the primitive contains: without an "event" entry, the invite
        // code, flags and threshold keep their current values.
        id = primitive.getString(Helpers.staticString("id"));

        GPrimitive event = primitive.get(Helpers.staticString("event"));

        if(null != event)
        {
            inviteCode = event.getString(Helpers.staticString("invite_code"));
            // The "type" entries of the event and the rule are not read; only their values are
            // decoded.
            initial = event.getBool(Helpers.staticString("initial"));
            recurring = event.getBool(Helpers.staticString("recurring"));

            GPrimitive rule = event.get(Helpers.staticString("rule"));

            if(null != rule)
            {
                etaThresholdMs = rule.getLong(Helpers.staticString("eta_threshold_ms"));
            }
        }

        GPrimitive action = primitive.get((Helpers.staticString("action")));

        if(null != action)
        {
            // A decoded action is always an InviteSerializer, whatever type was encoded.
            this.action = new InviteSerializer();
            this.action.decode(action);
        }
    }

    @Override
    public void encode(GPrimitive primitive, int options)
    {
        // The event and rule are rebuilt on each call, so encoding twice into the same primitive
        // replaces the earlier entries.
        GPrimitive event = CoreFactory.createPrimitive(2);
        event.put(Helpers.staticString("type"), Helpers.staticString("invite"));
        event.put(Helpers.staticString("invite_code"), inviteCode);
        event.put(Helpers.staticString("initial"), initial);
        event.put(Helpers.staticString("recurring"), recurring);

        GPrimitive rule = CoreFactory.createPrimitive(2);
        rule.put(Helpers.staticString("type"), Helpers.staticString("eta"));
        rule.put(Helpers.staticString("eta_threshold_ms"), etaThresholdMs);
        event.put(Helpers.staticString("rule"), rule);

        primitive.put(Helpers.staticString("event"), event);

        GPrimitive action = CoreFactory.createPrimitive(2);

        // A null action is still written as an empty object, so decode creates an empty
        // InviteSerializer on the way back.
        if(null != this.action)
        {
            this.action.encode(action, 0);
        }

        primitive.put(Helpers.staticString("action"), action);
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public GTicket getTicket()
    {
        return null;
    }

    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return null;
    }

    @Override
    public boolean autoSend()
    {
        return false;
    }

    @Override
    public int getType()
    {
        return 7;
    }

    @Override
    public String getInviteCode()
    {
        return inviteCode;
    }

    ///////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////

    public RemoteTriggerImpl(String inviteCode, long etaThresholdMs, boolean initial, boolean recurring, GAction action)
    {
        // A new trigger gets a fresh id from generateDeviceId; the no-argument constructor leaves
        // every field at its default for decode to fill.
        id = Platform.generateDeviceId();
        this.inviteCode = inviteCode;
        this.etaThresholdMs = etaThresholdMs;
        this.initial = initial;
        this.recurring = recurring;
        this.action = action;
    }

    public RemoteTriggerImpl()
    {
    }

    ///////////////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////////////

    private String inviteCode;
    private long etaThresholdMs;
    private boolean initial;
    private boolean recurring;
    private GAction action;
    private String id;
}
