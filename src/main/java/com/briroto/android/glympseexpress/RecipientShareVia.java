/*
 * Type-8 recipient backed by a ShareViaManager item, with the item's signature as its address.
 * Restoring from JSON looks the stored signature up again. With no match, _shareViaItem stays
 * null, isValid is false and loading drops the entry. Sending launches the item's intent for the
 * invite URL and marks the invite sent if the start succeeds.
 */
package com.briroto.android.glympseexpress;

import com.briroto.android.api.GInvite;
import com.briroto.android.hal.Helpers;

import org.json.JSONObject;

public class RecipientShareVia extends Recipient {

    //=========================================================================
    //
    // Member Vars
    //
    //=========================================================================

    private ShareViaManager.ShareViaItem _shareViaItem;

    //=========================================================================
    //
    // Constructor
    //
    //=========================================================================

    public RecipientShareVia(ShareViaManager.ShareViaItem shareViaItem) {
        super(8, shareViaItem._name, shareViaItem._signature, shareViaItem._drawable);
        // Keeping the item is what isValid, sendInvite and equals all depend on.
        _shareViaItem = shareViaItem;
    }

    public RecipientShareVia(JSONObject jsonObject) {
        super(jsonObject);
        if (!Helpers.isEmpty(_address)) {
            ShareViaManager shareViaManager = App.instance().getShareViaManager();
            _shareViaItem = shareViaManager.findBySignature(_address);
            if (null != _shareViaItem) {
                _name = _shareViaItem._name;
                _address = _shareViaItem._signature;
                _drawable = _shareViaItem._drawable;
            }
        }
    }

    @Override
    public boolean isValid() {
        return (null != _shareViaItem);
    }

    @Override
    public void sendInvite(GInvite invite) {
        if (null != _shareViaItem &&
                Util.startActivity(null, _shareViaItem.getIntent(invite.getUrl()), true)) {
            invite.completeClientSideSend(true);
        }
    }

    @Override
    public boolean equals(Object object) {
        RecipientShareVia ourVia = (
                object instanceof RecipientShareVia ?
                        (RecipientShareVia) object : null);
        // Identity comparison: two recipients match only when they hold the very same item object.
        return (null != ourVia && ourVia._shareViaItem == this._shareViaItem);
    }

} // RecipientShareVia
