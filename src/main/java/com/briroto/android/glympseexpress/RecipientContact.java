/*
 * Contact recipient identified by a contacts Uri; restoring from JSON reloads current details
 * through ContactsHelper. createInvite makes a direct invite of the contact's own type when the
 * device sends the SMS itself. Otherwise it looks up a share-via item and makes a type-8 invite
 * keyed by the item's signature. sendInvite then launches that item's intent, optionally pinned to
 * a chosen IntentActivity. createInvite must therefore run before sendInvite, or the share-via
 * path sends nothing.
 */
package com.briroto.android.glympseexpress;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.hal.Helpers;

import org.json.JSONObject;

public class RecipientContact extends Recipient {

    //=========================================================================
    //
    // Member Vars
    //
    //=========================================================================

    private static final String URI = "uri";

    /**
     * Saved under "uri" and compared as a string by RecipientsManager to drop duplicate contacts.
     */
    public Uri _uri;
    /**
     * Set only by createInvite on the share-via path; sendInvite does nothing while it is null.
     */
    private ShareViaManager.ShareViaItem _shareViaItem;
    /**
     * Set from outside and used for a single send only.
     */
    public IntentActivity _intentActivity;

    //=========================================================================
    //
    // Constructors
    //
    //=========================================================================

    public RecipientContact(Uri      uri,
                            int      type,
                            String   name,
                            String   address,
                            BitmapDrawable drawable) {
        super(type, name, address, drawable);
        _uri = uri;
    }

    public RecipientContact(JSONObject jsonObject) {
        super(jsonObject);
        String strUri = jsonObject.optString(URI, null);
        if (!Helpers.isEmpty(strUri)) {
            _uri = Uri.parse(strUri);
            // If the lookup returns null, the persisted name and address are kept and the icon
            // stays null until getDrawable supplies the default.
            RecipientContact contactRecipient = ContactsHelper.createRecipient(_uri, true);
            if (null != contactRecipient) {
                _name = contactRecipient._name;
                _address = contactRecipient._address;
                _drawable = contactRecipient._drawable;
            }
        }
    }

    //=========================================================================
    //
    // Public Methods
    //
    //=========================================================================

    @Override
    public GInvite createInvite() {
        GInvite invite;
        if (isPlatformSending()) {
            // Type 3 is an SMS recipient
            invite = BrirotoFactory.createInvite(_type,
                    getName(),
                    (3 == _type ? Util.cleanPhoneNumber(_address) : _address));
        } else {
            // The item's signature becomes the invite address under type 8.
            _shareViaItem = App.instance().getShareViaManager().getSendToItem(_type, _address);
            invite = BrirotoFactory.createInvite(8, getName(), _shareViaItem._signature);
        }
        return invite;
    }

    /**
     * Is true only for type 3, with SEND_SMS granted and the Briroto instance reporting a value of
     * 1 from canDeviceSendSms.
     */
    public boolean isPlatformSending() {
        return (3 == _type &&
                Util.isPermissionGranted(Manifest.permission.SEND_SMS) &&
                1 == App.instance().getBrirotoManager().getBriroto().canDeviceSendSms());
    }

    @Override
    public String getName() {
        // A contact with no name shows its address instead.
        return Helpers.isEmpty(_name) ? _address : _name;
    }

    @Override
    public Drawable getDrawable() {
        if (null == _drawable) {
            // The generic contact icon is loaded only when none was given, then cached.
            _drawable = App.instance().getResources().getDrawable(R.drawable.contact);
        }
        return _drawable;
    }

    @Override
    public void persist(JSONObject jsonObject) {
        super.persist(jsonObject);
        try {
            // A null Uri removes the key, so a restored copy skips the contacts lookup.
            jsonObject.put(URI, (null != _uri ? _uri.toString() : null));
        } catch (Throwable ignore) {
            // Can ignore
        }
    }

    @Override
    public boolean isValid() {
        // Loading drops contacts without an address.
        return !Helpers.isEmpty(_address);
    }

    @Override
    public void sendInvite(GInvite invite) {
        if (null != _shareViaItem) {
            Intent intent = _shareViaItem.getIntent(invite.getUrl());
            if (null != _intentActivity) {
                intent.setComponent(new ComponentName(_intentActivity.getResolveInfo().activityInfo.packageName,
                        _intentActivity.getResolveInfo().activityInfo.name));
                // Cleared so the next send resolves normally unless a new activity is set.
                _intentActivity = null;
            }
            // The invite is marked sent only if the activity actually started.
            if (Util.startActivity(null, intent, true)) {
                invite.completeClientSideSend(true);
            }
        }
    }

} // RecipientContact
