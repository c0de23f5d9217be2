/*
 * Keeps two recipient lists. The added list is what the user has chosen; it is loaded lazily from
 * settings.json or built from defaults. The master list holds the clipboard plus every share-via
 * item and is cached until clear. getAvailableList returns the master entries that equals does not
 * match to any added entry. setAddedList and addRecipient rewrite the whole file, addRecipient
 * also notifies listeners, and clear drops both caches so the next access rebuilds them.
 */
package com.briroto.android.glympseexpress;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;
import com.briroto.android.util.ListenerList;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecipientsManager {

    //=========================================================================
    //
    // Constants
    //
    //=========================================================================

    private static final int MAX_DEFAULT_CONTACTS = 3;
    /**
     * Caps the whole default list, contacts and clipboard included: with 3 favorites plus the
     * clipboard, at most 6 share-via items follow.
     */
    private static final int MAX_DEFAULT_TOTAL = 10;

    public static final String RECIPIENTS_ARRAY_NAME = "recipients";
    public static final String FILE_NAME = "settings.json";

    //=========================================================================
    //
    // Interfaces
    //
    //=========================================================================

    public interface RecipientsManagerListener {
        void recipientAdded(Recipient recipient);
    }

    //=========================================================================
    //
    // Member Variables
    //
    //=========================================================================

    private List<Recipient> _recipientsAdded;
    private List<Recipient> _recipientsMaster;
    private ListenerList<RecipientsManagerListener> _recipientsManagerListeners = new ListenerList<RecipientsManagerListener>();

    //=========================================================================
    //
    // Implementation
    //
    //=========================================================================

    private List<Recipient> getDefaultList() {
        // Order is favorites first, then the clipboard, then ranked share-via items.
        List<Recipient> defaultRecipients = new LinkedList<Recipient>();

        // Add the top X contacts
        List<ContactsHelper.TopContact> topContacts = ContactsHelper.getFavorites(MAX_DEFAULT_CONTACTS);
        for (ContactsHelper.TopContact topContact : topContacts) {
            defaultRecipients.add(topContact._recipientContact);
        }

        // Add the clipboard
        defaultRecipients.add(new RecipientClipboard());

        // Fill in with top share via applications
        List<ShareViaManager.ShareViaItem> shareViaItems = App.instance().getShareViaManager().getRankedList();
        for (ShareViaManager.ShareViaItem shareViaItem : shareViaItems) {
            // Bail out once reach the total or hit unranked items
            if (shareViaItem.getRank() < 0 || defaultRecipients.size() >= MAX_DEFAULT_TOTAL) {
                break;
            }
            defaultRecipients.add(new RecipientShareVia(shareViaItem));
        }

        return defaultRecipients;
    }

    private List<Recipient> getMasterList() {
        // Built once and reused until clear sets it back to null.
        if (null == _recipientsMaster) {
            // Build from the clipboard and all share via items
            _recipientsMaster = new LinkedList<Recipient>();
            _recipientsMaster.add(new RecipientClipboard());
            ShareViaManager shareViaManager = App.instance().getShareViaManager();
            if (null != shareViaManager) {
                List<ShareViaManager.ShareViaItem> shareViaItems = shareViaManager.getAlphabeticalList();
                if (null != shareViaItems && shareViaItems.size() > 0) {
                    for (ShareViaManager.ShareViaItem shareViaItem : shareViaItems) {
                        _recipientsMaster.add(new RecipientShareVia(shareViaItem));
                    }
                }
            }
        }
        return _recipientsMaster;
    }

    private List<Recipient> loadFromFile() {
        // Returns null when the file is missing or empty, or when parsing fails anywhere,
        // including an entry with no type. One bad entry therefore discards the whole file and
        // defaults are used. Unknown types and invalid entries are only skipped, and a file with
        // zero entries gives an empty list, not defaults.
        String settingsStr = Util.readFile(FILE_NAME);
        if (!Helpers.isEmpty(settingsStr)) {
            List<Recipient> recipients = new LinkedList<Recipient>();
            try {
                JSONObject jsonObject = new JSONObject(settingsStr);
                JSONArray jsonArray = jsonObject.getJSONArray(RECIPIENTS_ARRAY_NAME);
                int nItems = jsonArray.length();
                for (int nIndex = 0; nIndex < nItems; ++nIndex) {
                    Recipient recipient = null;
                    JSONObject recipientObject = jsonArray.getJSONObject(nIndex);
                    int type = recipientObject.getInt(Recipient.TYPE);
                    switch (type) {
                        // E-mail and SMS contacts
                        case 2:
                        case 3:
                            recipient = new RecipientContact(recipientObject);
                            break;

                        // Share via application
                        case 8:
                            recipient = new RecipientShareVia(recipientObject);
                            break;

                        // Clipboard
                        case 9:
                            // A restored clipboard ignores any stored name or address.
                            recipient = new RecipientClipboard();
                            break;

                        default:
                            Debug.log(Log.INFO, "Unknown recipient type when reading persisted recipients: " + recipientObject.toString());
                            break;
                    }
                    if (null != recipient && recipient.isValid()) {
                        recipients.add(recipient);
                    }
                }
                return recipients;
            } catch (Throwable ex) {
                Debug.ex(ex, false);
            }
        }
        return null;
    }

    /**
     * With a null added list this writes "{}". Reading that back fails at getJSONArray, so
     * loadFromFile returns null and the defaults come back.
     */
    private void saveToFile() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        if (null != _recipientsAdded) {
            for (Recipient recipient : _recipientsAdded) {
                JSONObject recipientObject = new JSONObject();
                recipient.persist(recipientObject);
                jsonArray.put(recipientObject);
            }
            try {
                jsonObject.put(RECIPIENTS_ARRAY_NAME, jsonArray);
            } catch (Throwable ignore) {
                // Non fatal error
            }
        }
        Util.writeFile(FILE_NAME, jsonObject.toString());
    }

    private void deleteFile() {
        Util.deleteFile(FILE_NAME);
    }

    //=========================================================================
    //
    // Public Methods
    //
    //=========================================================================

    public List<Recipient> getAddedList() {
        // Loaded at most once; a loaded empty list is kept and not replaced by defaults.
        if (null == _recipientsAdded) {
            _recipientsAdded = loadFromFile();
            if (null == _recipientsAdded) {
                _recipientsAdded = getDefaultList();
            }
        }
        return _recipientsAdded;
    }

    public void setAddedList(List<Recipient> addedList) {
        _recipientsAdded = addedList;
        // Store it so on next launch will be the same
        saveToFile();
    }

    /**
     * Appends the recipient at the end and saves. For a contact, older contacts with the same Uri
     * string are removed first. For example, [A(uri1), Clip] plus B(uri1) becomes [Clip, B].
     */
    public void addRecipient(Recipient recipient) {
        List<Recipient> recipients = getAddedList();
        recipients.add(recipient);

        // Ensure the set does not contain duplicates of the same contact
        RecipientContact addedContact = Helpers.tryCast(recipient, RecipientContact.class);
        if (null != addedContact) {
            int listSize = recipients.size();
            // Starts one before the end so the item just added is never compared with itself.
            // Walking backwards keeps the indexes still to be visited valid after a removal.
            for (int index = (listSize - 2); index >= 0; --index) {
                RecipientContact existingContact = Helpers.tryCast(recipients.get(index), RecipientContact.class);
                if (null != existingContact) {
                    if (addedContact._uri.toString().equals(existingContact._uri.toString())) {
                        recipients.remove(index);
                    }
                }
            }
        }

        // Saved the set of added recipients
        saveToFile();

        // Let's anybody who is interested know the contact was added
        for (RecipientsManagerListener listener : _recipientsManagerListeners.getImmutableList()) {
            listener.recipientAdded(recipient);
        }
    }

    /**
     * Compares every master entry with every added one. An added clipboard hides the master
     * clipboard through type matching, while a share-via entry is hidden only when an added one
     * holds the same item object.
     */
    public List<Recipient> getAvailableList() {
        List<Recipient> availableRecipients = new LinkedList<Recipient>();
        List<Recipient> masterList = getMasterList();
        for (Recipient recipient : masterList) {
            // Search to see if it has been added
            boolean found = false;
            List<Recipient> addedList = getAddedList();
            for (Recipient iterRecipient : addedList) {
                if (recipient.equals(iterRecipient)) {
                    found = true;
                    break;
                }
            }
            // If not found then add it to the available list
            if (!found) {
                availableRecipients.add(recipient);
            }
        }
        return availableRecipients;
    }

    public void clear() {
        // Resets the share-via manager too, but leaves the file alone, so the next getAddedList
        // reloads it.
        App.instance().getShareViaManager().clear();
        _recipientsMaster = null;
        _recipientsAdded = null;
    }

    public void onRequestContact(int resultCode, Intent data) {
        // Ignores cancelled results, missing data, a missing Uri, and any Uri for which
        // ContactsHelper builds no recipient.
        if (Activity.RESULT_CANCELED != resultCode && null != data) {
            Uri contactUri = data.getData();
            if (null != contactUri) {
                RecipientContact recipient = ContactsHelper.createRecipient(contactUri, true);
                if (null != recipient) {
                    addRecipient(recipient);
                }
            }
        }
    }

    void addListener(RecipientsManagerListener listener) {
        _recipientsManagerListeners.add(listener);
    }

    void removeListener(RecipientsManagerListener listener) {
        _recipientsManagerListeners.remove(listener);
    }

} // RecipientsManager
