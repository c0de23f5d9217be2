package com.briroto.android.glympseexpress;

import androidx.fragment.app.FragmentActivity;

import com.briroto.android.hal.Helpers;

import java.util.List;

/**
 * Drives one send from permission checks through duration choice and optional app choice to ticket
 * creation. The activity is passed into each step rather than stored.
 */
public class SendTask implements IntentActivity.IntentActivityFilter,
	DialogShare.DialogShareListener,
	DialogChooser.ChooserListener
{
	//	Members
	private Recipient _recipient;
	private long _duration;
	private List<IntentActivity> _intentActivities;
	private String _prefName;
	private ShareViaManager.ShareViaItem _shareViaItem;

	//	Constructors
	public SendTask(FragmentActivity activity, Recipient recipient)
	{
		//	Save the recipient
		_recipient = recipient;

		//	Check if location permissions are required
		if (DialogLocationRequired.shouldShow())
		{
			DialogLocationRequired dialog = DialogLocationRequired.newInstance();
			dialog.show(activity.getSupportFragmentManager(), DialogLocationRequired.class.toString());
			return;
		}

		//	Check if GPS should be enabled for best accuracy
		if (DialogGpsPreferred.shouldShow())
		{
			// Only the "send" path of this dialog continues the task. Any other outcome leaves the
			// task idle.
			DialogGpsPreferred dialog = DialogGpsPreferred.newInstance(new DialogGpsPreferred.GpsPreferredListener() {
				@Override
				public void onGpsPreferredSend(FragmentActivity activity) { letsDoThis(activity); }
			});
			dialog.show(activity.getSupportFragmentManager(), DialogGpsPreferred.class.toString());
			return;
		}

		//	Start sending
		letsDoThis(activity);
	}

	//	Protected methods
	private boolean initContact(FragmentActivity activity, RecipientContact recipient)
	{
		//	See if we can send directly, or if we have to 'send to'
		if (!recipient.isPlatformSending())
		{
			//	We need to send via an intent - figure out what the SENDTO task should be
			App app = App.instance();
			ShareViaManager manager = app.getShareViaManager();
			// Built fresh for this contact so the intent carries the contact's own address.
			_shareViaItem = manager.getSendToItem(recipient._type, recipient._address);

			//	Try to find a matching activity
			_intentActivities = IntentActivity.getIntentActivities(
				_shareViaItem.getIntent("http://briroto.com/ABCD-1234"), this,
				_prefName =  getPrefName(recipient));
			// An empty list stops the task here, so the duration dialog never opens for a contact
			// no app can reach.
			if ((_intentActivities.size() <= 0))
			{
				//	Can't find a matching activity
				DialogMessage dialog = DialogMessage.newInstance(R.string.no_app_found);
				dialog.show(activity.getSupportFragmentManager(), DialogMessage.class.toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * Non-contact recipients skip app lookup and go straight to the duration dialog.
	 */
	private void letsDoThis(FragmentActivity activity)
	{
		//	See if we've got a contact
		if ((_recipient instanceof RecipientContact) && (!initContact(activity, (RecipientContact)_recipient)))
			return;

		//	Show duration selection dialog
		DialogShare dialog = DialogShare.newInstance(_recipient, this);
		dialog.show(activity.getSupportFragmentManager(), DialogShare.class.toString());
	}

	private void startSend(IntentActivity intentActivity)
	{
		//	Check if we have an invite activity in use
		if ((null != intentActivity) && (_recipient instanceof RecipientContact))
			((RecipientContact)_recipient)._intentActivity = intentActivity;

		//	Create this ticket
		App.instance().getBrirotoManager().createTicket((int)_duration, _recipient);
	}

	//	Interface DialogShareListener
	@Override
	public void onDialogShareSuccess(FragmentActivity activity, Recipient recipient,
		long duration)
	{
		//	Set the fields of the task
		_duration = duration;

		//	Check if we have a RecipientContact
		IntentActivity intentActivity = null;
		// A null list means platform sending or a non-contact recipient, which needs no app.
		if (_intentActivities != null)
		{
			//	See how many is in the selection
			if (_intentActivities.size() > 1)
			{
				//	Show selection dialog
				DialogChooser chooser = DialogChooser.newInstance(_intentActivities, this);
				chooser.show(activity.getSupportFragmentManager(), DialogChooser.class.toString());
				return;
			}
			else if (_intentActivities.size() == 1)
			{
				//	Only one to choose so go directly
				intentActivity = _intentActivities.get(0);
			}
			else
			{
				//	Nothing to choose - cannot start send
				return;
			}
		}

		//	Start sending the ticket
		startSend(intentActivity);
	}

	//	Interface ChooserListener
	@Override
	public void onChooserAction(IntentActivity intentActivity, int action)
	{
		//	If cancel do nothing
		if (0 == action)
			return;

		//	Store results
		if (null != intentActivity)
		{
			//	See if we need to store this as the default for this contact type
			if (!Helpers.isEmpty(_prefName))
			{
				IntentActivity.IntentActivityPref pref = new IntentActivity.IntentActivityPref(_prefName);
				pref._packageName = intentActivity.getResolveInfo().activityInfo.packageName;
				pref._activityName = intentActivity.getResolveInfo().activityInfo.name;
				pref._always = (2 == action);
				pref.save(true);
			}

			//	Notify the item that it was chosen
			startSend(intentActivity);
		}
	}

	//	Interface IntentActivityFilter
	@Override
	public boolean shouldInclude(String packageName, String activityName)
	{
		//	Filter out Briroto itself
		String packageNameLc = packageName.toLowerCase();
		if (packageNameLc.startsWith("com.briroto.android.briroto"))
			return false;

		//	Filter out the fallback activity
		if (packageNameLc.startsWith("com.android.fallback"))
			return false;

		return true;
	}

	//	Private methods
	private String getPrefName(RecipientContact recipient)
	{
		String prefName = null;
		int type = recipient.getType();
		switch (type)
		{
		case 2:
			prefName = "MailtoDefault";
			break;

		case 3:
			prefName = "SmstoDefault";
			break;
		}
		return prefName;
	}
}
