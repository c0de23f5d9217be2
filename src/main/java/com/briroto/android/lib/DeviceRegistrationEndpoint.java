/*
 * Registers or unregisters the device's push identifier for one provider, choosing by whether an
 * id was given. On success, process() saves the id as that provider's registration token, or
 * clears the token. Either way it raises an event whose detail value depends on the direction and
 * the outcome.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class DeviceRegistrationEndpoint extends BaseApiEndpoint {

    public DeviceRegistrationEndpoint(GBrirotoPrivate briroto, String provider, String id) {
        m_briroto     = briroto;
        m_provider    = provider;
        m_id          = id;
        // A non-empty id means register. A null or empty id means unregister, and only in that
        // case is the provider's current stored token captured for the comparison in process().
        m_registering = !Helpers.isEmpty(m_id);
        m_storedToken = m_registering ? null
                : ((GConfigPrivate)m_briroto.getConfig()).getRegistrationToken(m_provider);
        response      = m_request = new ServerResponseHandler();
    }

    @Override
    public int methodType() {
        return TYPE_POST;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("users/self/");
        url.append(m_registering ? "register_device" : "unregister_device");
        url.append("?provider=");
        // The provider is appended as given, while the id is URL-encoded; both paths contain
        // "?provider=", so url() returns true.
        url.append(m_provider);
        if (m_registering) {
            url.append("&auth_id=");
            url.append(Helpers.urlEncode(m_id));
        }
        return true;
    }

    @Override
    public void cancel() {
        response = m_request = new ServerResponseHandler();
    }

    @Override
    public boolean process() {
        if (m_request.result.equals("ok")) {
            GConfigPrivate config = (GConfigPrivate)m_briroto.getConfig();
            if (m_registering) {
                config.saveRegistrationToken(m_provider, m_id);
            } else {
                // Only clears the stored token when it still matches the token stored when this
                // request was made, so a later registration that replaced it is not wiped out.
                if (Helpers.safeEquals(config.getRegistrationToken(m_provider), m_storedToken)) {
                    config.clearRegistrationToken(m_provider);
                }
            }
            // Four distinct detail values cover register or unregister, each with success or
            // failure, and the id travels with the event in all four cases, even when it is empty.
            int registeredDetail = m_registering ? 512 : 1024;
            m_briroto.eventsOccurred(m_briroto, 65538, registeredDetail, m_id);
            return true;
        }

        int registeredDetail = m_registering ? 65536 : 131072;
        m_briroto.eventsOccurred(m_briroto, 65538, registeredDetail, m_id);
        return false;
    }

    private GBrirotoPrivate         m_briroto;
    private ServerResponseHandler   m_request;
    private String                  m_provider;
    private String                  m_id;
    private boolean                 m_registering;
    private String                  m_storedToken;
}
