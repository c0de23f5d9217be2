/*
 * Stores a group's branding as a table of themes keyed by name, plus the name of the current
 * theme, a list of defined routes and a flag for showing the entire route. Each branding getter
 * and setter calls getCurrentTheme and forwards to that theme; with no current theme, getters
 * return null (true for the two applied-to-members flags) and setters do nothing. update loads
 * state from a primitive and creates a default theme when given null or an empty theme list.
 * toPrimitive writes the same four keys that update reads.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GGroupAd;
import com.briroto.android.api.GImage;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Group branding settings backed by a set of named themes.
 */
class GroupBrandingStore implements GGroupBrandingPrivate
{
    /**
     * Constructor.
     */
    public GroupBrandingStore()
    {
        // Until update runs, no theme name is set, so every delegating getter returns its fallback
        // and every setter is dropped.
        m_definedRoutes = new GVector<GDefinedRoute>();
        m_currentTheme = null;
        m_displayEntireRoute = false;

        m_themes = new GHashtable<String, GGroupThemePrivate>();
    }

    private void createDefaultTheme(GBrirotoPrivate briroto)
    {
        // The default theme is named "0" and becomes current; any theme already stored under "0"
        // is replaced, and other stored themes are left in place.
        m_currentTheme = Helpers.staticString("0");

        // No themes yet, so create the default one
        GPrimitive theme = CoreFactory.createPrimitive(2);
        // The theme primitive carries its own name because themes are serialized without their
        // table key, and update re-keys them by this "name" field.
        theme.put(Helpers.staticString("name"), m_currentTheme);

        GroupThemeImpl groupTheme = new GroupThemeImpl(theme, briroto);
        m_themes.put(m_currentTheme, groupTheme);
    }

    private GGroupThemePrivate getCurrentTheme()
    {
        // A null name skips the table lookup entirely; otherwise the table's result for that name
        // is returned unchanged.
        if (m_currentTheme != null)
        {
            return m_themes.get(m_currentTheme);
        }
        return null;
    }

