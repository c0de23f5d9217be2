package com.briroto.android.lib;

import com.briroto.android.api.GAction;
import com.briroto.android.api.GRemoteGeoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * A geofence trigger tied to an invite code. It always reports transition 1 and type 6 and never
 * auto-sends.
 */
class InviteGeoTrigger implements GRemoteGeoTrigger
{
    /**
     * Create a new InviteGeoTrigger object.
     *
     */
    public InviteGeoTrigger()
    {
    }

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    // GRemoteGeoTrigger methods
    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    @Override
    public int getTransition()
    {
        return 1;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getInviteCode()
    {
        return m_inviteCode;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public GRegion getRegion()
    {
        return m_region;
    }

    @Override
    public boolean autoSend()
    {
        return false;
    }

    @Override
    public GTicket getTicket()
    {
        return null;
    }

    @Override
    public int getType()
    {
        return 6;
    }

    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return null;
    }

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    // Serialization methods
    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    @Override
    public void decode(GPrimitive geotrigger)
    {
        // Load in the ID
        m_id = geotrigger.getString(Helpers.staticString("id"));

        // Load in the event parameters
        GPrimitive event = geotrigger.get(Helpers.staticString("event"));
        if (null != event)
        {
            m_inviteCode = event.getString(Helpers.staticString("invite_code"));
            // If event is missing, the invite code, flags and region stay at their defaults.
            m_initial = event.getBool(Helpers.staticString("initial"));
            m_recurring = event.getBool(Helpers.staticString("recurring"));

            GPrimitive rule = event.get(Helpers.staticString("rule"));
            if (null != rule)
            {
                // A rule without a center throws here, because center is used without a null
                // check.
                GPrimitive center = rule.get(Helpers.staticString("center"));
                m_region = CoreFactory.createRegion(center.getDouble(Helpers.staticString("lat")),
                                                    center.getDouble(Helpers.staticString("lng")),
                                                    rule.getLong(Helpers.staticString("radius")),
                                                    null);
            }
        }

        // Load in the action parameters
        GPrimitive action = geotrigger.get(Helpers.staticString("action"));
        if (null != action)
        {
            m_action = new InviteSerializer();
            m_action.decode(action);
        }
    }

    @Override
    public void encode(GPrimitive geotrigger, int encodeFlags)
    {
        // Save the event parameters
        GPrimitive event = CoreFactory.createPrimitive(2);
        // Only the type values invite and geo_circle are written; decode does not read them back.
        event.put(Helpers.staticString("type"), Helpers.staticString("invite"));
        event.put(Helpers.staticString("invite_code"), m_inviteCode);
        event.put(Helpers.staticString("initial"), m_initial);
        event.put(Helpers.staticString("recurring"), m_recurring);

        GPrimitive rule = CoreFactory.createPrimitive(2);
        rule.put(Helpers.staticString("type"), Helpers.staticString("geo_circle"));

        if (null != m_region)
        {
            GPrimitive center = CoreFactory.createPrimitive(2);
            center.put(Helpers.staticString("lat"), m_region.getLatitude());
            center.put(Helpers.staticString("lng"), m_region.getLongitude());
            rule.put(Helpers.staticString("center"), center);
            rule.put(Helpers.staticString("radius"), m_region.getRadius());
        }

        event.put(Helpers.staticString("rule"), rule);
        geotrigger.put(Helpers.staticString("event"), event);

        // Save the action parameters
        GPrimitive action = CoreFactory.createPrimitive(2);
        // With no action set, an empty action object is still written.
        if (null != m_action)
        {
            m_action.encode(action, 0);
        }
        geotrigger.put(Helpers.staticString("action"), action);
    }

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    // InviteGeoTrigger methods
    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    /**
     * Creates a new InviteGeoTrigger object from the input arguments.
     *
     * @param  inviteCode Code of the invite for this trigger.
     * @param  center Center point of the geofence region.
     * @param  radius Radius of the geofence region.
     * @param  initial The initial flag of the trigger.
     * @param  recurring Whether or not to fire this trigger repeatedly.
     * @param  action  Action of this trigger.
     */
    public InviteGeoTrigger(String inviteCode, GLatLng center, double radius, boolean initial, boolean recurring, GAction action)
    {
        // Build region for trigger
        m_id = Platform.generateDeviceId();
        m_inviteCode = inviteCode;
        // center must be non-null.
        m_region = CoreFactory.createRegion(center.getLatitude(), center.getLongitude(), radius, null);
        m_initial = initial;
        m_recurring = recurring;

        // Save the action information
        m_action = action;
    }

    /** The ID for this trigger */
    private String m_id;

    /** The code of the invite for this trigger */
    private String m_inviteCode;

    /** The geofence region */
    private GRegion m_region;

    /** The initial flag */
    private boolean m_initial;

    /** Whether or not to fire repeatedly */
    private boolean m_recurring;

    /** The action */
    private GAction m_action;
}
