package com.briroto.android.hal;

/**
 * The listener a wizard reaches through BrirotoHolder under its key: it stands for the app's
 * listener, which may be null (the about screen has none).
 */
class UiControlListenerAdapter implements GUiControlListener
{
    private final GUiControlListener listener;
    /**
     * The wizard's key in BrirotoHolder, kept as given.
     */
    private final String key;

    public UiControlListenerAdapter(GUiControlListener listener, String key)
    {
        this.listener = listener;
        this.key = key;
    }
}
