/*
 * Keeps a catalog of applications that invites can be sent through, and turns an invite plus its
 * ticket into an intent that the invocation agent starts, broadcasts or installs. start() fills
 * the catalog and the agent only when the manager is enabled, stop() clears them, and the public
 * queries check for that state first. send() looks up an application by the invite's subtype and
 * picks how to build the intent from the application's launch mode. It then fills URI or extras
 * templates from ticket and invite fields. Listener and context calls pass through to one event
 * sink made in the constructor, so listeners can register before start().
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GApplication;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GIntent;
import com.briroto.android.hal.GInvocationAgent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Manages the catalog of third-party applications an invite can be sent through. Every public
 * query returns false until start() has run with the applications manager enabled, because
 * m_briroto stays null otherwise.
 */
class ApplicationsManager implements GApplicationsManagerPrivate
{
    public ApplicationsManager()
    {
        // The sink is created here and is not touched by start() or stop(), so listener and
        // context calls work even while the manager is disabled.
        m_eventSink = new CommonSink(Helpers.staticString("Ticket"));
    }

    //=========================================================================
    // GApplicationsManager Interface
    //=========================================================================

    @Override
    public boolean canInstall(GApplication app)
    {
        if ((m_briroto == null) || (app == null))
        {
            return false;
        }
        GApplicationPrivate tempApp = (GApplicationPrivate)app;
        String pkg = tempApp.getInstallPackage();
        // An application counts as installable when either an install package or an install URI is
        // set. It is false only when both are empty, and install() uses the same two values.
        return (!Helpers.isEmpty(pkg) || !Helpers.isEmpty(tempApp.getInstallUri()));
    }

    @Override
    public boolean canSend(GInvite invite)
    {
        if ((m_briroto == null) || (invite == null))
        {
            return false;
        }
        // Applications are matched by comparing the invite's subtype with each application id. An
        // invite whose subtype names no catalog entry can't be sent, and neither can one whose
        // application isn't installed.
        GApplication app = findApplication(invite.getSubtype());
        if (null == app)
        {
            return false;
        }
        return isInstalled(app);
    }

    @Override
    public GPerson createApplicationPerson(GInvitePrivate invite)
    {
        // The invite's own person takes priority. A local person is built from the application's
        // name and icon only when the invite has none. Before start() the catalog is null, so
        // findApplication returns null and an invite without a person yields null.
        GPerson person = invite.getPerson();
        if (null != person)
        {
            return person;
        }
        GAppProfile app = findApplication(invite.getSubtype());
        if (null == app)
        {
            return null;
        }
        return new PersonLocal(app.getName(), app.getIcon());
    }

    @Override
    public boolean install(GApplication app)
    {
        if ((m_briroto == null) || (app == null))
        {
            return false;
        }
        GApplicationPrivate tempApp = (GApplicationPrivate)app;
        GIntent intent = HalFactory.createIntent();
        // The install intent pairs the install package with the install URI as its data.
        intent.setPackage(tempApp.getInstallPackage());
        intent.setData(tempApp.getInstallUri());
        return m_invocationAgent.install(intent);
    }

    @Override
    public boolean isInstalled(GApplication app)
    {
        if ((m_briroto == null) || (app == null))
        {
            return false;
        }
        GApplicationPrivate tempApp = (GApplicationPrivate)app;
        GIntent intent = HalFactory.createIntent();
        intent.setPackage(tempApp.getInstallPackage());
        // Installation is checked with the install scheme as data, not the install URI, so this
        // check and install() can carry different data.
        intent.setData(tempApp.getInstallScheme());
        return m_invocationAgent.isInstalled(intent);
    }

    @Override
    public boolean send(GTicket ticket, GInvite invite)
    {
        if (m_briroto == null)
        {
            return false;
        }

        boolean res = false;
        GApplicationPrivate app = (GApplicationPrivate)findApplication(invite.getSubtype());
        if (app == null)
        {
            return false;
        }
        // Four launch modes are recognised. Any other value leaves res false, so nothing is
        // invoked and no event is posted. The "none" mode reports success without calling the
        // agent.
        String mode = app.getLaunchMode();
        if (mode.equals("activity"))
        {
            // The activity and broadcast modes both carry the invite values as typed extras. The
            // uri mode puts them into the intent data instead.
            GIntent intent = buildExtrasIntent(app, ticket, (GInvitePrivate)invite);
            if (intent == null)
            {
                return false;
            }
            res = m_invocationAgent.startActivity(intent);
        }
        else if (mode.equals("broadcast"))
        {
            GIntent intent = buildExtrasIntent(app, ticket, (GInvitePrivate)invite);
            if (intent == null)
            {
                return false;
            }
            res = m_invocationAgent.sendBroadcast(intent);
        }
        else if (mode.equals("uri"))
        {
            GIntent intent = buildUriIntent(app, ticket, (GInvitePrivate)invite);
            if (intent == null)
            {
                return false;
            }
            res = m_invocationAgent.startActivity(intent);
        }
        else if (mode.equals("none"))
        {
            res = true;
        }
        if (res)
        {
            // The event is posted only after a successful send, with the application as its
            // parameter.
            eventsOccurred(m_briroto, 14, 8, app);
        }
        return res;
    }

