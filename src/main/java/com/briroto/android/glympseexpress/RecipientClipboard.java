/*
 * Fixed clipboard recipient of type 9 with a localized label and icon and no address. Sending
 * copies the invite URL, shows a short toast and marks the invite sent, but only if the copy
 * worked. Equality looks only at the other recipient's type, so any type-9 recipient matches,
 * which is how already-added clipboard entries are spotted.
 */
package com.briroto.android.glympseexpress;

import android.widget.Toast;

import com.briroto.android.api.GInvite;

public class RecipientClipboard extends Recipient {

    public RecipientClipboard() {
        super(9,
              App.instance().getString(R.string.copy_to_clipboard),
              null,
              App.instance().getResources().getDrawable(R.drawable.copy_to_clipboard));
    }

    @Override
    public void sendInvite(GInvite invite) {
        if (Util.copyToClipboard(invite.getUrl())) {
            Toast.makeText(App.instance(),
                    R.string.copied_to_clipboard,
                    Toast.LENGTH_SHORT).show();
            invite.completeClientSideSend(true);
        }
    }

    @Override
    public boolean equals(Object object) {
        Recipient recipient = (object instanceof Recipient ? (Recipient) object : null);
        return (null != recipient && recipient._type == 9);
    }

} // RecipientClipboard
