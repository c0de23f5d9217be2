/*
 * Shows an About dialog with the app version, privacy and terms links, and the account creation
 * date. A hidden gesture on the image toggles the persisted "DebugMode" preference: seven taps
 * inside a sliding 1.2-second window. Tap times live only in this fragment instance.
 */
package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.briroto.android.api.GBriroto;
import com.briroto.android.coreui.DialogFragmentBase;
import com.briroto.android.util.ViewHelpers;

import java.util.Date;
import java.util.LinkedList;

public class DialogAbout extends DialogFragmentBase
{
	public static DialogAbout newInstance()
	{
		return new DialogAbout();
	}

	/**
	 * Tap timestamps in milliseconds, oldest first; onImageTapped trims and appends to keep only
	 * the recent window.
	 */
	private LinkedList<Long> _iconTapTimes = new LinkedList<>();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate the custom view
		final View view = inflater.inflate(R.layout.dialog_about, null, false);
		builder.setView(view);

		// Add various information
		PackageInfo info = Util.getPackageInfo();
		// The version line is filled only when package info could be read.
		if (null != info) {
			TextView textView = (TextView) view.findViewById(R.id.text_version);
			ViewHelpers.setText(textView, getString(R.string.dialog_about_version_1s_2d, info.versionName, info.versionCode));
		}

		// Add debug trigger
		view.findViewById(R.id.image_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				onImageTapped();
			}
		});

		// Add privacy policy, T&C link
		view.findViewById(R.id.text_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Util.startActivity(getActivity(), Util.getPrivacyIntent(), true);
			}
		});
		view.findViewById(R.id.text_terms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Util.startActivity(getActivity(), Util.getTermsIntent(), true);
			}
		});

		// Add date created
		GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
		// The "user since" line is made visible only for a positive creation time, formatted with
		// the device's date format.
		long created = briroto.getConfig().getAccountCreationTime();
		if (created > 0) {
			TextView textView = (TextView) view.findViewById(R.id.text_user_since);
			ViewHelpers.setText(textView, getString(R.string.dialog_about_users_since, DateFormat.getDateFormat(getActivity()).format(new Date(created))));
			ViewHelpers.setVisibility(textView, View.VISIBLE);
		}

		builder.setTitle(R.string.dialog_about_title);
		// A null listener lets the OK button just close the dialog.
		builder.setPositiveButton(R.string.button_ok, null);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private void onImageTapped()
	{
		// Seven taps within 1.2 seconds toggle debug mode
		long now = System.currentTimeMillis();
		long previousWindow = now - 1200;
		// Drops taps at or before now minus 1200 ms. Example: taps at 0, 150, 300 … 900 ms leave
		// seven entries on the seventh tap and trigger the toggle; a tap at exactly 1200 ms evicts
		// the one at 0.
		while (_iconTapTimes.size() > 0 && _iconTapTimes.getFirst() <= previousWindow) {
			_iconTapTimes.removeFirst();
		}
		_iconTapTimes.addLast(now);
		if (_iconTapTimes.size() >= 7) {
			// Clearing makes the next toggle need seven fresh taps rather than firing again on the
			// eighth.
			_iconTapTimes.clear();
			// Toggle mode
			boolean isDebugMode = !App.instance().getPrefsManager().getBool("DebugMode", false);
			App.instance().getPrefsManager().put("DebugMode", isDebugMode, true);
			Toast.makeText(getActivity(), "Debug mode is " + (isDebugMode? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
		}
	}
}
