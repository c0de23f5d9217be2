package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Holds extensions, starts them with a listener wrapping this manager, and switches the brand on
 * the Briroto instance as extensions activate and deactivate.
 */
class ExtensionManagerImpl implements GExtensionManager, GExtensionListener
{
    public ExtensionManagerImpl()
    {
        _extensions = new GVector<GExtension>();
        _link = false;
    }

    @Override
    public void add(GExtension extension)
    {
        _extensions.addElement(extension);

        //  Is extension started?
        if (_briroto != null)
        {
            // Extensions added after start() are started at once; before start() they wait for the
            // loop in start().
            extension.start(_briroto, createListener());

            //  If not visible, change active state
            if (!_link)
            {
                // A late-added extension starts active, so it is switched off here to match a
                // hidden link state.
                extension.setActive(false);
            }
        }
    }

    @Override
    public GArray<GExtension> getExtensions()
    {
        return _extensions;
    }

    @Override
    public void setActive(boolean active)
    {
        //  Ignore unless link state is different
        if (_link == active)
        {
            return;
        }

        //  Save state and walk the extensions
        _link = active;
        // Only reached on a real change, so extensions are never told the same state twice in a
        // row.
        for (int i = 0, n = _extensions.size(); i < n; ++i)
        {
            GExtension extension = _extensions.elementAt(i);
            extension.setActive(_link);
        }
    }

    @Override
    public void enable(GExtension extension, boolean enable)
    {
        //  Intentionally does nothing
    }

    @Override
    public void setBrand(String brand)
    {
        _brand = brand;
    }

    @Override
    public void start(GBriroto briroto)
    {
        //  Save the briroto instance
        _briroto = briroto;

        //  Walk extensions
        GExtensionListener listener = createListener();
        for (int i = 0, n = _extensions.size(); i < n; ++i)
        {
            GExtension extension = _extensions.elementAt(i);
            extension.start(_briroto, listener);
        }
    }

    @Override
    public void stop()
    {
        //  Walk extensions
        for (int i = 0, n = _extensions.size(); i < n; ++i)
        {
            GExtension extension = _extensions.elementAt(i);
            extension.stop();
        }

        //  Clear out extension array and reference to briroto instance
        _extensions.removeAllElements();
        // Clearing the list means a later start() has no extensions until they are added again.
        _briroto = null;

        _extAct = null;
    }

    @Override
    public void activated(GExtension extension)
    {
        // notify briroto about current brand
        //
        if(_extAct != null && _extAct != extension) {
            Debug.log(5, "[ExtensionManager.activated] Attempting to activate extension " + extension.getName() + " while extension " + _extAct.getName() + " is active");
        }

        // A second activation while another is active is logged but still wins.
        _extAct = extension;

        // set new brand name
        _briroto.setBrand(extension.getBrand());
    }

    @Override
    public void deactivated(GExtension extension)
    {
        // notify briroto about current brand
        //
        if(_extAct != null && _extAct != extension) {
            Debug.log(5, "[ExtensionManager:deactivated] Attempting to deactivate extension " + extension.getName() + " while extension " + _extAct.getName() + " is active");
            // Deactivation from an extension that is not the active one is ignored so it cannot
            // reset the brand.
            return;
        }

        _extAct = null;

        // restore previous brand name
        _briroto.setBrand(_brand);
    }

    private GExtensionListener createListener()
    {
        return Helpers.wrapThis(this);
    }

    //  Briroto instance
    private GBriroto _briroto;

    //  Extensions
    private GVector<GExtension> _extensions;

    //  Visible link state
    private boolean _link;

    private GExtension _extAct;
    private String _brand;
}
