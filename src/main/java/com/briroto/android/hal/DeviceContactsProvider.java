package com.briroto.android.hal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.ContactEmail;
import com.briroto.android.lib.ContactPhone;
import com.briroto.android.lib.ContactPostal;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GPerson;
import com.briroto.android.lib.PersonLocal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Future;

class DeviceContactsProvider implements GContactsProvider {

	private static class ContactsUpdateTask implements Runnable {
		private DeviceContactsProvider owner;
		private GVector<GPerson> people;

		public ContactsUpdateTask(final DeviceContactsProvider owner, GVector<GPerson> people) {
			this.owner = owner;
			this.people = people;
		}

		@Override
		public void run() {
			owner.onLoadComplete(people);
		}
	}

	private static class ContactsLoader implements Runnable {

		private final int TYPE_PHONE = 0;
		private final int TYPE_EMAIL = 1;

		private DeviceContactsProvider owner;
		private GVector<GPerson> results;

		public ContactsLoader(final DeviceContactsProvider owner) {
			this.owner = owner;
			this.results = new GVector<GPerson>();
		}

		private void queryContacts() {
			Cursor phones = null;
			Cursor emails = null;
			Cursor postals = null;

			// get content resolver
			final ContentResolver cr = owner.context.getContentResolver();

			try {

				// first request phone contacts
				if (!Thread.interrupted()) {
					phones = cr.query(
						ContactsProjection.phoneContentUri,
						ContactsProjection.phoneProjection,
						null,
						null,
						ContactsProjection.phoneSortOrder /* sort result */
					);
				}

				// next request email contacts
				if (!Thread.interrupted()) {
					emails = cr.query(
						ContactsProjection.emailContentUri,
						ContactsProjection.emailProjection,
						ContactsProjection.phoneFilterSelection, 
						null,
						ContactsProjection.emailSortOrder /* sort result */
					);
				}

				// next request postal address contacts
				if (!Thread.interrupted()) {
					postals = cr.query(
						ContactsProjection.postalContentUri,
						ContactsProjection.postalProjection,
						null,
						null,
						ContactsProjection.postalSortOrder
					);
				}

				// now we need to combine contacts from phone, email and postal into one mixed list
				// we walk all lists ordered by contact id and combine the results,
				// so one person may be mapped to multiple phone numbers, emails and addresses

				// move each cursor to its first row
				boolean hasPhones = ((null == phones) ? false : phones.moveToFirst());
				boolean hasEmails = ((null == emails) ? false : emails.moveToFirst());
				boolean hasPostals = ((null == postals) ? false : postals.moveToFirst());

				// init prev state var - consecutive rows with the same id share one person
				GPerson person = null;

				// int contact ids
				int phoneId = Integer.MAX_VALUE;
				int emailId = Integer.MAX_VALUE;
				int postalId = Integer.MAX_VALUE;

				// int string vars - these will be used to hold results from either query
				String contactType = null;
				String contactAddr = null;

				// phone data
				String phoneLookupKey = null;
				String phoneFirstName = null;
				String phoneLastName = null;

				// email data
				String emailLookupKey = null;
				String emailFirstName = null;
				String emailLastName = null;

				// postal address data
				String postalLookupKey = null;
				String postalFirstName = null;
				String postalLastName = null;

				// The loop stops early if the pool thread is interrupted, for example by stop()
				// cancelling the future; the partial list is still posted.
				while ((hasPhones || hasEmails || hasPostals) && !Thread.interrupted())
				{
					// find if we need to advance phone results
					if (hasPhones && phoneLookupKey == null) {
						phoneId = phones.getInt(0);
						phoneLookupKey = Helpers.safeStr(phones.getString(1));   // PHONE_LOOKUP
						phoneFirstName = Helpers.safeStr(phones.getString(2));   // PHONE_FIRST_NAME
						phoneLastName = Helpers.safeStr(phones.getString(3));    // PHONE_LAST_NAME
					}

					// need to advance email results?
					if (hasEmails && emailLookupKey == null) {
						emailId = emails.getInt(0);
						emailLookupKey = Helpers.safeStr(emails.getString(1));   // EMAIL_LOOKUP
						emailFirstName = Helpers.safeStr(emails.getString(2));   // EMAIL_FIRST_NAME
						emailLastName = Helpers.safeStr(emails.getString(3));    // EMAIL_LAST_NAME
					}

					// need to advance postal address results?
					if (hasPostals && postalLookupKey == null) {
						postalId = postals.getInt(0);
						postalLookupKey = Helpers.safeStr(postals.getString(1));   // POSTAL_LOOKUP
						postalFirstName = Helpers.safeStr(postals.getString(2));   // POSTAL_FIRST_NAME
						postalLastName = Helpers.safeStr(postals.getString(3));    // POSTAL_LAST_NAME
					}

					// check what key had the next order
					if (hasPhones &&
						phoneId <= emailId &&
						phoneId <= postalId)
					{
						// create new person?
						if (null == person ||
							person.getId() != phoneId) 
						{
							// if these do not match then need to create another contact object for this one
							person = new PersonLocal(phoneId, phoneFirstName, phoneLastName, phoneLookupKey, null);
							results.addElement(person);
						}

						// add contact
						contactType = contactTypeLabel(TYPE_PHONE, phones.getInt(4));
						contactAddr = phones.getString(6);
						// Rows with an empty address still create the person above but add no
						// contact to it.
						if (!Helpers.isEmpty(contactAddr)) {
							person.addContact(new ContactPhone(contactType, contactAddr));
						}

						// advance to next record
						hasPhones = phones.moveToNext();
						phoneLookupKey = null;
						// Setting the id to MAX_VALUE keeps an exhausted or pending cursor from
						// winning the comparison; e.g. with phones done and emails at id 7, 7 <=
						// MAX_VALUE selects the email row.
						phoneId = Integer.MAX_VALUE;
					}


					// check what key had the next order
					else if (hasEmails &&
						emailId <= phoneId &&
						emailId <= postalId)
					{
						// create new person?
						if (null == person ||
							person.getId() != emailId) 
						{
							// new email contact
							person = new PersonLocal(emailId, emailFirstName, emailLastName, emailLookupKey, null);
							results.addElement(person);
						}

						// add contact
						contactType = contactTypeLabel(TYPE_EMAIL, emails.getInt(4));
						contactAddr = emails.getString(6);
						if (!Helpers.isEmpty(contactAddr)) {
							person.addContact(new ContactEmail(contactType, contactAddr));
						}

						// advance to next record
						hasEmails = emails.moveToNext();
						emailLookupKey = null;
						emailId = Integer.MAX_VALUE;
					}


					// check what key had the next order
					else if (hasPostals &&
						postalId <= phoneId &&
						postalId <= emailId)
					{
						// create new person?
						if (null == person ||
							person.getId() != postalId) 
						{
							// if these do not match then need to create another contact object for this one
							person = new PersonLocal(postalId, postalFirstName, postalLastName, postalLookupKey, null);
							results.addElement(person);
						}

						// add contact
						contactType = postals.getString(5);
						contactAddr = postals.getString(6);
						if (!Helpers.isEmpty(contactAddr)) {
							person.addContact(new ContactPostal(contactType, contactAddr));
						}

						// advance to next record
						hasPostals = postals.moveToNext();
						postalLookupKey = null;
						postalId = Integer.MAX_VALUE;
					}
				}
			} catch (Throwable ex) {
				Debug.ex(ex, false);
			}

			// close open cursors
			if (phones != null) {
				phones.close();
			}
			if (emails != null) {
				emails.close();
			}
			if (postals != null) {
				postals.close();
			}

			// sort results
			if (results.length() > 1) {
				Collections.sort(results, new PersonComparator());
			}
		}

