package com.briroto.android.coreui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

/**
 * Base of the app's dialogs. A dialog's state object (listeners, lists, tickets) need not be
 * parcelable: attachFragmentObject keeps it in memory and stores only its key in the arguments
 * bundle, so it survives recreation of the fragment within the same process. After the process
 * is restarted getFragmentObject returns null.
 */
public class DialogFragmentBase extends DialogFragment
{
    private static final String KEY_FRAGMENT_OBJECT = "com.briroto.android.coreui.FragmentObject";

    /**
     * Shared by every dialog for the life of the process; entries leave only in onDestroy, when
     * the dialog is going away for good.
     */
    private static final HashMap<Long, Object> _objects = new HashMap<Long, Object>();
    /**
     * Keys only grow from 1, so within one process no two attached objects share a key.
     */
    private static long _nextKey = 1;

    /**
     * Attaches an object to the arguments that will be set on a new dialog.
     */
    protected static void attachFragmentObject(Bundle args, Object object)
    {
        // The counter and the map change under one lock, so concurrent attaches never hand out the
        // same key.
        synchronized (_objects)
        {
            long key = _nextKey++;
            _objects.put(key, object);
            // Only the key goes in the bundle, which the fragment keeps across recreation.
            args.putLong(KEY_FRAGMENT_OBJECT, key);
        }
    }

    /**
     * Returns the object attached to this dialog's arguments, or null if there is none or it is
     * not of the given class.
     */
    protected <T> T getFragmentObject(Class<T> type)
    {
        Long key = getFragmentObjectKey();
        if (null == key)
        {
            return null;
        }
        Object object;
        synchronized (_objects)
        {
            object = _objects.get(key);
        }
        // A missing entry (nothing attached, or the process restarted) is null, which isInstance
        // rejects.
        return type.isInstance(object) ? type.cast(object) : null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The object is kept while the dialog may be recreated (a configuration change, or the
        // activity being rebuilt from saved state); it is released once the dialog is dismissed
        // or its activity finishes.
        FragmentActivity activity = getActivity();
        if (isRemoving() || null == activity || activity.isFinishing())
        {
            Long key = getFragmentObjectKey();
            if (null != key)
            {
                synchronized (_objects)
                {
                    _objects.remove(key);
                }
            }
        }
    }

    private Long getFragmentObjectKey()
    {
        Bundle args = getArguments();
        // The containsKey check is needed because getLong reports 0 for a missing key.
        if (null == args || !args.containsKey(KEY_FRAGMENT_OBJECT))
        {
            return null;
        }
        return args.getLong(KEY_FRAGMENT_OBJECT);
    }
}
