package com.briroto.android.hal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * The system clipboard.
 */
class Clipboard implements GClipboard
{
    private final Context context;

    public Clipboard(Context context)
    {
        this.context = context;
    }

    /**
     * Puts the text on the clipboard as plain text, replacing what was there. Does nothing when
     * there is no clipboard service.
     */
    @Override
    public void copy(String text)
    {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (null != clipboard)
        {
            // The label "text" only describes the clip; newPlainText stores the string itself as
            // one plain-text item.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
