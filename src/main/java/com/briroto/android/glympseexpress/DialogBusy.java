/*
 * Shows a spinner with a message that neither back, outside touch nor the fragment can cancel;
 * pressing back instead finishes the hosting activity. The message and an optional dismiss
 * listener travel in the arguments bundle as an attached object. They are read back in
 * onCreateDialog and again in onDismiss, where the listener runs on any dismissal.
 */
package com.briroto.android.glympseexpress;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.briroto.android.coreui.DialogFragmentBase;
import com.briroto.android.lib.Debug;

public class DialogBusy extends DialogFragmentBase
{
	public static DialogBusy newInstance(CharSequence charSequence, DismissListener onDismissListener)
	{
		DialogBusy fragment = new DialogBusy();

		Bundle args = new Bundle();
		// The listener is kept as an object rather than serialized into the bundle; both readers
		// accept a null result.
		attachFragmentObject(args, new Data(charSequence, onDismissListener));
		fragment.setArguments(args);

		return fragment;
	}

	private static class Data
	{
		private Data(CharSequence charSequence, DismissListener listener)
		{
			_charSequence = charSequence;
			_listener = listener;
		}

		private CharSequence _charSequence;
		private DismissListener _listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Data data = getFragmentObject(Data.class);
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelable is turned off on both the dialog and the fragment, so the key listener below
		// is the only way back reacts.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		setCancelable(false);

		// Make sure back button exits
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Only ACTION_DOWN is handled, so the matching key-up does not finish the activity
				// a second time; returning true consumes the back key.
				if ((KeyEvent.KEYCODE_BACK == keyCode) && (KeyEvent.ACTION_DOWN == event.getAction())) {
					try {
						getActivity().finish();
					} catch (Throwable ex) {
						Debug.ex(ex, false);
					}
					return true;
				}
				return false;
			}
		});

		if (null != data) {
			progressDialog.setMessage(data._charSequence);
		}

		return progressDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The listener is called after the base class has handled the dismissal.
		super.onDismiss(dialog);

		Data data = getFragmentObject(Data.class);
		if (null != data && null != data._listener) {
			data._listener.onDismiss();
		}
	}

	public interface DismissListener
	{
		void onDismiss();
	}
}
