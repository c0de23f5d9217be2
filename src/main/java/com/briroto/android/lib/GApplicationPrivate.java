package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPersistable;

/**
 * Persistable, so the name, icon, launch and install fields set here are part of the stored state.
 */
public interface GApplicationPrivate extends GApplication, GPersistable
{
    /**
     * paramType says how the argument is passed; added arguments are read back through
     * getLaunchArguments.
     */
    void addLaunchArgument(int paramType, String argument, String value);
    boolean canAddressPerson();
    GInvite createInvite();
    GImage getIcon();
    String getInstallPackage();
    String getInstallScheme();
    String getInstallUri();
    String getLaunchAction();
    GArray<GMethodArgument> getLaunchArguments();
    String getLaunchClassName();
    int getLaunchFlags();
    String getLaunchMimeType();
    String getLaunchMode();
    String getLaunchPackage();
    String getLaunchUri();
    /**
     * The direct launch URI is kept apart from getLaunchUri, with its own setter.
     */
    String getLaunchUriDirect();
    String getName();
    /**
     * Takes any GCommon, so callers may compare against objects of other kinds.
     */
    boolean isEqual(GCommon obj);
    void setIcon(GImage icon);
    void setInstallPackage(String installPackage);
    void setInstallScheme(String installScheme);
    void setInstallUri(String installUri);
    void setLaunchAction(String launchAction);
    void setLaunchClassName(String launchClassName);
    void setLaunchFlags(int launchFlags);
    void setLaunchMimeType(String launchMimeType);
    void setLaunchMode(String launchMode);
    void setLaunchPackage(String launchPackage);
    void setLaunchUri(String launchUri);
    void setLaunchUriDirect(String launchUriDirect);
    void setName(String name);
    void setSubtype(String subtype);
}
