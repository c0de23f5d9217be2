package com.briroto.android.hal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Collects the fields of an Android Intent; toIntent() builds the Intent from them.
 */
class BrirotoIntent implements GIntent
{
    private String action;
    private String packageName;
    private String className;
    private String type;
    private int flags;
    private String data;
    /**
     * Always present; toIntent adds it only when something was put.
     */
    private final Bundle extras = new Bundle();

    @Override
    public void setAction(String action)
    {
        this.action = action;
    }

    @Override
    public void setPackage(String packageName)
    {
        this.packageName = packageName;
    }

    @Override
    public String getPackage()
    {
        return packageName;
    }

    /**
     * A class name starting with '.' is relative to the package.
     */
    @Override
    public void setClassName(String className)
    {
        this.className = className;
    }

    @Override
    public void setType(String mimeType)
    {
        this.type = mimeType;
    }

    @Override
    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    @Override
    public void setData(String data)
    {
        this.data = data;
    }

    @Override
    public String getData()
    {
        return data;
    }

    @Override
    public void putExtra(String name, String value)
    {
        extras.putString(name, value);
    }

    @Override
    public void putExtra(String name, int value)
    {
        extras.putInt(name, value);
    }

    @Override
    public void putExtra(String name, long value)
    {
        extras.putLong(name, value);
    }

    @Override
    public void putExtra(String name, float value)
    {
        extras.putFloat(name, value);
    }

    @Override
    public void putExtra(String name, double value)
    {
        extras.putDouble(name, value);
    }

    @Override
    public void putExtra(String name, boolean value)
    {
        extras.putBoolean(name, value);
    }

    /**
     * Empty fields are left out. A class name is used only with a package, which it targets
     * explicitly; a package alone restricts the intent to that package.
     */
    public Intent toIntent()
    {
        Intent intent = new Intent();
        // Left unset when empty, so the intent's action stays null.
        if (!Helpers.isEmpty(action))
        {
            intent.setAction(action);
        }

        // setData and setType each clear the other, so both go in together.
        Uri uri = Helpers.isEmpty(data) ? null : Uri.parse(data);
        String mimeType = Helpers.isEmpty(type) ? null : type;
        if (null != uri || null != mimeType)
        {
            intent.setDataAndType(uri, mimeType);
        }

        if (!Helpers.isEmpty(packageName))
        {
            if (!Helpers.isEmpty(className))
            {
                // Package "a.b" with class ".C" gives "a.b.C"; a full name is used as is.
                String fullName = className.startsWith(".") ? packageName + className : className;
                // Targets one component explicitly, which also fixes the package.
                intent.setClassName(packageName, fullName);
            }
            else
            {
                intent.setPackage(packageName);
            }
        }

        // Always set; without a setFlags call this is 0, the Intent's default.
        intent.setFlags(flags);
        if (!extras.isEmpty())
        {
            intent.putExtras(extras);
        }
        return intent;
    }
}
