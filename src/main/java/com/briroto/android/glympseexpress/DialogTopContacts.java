/*
 * Shows a list of favourite contacts with their contact and usage statistics. onCreateDialog asks
 * ContactsHelper for favourites with Integer.MAX_VALUE as the limit and feeds them to
 * TopContactsAdapter. Its ViewHolder writes each contact as a multi-line text that includes two
 * times formatted by formatDate. No click listener is given to the list.
 */
package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroto.android.coreui.DialogFragmentBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DialogTopContacts extends DialogFragmentBase {
    /**
     * Formats a timestamp as a relative day word, a weekday or the locale date, followed by the
     * locale time; zero or negative means no value and gives N/A.
     */
    public static String formatDate(long value) {
        if (value <= 0) {
            return "N/A";
        }

        String result = "";
        long today = System.currentTimeMillis();
        // Both times are shifted by the default zone offset before dividing, so day numbers count
        // local calendar days: 23:30 and 00:30 local on consecutive dates land on different days
        // even when they share a UTC day.
        long when = value + TimeZone.getDefault().getOffset(value);
        long now = today + TimeZone.getDefault().getOffset(today);
        // Milliseconds per day
        int whenDay = (int) (when / 86400000L);
        int todayDay = (int) (now / 86400000L);
        Date date = new Date(value);
        // Exact neighbours are matched first, so the weekday branches only cover days 2 to 6 away.
        // With today as day 100, day 97 gives its weekday name and day 93 falls through to the
        // locale date.
        if (whenDay == todayDay + 1) {
            result = "Tomorrow";
        } else if (whenDay == todayDay) {
            result = "Today";
        } else if (whenDay == todayDay - 1) {
            result = "Yesterday";
        } else if (whenDay > todayDay - 7 && whenDay < todayDay - 1) {
            result = new SimpleDateFormat("EEEE").format(date);
        } else if (whenDay < todayDay + 7 && whenDay > todayDay + 1) {
            result = new SimpleDateFormat("EEEE").format(date);
        } else {
            result = DateFormat.getDateFormat(App.instance()).format(date);
        }
        // Every non-N/A result ends with the locale time, e.g. Yesterday followed by a dash and
        // the time.
        result += " - " + DateFormat.getTimeFormat(App.instance()).format(date);
        return result;
    }

    class TopContactsAdapter extends ArrayAdapter<ContactsHelper.TopContact> {
        public TopContactsAdapter(List<ContactsHelper.TopContact> contacts) {
            super(getActivity(), R.layout.top_thing, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.top_thing, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            ContactsHelper.TopContact topContact = null;
            if (position >= 0 && position < getCount()) {
                topContact = getItem(position);
            }

            viewHolder.populate(topContact);

            return convertView;
        }
    }

    private static class ViewHolder {
        private ImageView _image;
        private TextView _text;

        public ViewHolder(View v) {
            _image = (ImageView)v.findViewById(R.id.image);
            _text = (TextView)v.findViewById(R.id.text);
        }

        public void populate(ContactsHelper.TopContact topContact) {
            _image.setImageDrawable(topContact._recipientContact._drawable);
            // Lines show the name with the starred value, the address, then times contacted with
            // the last contact date after C:, and times used with the last use date after U:.
            _text.setText(String.format("%s [%d]\n%s\nC: %d, %s\nU: %d, %s",
                    topContact._recipientContact._name,
                    topContact._starred,
                    topContact._recipientContact._address,
                    topContact._timesContacted,
                    DialogTopContacts.formatDate(topContact._lastTimeContacted),
                    topContact._timesUsed,
                    DialogTopContacts.formatDate(topContact._lastTimeUsed)));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TopContactsAdapter adapter = new TopContactsAdapter(ContactsHelper.getFavorites(Integer.MAX_VALUE));
        builder.setAdapter(adapter, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public DialogTopContacts() {
    }

    public static DialogTopContacts newInstance() {
        DialogTopContacts dialogTopContacts = new DialogTopContacts();
        return dialogTopContacts;
    }
}