    @Override
    public GArray<GApplication> getApplications()
    {
        // This is null before start(), after stop(), and whenever the manager is disabled.
        return m_applications;
    }

    //=========================================================================
    // GEventSink
    //=========================================================================

    // GEventSink
    private CommonSink m_eventSink;

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int listener, int events, Object param)
    {
        // Helpers.wrapThis(this) is passed to the sink as the source of every event this manager
        // raises.
        m_eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, listener, events, param);
    }

    @Override
    public void associateContext(long key, Object value)
    {
        m_eventSink.associateContext(key, value);
    }

    @Override
    public void clearContext(long key)
    {
        m_eventSink.clearContext(key);
    }

    @Override
    public Object getContext(long key)
    {
        return m_eventSink.getContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_eventSink.hasContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_eventSink.deriveContext(sink);
    }

    //=========================================================================
    // GManagerBase Interface
    //=========================================================================

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // When the manager is disabled, all three members stay null, so every guarded method
        // returns false and getApplications returns null.
        if (!briroto.isApplicationsManagerEnabled())
        {
            return;
        }
        m_briroto = briroto;
        // The agent is bound to the platform context held by the Briroto object, so
        // getContextHolder() must already return a usable holder when start() runs.
        m_invocationAgent = HalFactory.createInvocationAgent(m_briroto.getContextHolder().getContext());

        m_applications = ApplicationCatalog.buildApplications(m_briroto);
        int numApps = m_applications.size();
        for (int x = 0; x < numApps; ++x)
        {
            GApplication app = m_applications.elementAt(x);
            // One event with codes 14 and 1 is posted per application, in catalog order. It is
            // posted after the catalog and agent are set, so listeners reacting to it can already
            // query and send.
            eventsOccurred(m_briroto, 14, 1, app);
        }
    }

    @Override
    public void stop()
    {
        // Clearing m_briroto first would not matter here, but all three must be cleared together
        // so the null guards stay consistent.
        m_applications = null;
        m_invocationAgent = null;
        m_briroto = null;
    }

    //=========================================================================
    // Private Methods
    //=========================================================================

    private GIntent buildUriIntent(GApplicationPrivate app, GTicket ticket, GInvitePrivate invite)
    {
        // A direct URI is tried first, and only when the invite names a person. %PERSON_ID% in it
        // is replaced by the person's id without URL encoding.
        GPerson person = invite.getPerson();
        String uri = null;
        if (null != person)
        {
            uri = app.getLaunchUriDirect();
            if (!Helpers.isEmpty(uri))
            {
                uri = replacePersonId(uri, person);
            }
        }
        // With no person, or an empty direct URI, the general launch URI is used. If that is empty
        // too, null is returned and send() reports false.
        if (Helpers.isEmpty(uri))
        {
            uri = app.getLaunchUri();
            if (Helpers.isEmpty(uri))
            {
                return null;
            }
        }
        // Person substitution runs before template expansion, so both placeholder kinds may appear
        // in one URI.
        uri = expandTemplate(uri, ticket, invite);
        GIntent retVal = HalFactory.createIntent();
        retVal.setAction(app.getLaunchAction());
        retVal.setPackage(app.getLaunchPackage());
        retVal.setClassName(app.getLaunchClassName());
        retVal.setType(app.getLaunchMimeType());
        retVal.setFlags(app.getLaunchFlags());
        retVal.setData(uri);
        return retVal;
    }

    private GIntent buildExtrasIntent(GApplicationPrivate app, GTicket ticket, GInvitePrivate invite)
    {
        // The launch fields match those in buildUriIntent, but no data is set; values travel only
        // as extras.
        GIntent retVal = HalFactory.createIntent();
        retVal.setAction(app.getLaunchAction());
        retVal.setPackage(app.getLaunchPackage());
        retVal.setClassName(app.getLaunchClassName());
        retVal.setType(app.getLaunchMimeType());
        retVal.setFlags(app.getLaunchFlags());
        GArray<GMethodArgument> args = app.getLaunchArguments();
        int length = args.length();
        for (int x = 0; x < length; ++x)
        {
            GMethodArgument arg = args.at(x);
            int type = arg.getType();
            String name = arg.getName();
            String value = arg.getValue();
            // Arguments with an empty name or value are skipped silently. Type numbers outside 1
            // to 6 match no case and are skipped as well.
            if (Helpers.isEmpty(name) || Helpers.isEmpty(value))
            {
                continue;
            }
            // Argument types: 1 string, 2 int, 3 long, 4 float, 5 double, 6 boolean
            switch (type)
            {
                case 2:
                {
                    // The parsed long is narrowed to int, so a value such as "5000000000" keeps
                    // only its low 32 bits.
                    retVal.putExtra(name, (int)Helpers.toLong(value));
                    break;
                }
                case 3:
                {
                    retVal.putExtra(name, Helpers.toLong(value));
                    break;
                }
                case 4:
                {
                    retVal.putExtra(name, (float)Helpers.toDouble(value));
                    break;
                }
                case 5:
                {
                    retVal.putExtra(name, Helpers.toDouble(value));
                    break;
                }
                case 1:
                {
                    // Only string arguments go through template expansion; numeric and boolean
                    // values are used as written.
                    retVal.putExtra(name, expandTemplate(value, ticket, invite));
                    break;
                }
                case 6:
                {
                    // Only "true" in any letter case gives true; "1" or "yes" give false.
                    retVal.putExtra(name, value.equalsIgnoreCase("true"));
                    break;
                }
            }
        }
        return retVal;
    }

    private GApplication findApplication(String id)
    {
        // An empty id, or a catalog not built yet, gives null without searching.
        if (Helpers.isEmpty(id) || (m_applications == null))
        {
            return null;
        }
        int numApps = m_applications.size();
        for (int x = 0; x < numApps; ++x)
        {
            GApplication app = m_applications.elementAt(x);
            // The search is linear and the first match wins, so a later entry with the same id is
            // never returned.
            if (id.equals(app.getId()))
            {
                return app;
            }
        }
        return null;
    }

    private String replacePersonId(String inString, GPerson person)
    {
        return inString.replace(Helpers.staticString("%PERSON_ID%"), Helpers.toString(person.getId()));
    }

    private static String replaceEncoded(String inString, String token, String content)
    {
        // Content goes through Helpers.safeStr and is then URL-encoded before it replaces every
        // occurrence of the token.
        return inString.replace(token, Helpers.urlEncode(Helpers.safeStr(content)));
    }

    private String expandTemplate(String inString, GTicket ticket, GInvite invite)
    {
        // Ticket placeholders are replaced only when a ticket is given. Without one, %MESSAGE% and
        // %GLY_ARGS% stay in the output literally.
        if (ticket != null)
        {           
            inString = replaceEncoded(inString, Helpers.staticString("%MESSAGE%"), ticket.getMessage());
            // Return-URI arguments are generated only when the placeholder is present. They are
            // joined with '&' and inserted without URL encoding.
            if (-1 != inString.indexOf("%GLY_ARGS%", 0))
            {
                String args = UrlGenerator.generateReturnUri(m_briroto, false, '&', ticket, null, null);
                inString = inString.replace(Helpers.staticString("%GLY_ARGS%"), args);
            }
        }
        inString = inString.replace(Helpers.staticString("%TYPE%"), InviteImpl.typeToString(invite.getType()));
        inString = replaceEncoded(inString, Helpers.staticString("%SUBTYPE%"), invite.getSubtype());
        inString = replaceEncoded(inString, Helpers.staticString("%NAME%"), invite.getName());
        inString = replaceEncoded(inString, Helpers.staticString("%ADDRESS%"), invite.getAddress());
        inString = replaceEncoded(inString, Helpers.staticString("%CODE%"), invite.getCode());
        inString = replaceEncoded(inString, Helpers.staticString("%URL%"), invite.getUrl());
        inString = replaceEncoded(inString, Helpers.staticString("%TEXT%"), invite.getText());
        return inString;
    }

    //=========================================================================
    // Members
    //=========================================================================

    // Briroto object
    private GBrirotoPrivate m_briroto;

    // Applications
    private GVector<GApplication> m_applications;

    // InvocationAgent
    private GInvocationAgent m_invocationAgent;
}
