package com.briroto.android.debug.views;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briroto.android.debug.ActivityOMExplorer;

import java.util.Vector;

/**
 * Base of the explorer's list tabs: subclasses fill items in update() and notify the adapter.
 */
public abstract class ActivityOMListBase extends ListActivity implements ActivityOMBase
{
    /**
     * Rows of the tab, read by position through the adapter.
     */
    protected Vector<ItemInfo> items = new Vector<ItemInfo>();

    protected BaseAdapter adapter = new BaseAdapter()
    {
        public int getCount()
        {
            // Goes through getItemCount, so a subclass that reports more rows than items must also
            // override createItemView.
            return getItemCount();
        }

        public Object getItem(int position)
        {
            // Positions beyond items, possible when getItemCount is overridden, give null.
            return position < items.size() ? items.elementAt(position) : null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            return createItemView(position, getLayoutInflater());
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
            // The title shows the row count, so it is refreshed with every data change.
            updateTitle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before registering, so refreshes driven by the explorer land on a list that already
        // has its adapter.
        setListAdapter(adapter);
        // Registers with the explorer, which drives refreshes through update().
        ActivityOMExplorer._this.updateActivity(this);
    }

    protected int getItemCount()
    {
        return items.size();
    }

    protected View createItemView(int position, LayoutInflater inflater)
    {
        View item = inflater.inflate(android.R.layout.simple_list_item_2, null);
        ItemInfo data = items.elementAt(position);
        ((TextView) item.findViewById(android.R.id.text1)).setText(data._title);
        ((TextView) item.findViewById(android.R.id.text2)).setText(data._data);
        return item;
    }

    /**
     * Shows how many rows the tab lists.
     */
    protected void updateTitle()
    {
        // Three rows give "3 items".
        setTitle(getItemCount() + " items");
    }

    /**
     * List tabs never consume the back key.
     */
    public boolean canProcessBackKey()
    {
        return false;
    }

    public void processBackKey()
    {
    }
}