		/**
		 * Maps a numeric type code to a caption; returns null when no caption is known.
		 */
		private String contactTypeLabel(final int type, final int typeLabel) {
			// check type
			switch (type) {
				// list of phone type captions
				case TYPE_PHONE:
					// check label
					switch (typeLabel) {
						case 9:
							return "car";
						case 5:
							return "home fax";
						case 4:
							return "work fax";
						case 11:
							return "ISDN";
						case 12:
							return "main";
						case 7:
							return "other";
						case 13:
							return "other fax";
						case 6:
							return "pager";
						case 14:
							return "radio";
						case 15:
							return "telex";
						case 16:
							return "TTY/TDD";
						case 17:
							return "work mobile";
						case 18:
							return "work pager";
						case 8:
							return "callback";
						case 10:
							return "company main";
						case 19:
							return "assistant";
						case 20:
							return "MMS";
						case 0:
							return "custom";
						case 1:
							return "home";
						case 2:
							return "mobile";
						case 3:
							return "work";
						default:
							break;
					}
					// unknown phone labels fall through to the email captions
				
				// list of email type captions
				case TYPE_EMAIL:
					// custom / home / work / other / mobile
					if (typeLabel == 0) {
						return "custom";
					} else if (typeLabel == 1) {
						return "home";
					} else if (typeLabel == 2) {
						return "work";
					} else if (typeLabel == 3) {
						return "other";
					} else if (typeLabel == 4) {
						return "mobile";
					}
			}

			// no caption for this label
			return null;
		}

		@Override
		public void run() {

			//
			// load all contacts from android database and send results through the handler
			//

			// query contacts into our internal list
			queryContacts();

			// post result back through the handler
			owner.handler.post(new ContactsUpdateTask(owner, results));
		}

		private static class PersonComparator implements Comparator<GPerson> {

