/*
 * Holds the description of an external application: its id and name, its icon, how to install it,
 * and how to launch it. Launch details cover action, package, class, MIME type, mode, flags, two
 * URIs and an ordered list of typed launch arguments. Setters store values exactly as given and
 * getters return them unchanged; nothing is validated. The GPrimitive encode/decode methods and
 * isEqual do nothing, so this object is neither serialized nor compared by value here.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class ApplicationData implements GApplicationPrivate
{
    @Override
    public void addLaunchArgument(int paramType, String argument, String value)
    {
        // Add new arg
        LaunchArgument arg = new LaunchArgument(paramType, argument, value);
        // Arguments keep their insertion order. Adding the same argument name twice stores two
        // entries; nothing is merged or replaced.
        _launchArguments.addElement(arg);
    }

    @Override
    public boolean canAddressPerson()
    {
        // Addressing a person depends only on the direct launch URI being non-empty by
        // Helpers.isEmpty. The other launch fields play no part.
        return !Helpers.isEmpty(_launch_uri_direct);
    }

    @Override
    public GInvite createInvite()
    {
        // Create new private invite object
        return BrirotoFactory.createInvite(11, _id, _name, null);
    }

    @Override
    public void decode(GPrimitive map)
    {
        // Not implemented
    }

    @Override
    public void encode(GPrimitive map, int mask)
    {
        // Not implemented
    }

    @Override
    public GImage getIcon()
    {
        return _icon;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public String getInstallPackage()
    {
        return _install_package;
    }

    @Override
    public String getInstallScheme()
    {
        return _install_scheme;
    }

    @Override
    public String getInstallUri()
    {
        return _install_uri;
    }
    
    @Override
    public String getLaunchAction()
    {
        return _launch_action;
    }

    @Override
    public GArray<GMethodArgument> getLaunchArguments()
    {
        // Returns the internal vector itself, so callers that change it change this object's
        // arguments.
        return _launchArguments;
    }

    @Override
    public String getLaunchClassName()
    {
        return _launch_class_name;
    }

    @Override
    public int getLaunchFlags()
    {
        return _launch_flags;
    }

    @Override
    public String getLaunchMimeType()
    {
        return _launch_mime_type;
    }

    @Override
    public String getLaunchMode()
    {
        return _launch_mode;
    }

    @Override
    public String getLaunchPackage()
    {
        return _launch_package;
    }

    @Override
    public String getLaunchUri()
    {
        return _launchUri;
    }

    @Override
    public String getLaunchUriDirect()
    {
        return _launch_uri_direct;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public boolean isEqual(GCommon obj)
    {
        // Not implemented
        return false;
    }

    @Override
    public void setIcon(GImage icon)
    {
        _icon = icon;
    }

    @Override
    public void setInstallPackage(String installPackage)
    {
        _install_package = installPackage;
    }

    @Override
    public void setInstallScheme(String installScheme)
    {
        _install_scheme = installScheme;
    }

    @Override
    public void setInstallUri(String installUri)
    {
        _install_uri = installUri;
    }

    @Override
    public void setLaunchAction(String launchAction)
    {
        _launch_action = launchAction;
    }

    @Override
    public void setLaunchClassName(String launchClassName)
    {
        _launch_class_name = launchClassName;
    }

    @Override
    public void setLaunchFlags(int launchFlags)
    {
        _launch_flags = launchFlags;
    }

    @Override
    public void setLaunchMimeType(String launchMimeType)
    {
        _launch_mime_type = launchMimeType;
    }

    @Override
    public void setLaunchMode(String launchMode)
    {
        _launch_mode = launchMode;
    }

    @Override
    public void setLaunchPackage(String launchPackage)
    {
        _launch_package = launchPackage;
    }

    @Override
    public void setLaunchUri(String launchUri)
    {
        _launchUri = launchUri;
    }

    @Override
    public void setLaunchUriDirect(String launchUriDirect)
    {
        _launch_uri_direct = launchUriDirect;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public void setSubtype(String subtype)
    {
        // The subtype is stored as the id; getId returns it and createInvite uses it.
        _id = subtype;
    }

    public ApplicationData()
    {
        // Initialize members
        _launchArguments = new GVector<GMethodArgument>();
        // Flags start at zero. The strings and the icon stay null until their setters are called.
        _launch_flags = 0;
    }

    private String _id;
    private String _name;
    private GImage _icon;
    private String _launch_uri_direct;
    private String _install_uri;
    private String _install_scheme;
    private String _install_package;
    private String _launch_mode;
    private String _launch_package;
    private String _launch_action;
    private String _launch_class_name;
    private String _launch_mime_type;
    private String _launchUri;
    private int _launch_flags;
    private GVector<GMethodArgument> _launchArguments;
}