    @Override
    public GArray<GGroupAd> getAds()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            // Without a current theme there are no ads, and callers receive null rather than an
            // empty array.
            return groupTheme.getAds();
        }

        return null;
    }

    @Override
    public GImage getAvatar()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.getAvatar();
        }

        return null;
    }

    @Override
    public String getHeaderColor()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.getHeaderColor();
        }

        return null;
    }

    @Override
    public String getHeaderHref()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.getHeaderHref();
        }

        return null;
    }

    @Override
    public GImage getLogo()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.getLogo();
        }

        return null;
    }

    @Override
    public String getPrimaryColor()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.getPrimaryColor();
        }

        return null;
    }

    @Override
    public String getSecondaryColor()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.getSecondaryColor();
        }

        return null;
    }

    @Override
    public String getTagNickname()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.getTagNickname();
        }

        return null;
    }

    @Override
    public String getTertiaryColor()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.getTertiaryColor();
        }

        return null;
    }

    @Override
    public boolean isAvatarAppliedToMembers()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.isAvatarAppliedToMembers();
        }

        // With no current theme, the avatar is reported as applied to members; the nickname flag
        // below uses the same fallback of true.
        return true;
    }

    @Override
    public boolean isNicknameAppliedToMembers()
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            return groupTheme.isNicknameAppliedToMembers();
        }

        return true;
    }

    @Override
    public void setAdHref(String adHref)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            // This setter and the ones after it change only the current theme, so a value set
            // before any theme exists is lost rather than queued.
            groupTheme.setAdHref(adHref);
        }
    }

    @Override
    public void setAdPath(String adPath)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setAdPath(adPath);
        }
    }

    @Override
    public void setAvatarAppliedToMembers(boolean isEnabled)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setAvatarAppliedToMembers(isEnabled);
        }
    }

    @Override
    public void setAvatarPath(String path)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setAvatarPath(path);
        }
    }

    @Override
    public void setHeaderColor(String color)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setHeaderColor(color);
        }
    }

    @Override
    public void setHeaderHref(String headerHref)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setHeaderHref(headerHref);
        }
    }

    @Override
    public void setLogoPath(String logoPath)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setLogoPath(logoPath);
        }
    }

    @Override
    public void setNicknameAppliedToMembers(boolean isEnabled)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setNicknameAppliedToMembers(isEnabled);
        }
    }

    @Override
    public void setPrimaryColor(String primaryColor)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setPrimaryColor(primaryColor);
        }
    }

    @Override
    public void setSecondaryColor(String secondaryColor)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setSecondaryColor(secondaryColor);
        }
    }

    @Override
    public void setTagNickname(String nickname)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setTagNickname(nickname);
        }
    }

    @Override
    public void setTertiaryColor(String tertiaryColor)
    {
        GGroupThemePrivate groupTheme = getCurrentTheme();
        if (groupTheme != null)
        {
            groupTheme.setTertiaryColor(tertiaryColor);
        }
    }

    @Override
    public GPrimitive toPrimitive()
    {
        // The result holds currentTheme, definedRoutes, displayEntireRoute and themes, which are
        // the keys update checks with hasKey.
        GPrimitive root = CoreFactory.createPrimitive(2);
        root.put(Helpers.staticString("currentTheme"), m_currentTheme);

        GPrimitive definedRoutesPrimitive = CoreFactory.createPrimitive(1);
        int numRoutes = m_definedRoutes.size();
        // Routes are written in vector order, each as a primitive with "name" and "path" entries
        // that are appended to the list without keys.
        for (int iRoute = 0; iRoute < numRoutes; iRoute++)
        {
            GPrimitive routePrimitive = CoreFactory.createPrimitive(2);

            GDefinedRoute definedRoute = m_definedRoutes.at(iRoute);
            routePrimitive.put(Helpers.staticString("name"), definedRoute.getName());
            routePrimitive.put(Helpers.staticString("path"), definedRoute.getPath());

            definedRoutesPrimitive.put(routePrimitive);
        }
        root.put(Helpers.staticString("definedRoutes"), definedRoutesPrimitive);

        root.put(Helpers.staticString("displayEntireRoute"), m_displayEntireRoute);

        GPrimitive themesPrimitive = CoreFactory.createPrimitive(1);
        // Each theme serializes itself, and that output includes the "name" field which update
        // needs to put the theme back into the table.
        for (Enumeration<String> e = m_themes.keys(); e.hasMoreElements(); )
        {
            String key = e.nextElement();
            GGroupThemePrivate theme = m_themes.get(key);

            themesPrimitive.put(theme.toPrimitive());
        }
        root.put(Helpers.staticString("themes"), themesPrimitive);

        return root;
    }

    @Override
    public void update(GPrimitive primitive, GBrirotoPrivate briroto)
    {
        // Called before any update has been received, create a default theme
        if (primitive == null)
        {
            // A null primitive means no server data yet; only the default theme is set up, and the
            // routes and the flag keep their current values.
            createDefaultTheme(briroto);
            return;
        }

        // Each section is applied only when its key is present, so a partial primitive updates
        // some fields and leaves the rest as they were.
        if (primitive.hasKey(Helpers.staticString("currentTheme")))
        {
            // The name is taken as given and is not checked against the themes loaded below.
            m_currentTheme = primitive.getString(Helpers.staticString("currentTheme"));
        }

        if (primitive.hasKey(Helpers.staticString("definedRoutes")))
        {
            GPrimitive definedRoutesPrimitive = primitive.get(Helpers.staticString("definedRoutes"));
            GArray<GPrimitive> definedRoutesArray = definedRoutesPrimitive.getArray();

            // Routes are replaced, not merged. setDefinedRoutes stores the caller's vector itself,
            // so this also empties that same vector object.
            m_definedRoutes.removeAllElements();
            int numRoutes = definedRoutesArray.length();
            for (int iRoute = 0; iRoute < numRoutes; iRoute++)
            {
                GPrimitive routePrimitive = definedRoutesArray.at(iRoute);

                String name = routePrimitive.getString(Helpers.staticString("name"));
                String path = routePrimitive.getString(Helpers.staticString("path"));
                // Only the name is URL-decoded; the path goes to DefinedRouteImpl exactly as
                // received.
                name = Helpers.urlDecode(name);
                GDefinedRoute definedRoute = new DefinedRouteImpl(name, path, briroto);
                // Each route is loaded as it is built, before it is added to the list.
                definedRoute.load();

                m_definedRoutes.addElement(definedRoute);
            }
        }

        if (primitive.hasKey(Helpers.staticString("displayEntireRoute")))
        {
            m_displayEntireRoute = primitive.getBool(Helpers.staticString("displayEntireRoute"));
        }

        if (primitive.hasKey(Helpers.staticString("themes")))
        {
            GPrimitive themesListPrimitive = primitive.get(Helpers.staticString("themes"));
            GArray<GPrimitive> themesPrimitive = themesListPrimitive.getArray();

            // The old themes are discarded before the new list is read, so a theme that is missing
            // from the update disappears.
            m_themes.clear();
            int numThemes = themesPrimitive.length();
            for (int iTheme = 0; iTheme < numThemes; iTheme++)
            {
                GPrimitive themePrimitive = themesPrimitive.at(iTheme);

                // Entries without a "name" are skipped. For example, a list of three entries where
                // one has no name stores two themes.
                if (themePrimitive.hasKey(Helpers.staticString("name")))
                {
                    String name = themePrimitive.getString(Helpers.staticString("name"));

                    GroupThemeImpl themeImpl = new GroupThemeImpl(themePrimitive, briroto);
                    m_themes.put(name, themeImpl);
                }
            }

            // No themes received, create the default theme
            if (numThemes == 0)
            {
                // The default theme also resets the current name to "0", overriding any
                // currentTheme read earlier in this call.
                createDefaultTheme(briroto);
            }
        }
    }

    @Override
    public GArray<GDefinedRoute> getDefinedRoutes()
    {
        // The live vector is returned, so changes the caller makes to it show up in this store and
        // in the next toPrimitive.
        return m_definedRoutes;
    }

    @Override
    public void setDefinedRoutes(GVector<GDefinedRoute> definedRoutes)
    {
        // The vector is kept by reference, and a later update with routes clears and refills this
        // same object.
        m_definedRoutes = definedRoutes;
    }

    @Override
    public void setDisplayEntireRoute(boolean displayEntireRoute)
    {
        // This flag is only stored here; update overwrites it when "displayEntireRoute" is present
        // and toPrimitive writes it out.
        m_displayEntireRoute = displayEntireRoute;
    }

    @Override
    public boolean shouldDisplayEntireRoute()
    {
        return m_displayEntireRoute;
    }

    /**
     * Defined routes.
     */
    private GVector<GDefinedRoute> m_definedRoutes;

    /**
     * The name of the current theme from the themes that are in this group.
     */
    private String m_currentTheme;

    /**
     * Whether to set the camera to display the entire route or follow the invite.
     */
    private boolean m_displayEntireRoute;

    /**
     * Collection of the themes for this group.
     */
    private GHashtable<String, GGroupThemePrivate> m_themes;
}