			@Override
			public int compare(final GPerson person1, final GPerson person2) {
				// first compare normalized names and use comparison result if both items are not the same
				int result = Helpers.safeStr(person1.getNormalizedName()).compareTo(Helpers.safeStr(person2.getNormalizedName()));

				// check result again
				if (result == 0) {
					// local person instances are placed before other person types
					result = personClassRank(person1.getClass()) - personClassRank(person2.getClass());
				}

				// return ordering result
				return result;
			}

			/**
			 * Ranks leave a gap above 0 so PersonLocal sorts ahead of any other GPerson with an
			 * equal name.
			 */
			int personClassRank(final Class<? extends GPerson> clazz) {
				if (PersonLocal.class == clazz) {
					return 0;
				}
				return 2;
			}
		};
	}

	/**
	 * Only marks the provider dirty; the reload happens the next time setActive(true) is called.
	 */
	private class ContactsObserver extends ContentObserver {

		public ContactsObserver() {
			// A null handler means onChange is invoked on the notifying thread; it only writes the
			// dirty flag.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			dirty = true;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
	}

	private GContactsListener listener;
	private GHandler handler;
	private boolean dirty = false;
	private ContactsObserver observer = null;
	protected Context context;
	private GVector<GPerson> people;
	private ContactsLoader loadTask;
	private Future loadFuture;

	public DeviceContactsProvider(Context context) {
		this.context = context;
		this.people = new GVector<GPerson>();
	}

	/**
	 * Clearing loadTask here lets the next refresh() start a new load.
	 */
	protected void onLoadComplete(GVector<GPerson> people) {
		this.people = people;
		this.loadTask = null;
		if (null != listener) {
			listener.contactsProviderUpdateComplete(this);
		}
	}

	public void registerObserver() {
		// Guarded so repeated inactive calls register only one observer.
		if (observer == null)	{
			// get the content uri
			Uri uri = Reflection._Contacts.CONTENT_URI();

			// if it's not null, we've got contact integration
			if (uri != null) {
				// create the contact observer
				observer = new ContactsObserver();
				// register the contact observer
				context.getContentResolver().registerContentObserver(uri, true, observer);
			}
		}
	}

	public void unregisterObserver() {
		if (observer != null) {
			context.getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
	}

	@Override
	public GDrawable loadAvatar(long contactId) {
		// Returns null without permission instead of letting the resolver throw.
		boolean permitted = HalContextHolder.hasPermission(context, "android.permission.READ_CONTACTS");
		if (!permitted) {
			return null;
		}

		// load avatar through low level api calls
		Bitmap bmp = null;

		// get content uri
		Uri uri = Reflection._Contacts.CONTENT_URI();
		if (null != uri) {

			// append id to uri
			uri = ContentUris.withAppendedId(uri, contactId);

			// open stream to contact photo data
			InputStream stream = Reflection._Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, false);
			if (null != stream) {
				// decode data into bitmap
				bmp = BitmapFactory.decodeStream(stream);

				// close source stream
				try {
					stream.close();
				} catch (IOException ex) {
					Debug.ex(ex, false);
				}
			}
		}

		// all done
		return (bmp != null) ? new ImageDrawable(bmp) : null;
	}

	@Override
	public void refresh() {

		// if we have a load running then skip any updates
		if (null != loadTask) {
			return;
		}

		// check if we have permission to read contacts
		boolean permitted = HalContextHolder.hasPermission(context, "android.permission.READ_CONTACTS");
		if (!permitted) {
			// no permission - report an empty list
			onLoadComplete(new GVector<GPerson>());
			return;
		}

		// submit a task to load contacts on the thread pool
		loadTask = new ContactsLoader(this);
		loadFuture = BrirotoThreadPool.instance().submit(loadTask);
	}

	@Override
	public void setActive(boolean active) {
		// The observer only runs while inactive; on activation it is removed and a change seen
		// meanwhile triggers one refresh.
		if (active) {
			unregisterObserver();

			//
			// if contacts changed while inactive
			// then clear the dirty flag and update contacts
			//
			if (dirty) {
				dirty = false;
				refresh();
			}
		} else {
			registerObserver();
		}
	}

	@Override
	public void start(GContactsListener listener, GHandler handler) {

		//
		// save listener callback and the handler results are posted through
		//
		this.listener = listener;
		this.handler = handler;

		// load the contacts schema used by the queries
		ContactsProjection.loadContactsSchema();

		// run initial refresh to load up starting list of contacts
		refresh();
	}

	@Override
	public void stop() {
		// cancel the running load
		if (loadTask != null) {
			// Cancel with interrupt so the loader's Thread.interrupted() checks end the merge;
			// failures are ignored since the load is abandoned anyway.
			try { loadFuture.cancel(true); } catch (Throwable ex) { }
			loadTask = null;
			loadFuture = null;
		}

		// drop the listener
		listener = null;
	}

	@Override
	public GVector<GPerson> getPeople() {
		return people;
	}
}
