/*
 * Shows a single-choice list of the activities that can handle an intent and reports the user's
 * pick, with an action code, to a ChooserListener. The list, listener and checked row live in a
 * Data object that newInstance attaches to the arguments; later callbacks read it back with
 * getFragmentObject. Just once, Always, a double tap or the dialog going away all go through
 * performAction, which clears the listener after its first report, so each dialog reports once.
 * ListAdapter draws the rows and takes list clicks, long presses and touches. It must be bound to
 * the ListView with setListView once the AlertDialog has been created.
 */
package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briroto.android.coreui.DialogFragmentBase;

import java.util.List;

/**
 * Chooser Dialog
 * <p>
 * Displays the list of applications capable of handling an intent. Optionally, user can persist
 * their selection. Long-press provides the application details option.
 */
public class DialogChooser extends DialogFragmentBase
{
    /**
     * Listener interface
     * <p>
     * Called after user has made a selection.
     */
    public interface ChooserListener
    {
        /**
         * selected is null when no row is checked. Otherwise it is the checked row, even for
         * CANCEL. action is one of the CHOOSER_ACTION_ constants below.
         */
        void onChooserAction(IntentActivity selected, int action);
    }

    public static final int CHOOSER_ACTION_CANCEL = 0;
    public static final int CHOOSER_ACTION_ONCE   = 1;
    public static final int CHOOSER_ACTION_ALWAYS = 2;

    /**
     * Shared state for one chooser. _chooserListener is set to null once performAction has
     * reported, which blocks any further report.
     */
    private static class Data
    {
        private List<IntentActivity> _intentActivities;
        private ChooserListener _chooserListener;
        /**
         * Row to check when the list is built: the first default entry, or -1 for none.
         * onSaveInstanceState overwrites it with the current checked row.
         */
        private int _checkedPos;

        private Data(List<IntentActivity> intentActivities, ChooserListener chooserListener, int checkedPos)
        {
            _intentActivities = intentActivities;
            _chooserListener = chooserListener;
            _checkedPos = checkedPos;
        }
    }

