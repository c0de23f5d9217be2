/*
 * Shows a grid of ways to add a recipient. Phone and email picker cells appear only when some
 * activity can handle those intents; they are added once when the dialog is built. Cells for
 * available recipients are added in onStart and removed in onStop, so the list is rebuilt from the
 * recipients manager each time the dialog becomes visible. Tapping a cell dismisses the dialog and
 * hands the hosting activity to that cell.
 */
package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.briroto.android.coreui.DialogFragmentBase;

public class DialogAdd extends DialogFragmentBase
{
	public static DialogAdd newInstance()
	{
		return new DialogAdd();
	}

	private GridAdapter _gridAdapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate the custom view
		View view = inflater.inflate(R.layout.dialog_add, null, false);
		builder.setView(view);

		builder.setTitle(R.string.dialog_add_title);
		builder.setNegativeButton(R.string.button_cancel, null);

		GridView gridView = (GridView) view.findViewById(R.id.grid_available);
		_gridAdapter = new GridAdapter(gridView);
		if (Util.isActivityIntentAvailable(Util.getPhonePickerIntent())) {
			_gridAdapter.add(new CellAddPhone());
		}
		if (Util.isActivityIntentAvailable(Util.getEmailPickerIntent())) {
			_gridAdapter.add(new CellAddEmail());
		}
		gridView.setAdapter(_gridAdapter);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Guards against onStart running before onCreateDialog has created the adapter.
		if (null != _gridAdapter) {
			for (Recipient recipient: App.instance().getRecipientsManager().getAvailableList()) {
				_gridAdapter.add(new CellAddAvailable(recipient));
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (null != _gridAdapter) {
			// Walks backwards so removing an item does not shift the indices of items not yet
			// visited; the picker cells stay.
			for (int i = _gridAdapter.getCount() - 1; i >= 0; i--) {
				Cell cell = _gridAdapter.getItem(i);
				if (cell instanceof CellAddAvailable) {
					_gridAdapter.remove(cell);
				}
			}
		}
	}

	class GridAdapter extends ArrayAdapter<Cell> implements AdapterView.OnItemClickListener
	{
		public GridAdapter(GridView gridView)
		{
			// The layout id is required by ArrayAdapter, but getView is overridden so each cell
			// inflates its own view.
			super(gridView.getContext(), R.layout.cell);
			gridView.setOnItemClickListener(this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A position outside the adapter's range yields no cell.
			Cell cell = (position >=0 && position < getCount()) ? getItem(position) : null;
			return cell != null ? cell.getView(getActivity().getLayoutInflater(), convertView, parent) : null;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Cell cell = (position >=0 && position < getCount()) ? getItem(position) : null;
			if (null != cell) {
				// The dialog is dismissed first, then the cell acts on the fragment's activity.
				DialogAdd.this.dismiss();
				cell.onClick(getActivity());
			}
		}
	}
}