    /**
     * List adapter
     * <p>
     * Displays icon/name of the application.
     */
    class ListAdapter extends ArrayAdapter<IntentActivity> implements
            AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener,
            View.OnTouchListener
    {
        /**
         * Created in setListView. onTouch relies on it from then on.
         */
        private GestureDetector _gestureDetector;

        public ListAdapter(List<IntentActivity> intentActivities)
        {
            super(DialogChooser.this.getActivity(), R.layout.chooser_item, intentActivities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder = null;

            // A recycled row already carries its ViewHolder as a tag, so the view lookups run only
            // once per inflated row.
            if (row == null)
            {
                LayoutInflater inflater = DialogChooser.this.getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.chooser_item, parent, false);
                holder = new ViewHolder(row);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }

            // An out-of-range position yields null, which populate shows as a blank row.
            IntentActivity intentActivity = (position >= 0 && position < getCount()) ? getItem(position) : null;
            holder.populate(intentActivity);

            return row;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Opens the system details screen of the pressed app, and only when some activity
            // resolves that intent. Returning true consumes the long press.
            IntentActivity intentActivity = (position >= 0 && position < getCount()) ? getItem(position) : null;
            if (intentActivity != null)
            {
                Intent intent = intentActivity.getAppInfoIntent();
                if (intent != null && Util.isActivityIntentAvailable(intent))
                {
                    // Show installed application details
                    Util.startActivity(DialogChooser.this.getActivity(), intent, true);
                }
            }

            return true;
        }

        /**
         * Must run after builder.create(), because it needs the dialog's ListView. It wires item
         * clicks, long presses and raw touches to this adapter.
         */
        public void setListView(ListView listView)
        {
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            listView.setOnTouchListener(this);
            _gestureDetector = new GestureDetector(listView.getContext(), new GestureListener());
        }

        /**
         * The single-choice list has already moved the check to this row, so only the button state
         * needs refreshing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            updateButtons();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Raw touches feed the detector so that GestureListener can spot double taps.
            return _gestureDetector.onTouchEvent(event);
        }

        private void onItemDoubleTap(int position)
        {
            // The row is checked first, so performAction finds it through getCheckedItemPosition.
            // It then reports ONCE and clears the listener, so the later onDestroy sends no
            // CANCEL.
            _listView.setItemChecked(position, true);
            DialogChooser.this.dismiss();
            performAction(CHOOSER_ACTION_ONCE);
        }

        private class GestureListener extends GestureDetector.SimpleOnGestureListener
        {
            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                // pointToPosition returns -1 when the tap is not on a row, and the check below
                // ignores that case.
                int position = _listView.pointToPosition((int)event.getX(), (int)event.getY());
                if (position >= 0)
                {
                    onItemDoubleTap(position);
                }
                return true;
            }
        }
    }

    /**
     * View holder for reuse
     */
    private static class ViewHolder
    {
        private ImageView _image;
        private TextView _text;

        /**
         * Finds the row's icon and label once, so that getView can refill them on reuse.
         */
        public ViewHolder(View convertView)
        {
            _image = (ImageView) convertView.findViewById(R.id.image);
            _text = (TextView) convertView.findViewById(R.id.text);
        }

        public void populate(IntentActivity intentActivity)
        {
            // With a null entry the row gets no icon and empty text.
            Drawable drawable = (intentActivity != null) ? intentActivity.getDrawable() : null;
            _image.setImageDrawable(drawable);

            String text = (intentActivity != null) ? intentActivity.getName() : "";
            _text.setText(text);
        }
    }

    /**
     * Obtains the default application (if any) from the list of applications.
     */
    private static int getDefaultIntentActivities(List<IntentActivity> intentActivities)
    {
        // Returns the index of the first entry whose isDefault is true, or -1. For [A, B(default),
        // C(default)] the loop stops at B and returns 1.
        int defaultPos = -1;
        int count = 0;

        for (IntentActivity info : intentActivities)
        {
            if (info.isDefault())
            {
                defaultPos = count;
                break;
            }

            count += 1;
        }

        return defaultPos;
    }

    /**
     * View members
     */
    private ListView _listView;

    /**
     * Fragment boilerplate
     */
    public DialogChooser()
    {
    }

    /**
     * Construct a new instance of this dialog.
     *
     * @param intentActivities list of intent activities
     * @param chooserListener action callback
     * @return new instance of this dialog
     */
    public static DialogChooser newInstance(List<IntentActivity> intentActivities, ChooserListener chooserListener)
    {
        // The default row is worked out once, here. onCreateDialog then hands it to
        // setSingleChoiceItems as the initial check.
        DialogChooser dialog = new DialogChooser();

        Bundle args = new Bundle();
        attachFragmentObject(args, new Data(intentActivities, chooserListener, getDefaultIntentActivities(intentActivities)));
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Invoke the appropriate callback to pass
     * user selection.
     */
    private void performAction(int action)
    {
        // Does nothing if Data is missing or the listener was already used.
        Data data = getFragmentObject(Data.class);
        if (data != null && data._chooserListener != null)
        {
            IntentActivity selected = null;
            // With no row checked, position is -1 and the listener gets a null selection.
            int position = _listView.getCheckedItemPosition();
            if (position >= 0)
            {
                selected = ((ListAdapter)_listView.getAdapter()).getItem(position);
            }

            data._chooserListener.onChooserAction(selected, action);

            // Clearing the listener makes every later call, including the CANCEL from onDestroy, a
            // no-op.
            data._chooserListener = null;
        }
    }

    /**
     * Updates the button state
     */
    private void updateButtons()
    {
        // getDialog is null before the dialog exists. Both buttons are enabled only while a row is
        // checked, since neither has anything to report without one.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null)
        {
            Button buttonAlways = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button butttonJustOnce = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (_listView != null && buttonAlways != null && butttonJustOnce != null)
            {
                // Example: with _checkedPos -1 and no tap yet, getCheckedItemPosition is -1, so
                // both buttons start disabled.
                boolean enabled = _listView != null && _listView.getCheckedItemPosition() >= 0;
                buttonAlways.setEnabled(enabled);
                butttonJustOnce.setEnabled(enabled);
            }
        }
    }

    /**
     * Override of DialogFragmentBase.onCreateDialog()
     * Builds the dialog.
     *
     * @param savedInstanceState saved instance state
     * @return built dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_chooser_title);

        // Always is the negative button and Just once the positive one. updateButtons reads them
        // back by those same constants.
        builder.setNegativeButton(getActivity().getString(R.string.always).toUpperCase(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                performAction(CHOOSER_ACTION_ALWAYS);
            }
        });

        builder.setPositiveButton(getActivity().getString(R.string.just_once).toUpperCase(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                performAction(CHOOSER_ACTION_ONCE);
            }
        });

        // Without Data the dialog has no list items, and the adapter stays null.
        ListAdapter adapter = null;
        Data data = getFragmentObject(Data.class);
        if (data != null)
        {
            adapter = new ListAdapter(data._intentActivities);
            // No click listener is passed here. setListView attaches the adapter itself as the
            // item click listener.
            builder.setSingleChoiceItems(adapter, data._checkedPos, null);
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // Read after create(), so the ListView built for the single-choice items can be handed to
        // the adapter.
        _listView = dialog.getListView();
        if (adapter != null)
        {
            adapter.setListView(_listView);
        }

        return dialog;
    }

    @Override
    public void onDestroy()
    {
        // Any dismissal without a button press reports CANCEL here; after a button or double tap
        // this is skipped because the listener was cleared. While the dialog may be recreated (the
        // case in which DialogFragmentBase keeps its object) nothing is reported and the listener
        // is kept for the new dialog.
        if (isRemoving() || null == getActivity() || getActivity().isFinishing())
        {
            performAction(CHOOSER_ACTION_CANCEL);
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Data data = getFragmentObject(Data.class);
        // Records the current check in Data, so a dialog rebuilt from that same Data restores the
        // row through setSingleChoiceItems.
        if (data != null && _listView != null)
        {
            data._checkedPos = _listView.getCheckedItemPosition();
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs after super.onStart has shown the dialog, so getButton returns the buttons and
        // their first state can be set.
        updateButtons();
    }
}
