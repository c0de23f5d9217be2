// Stand-in for org.askerov.dynamicgrid.BaseDynamicGridAdapter, written for this project (no
// registry serves the library). Only the members the project calls; not the library's code.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An adapter over a list of items that DynamicGridView can reorder. Each item gets an id of its
 * own when it is added; the id moves with the item, so the grid can follow a dragged item.
 * Subclasses supply getView.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter
{
    private final List<Object> _items = new ArrayList<Object>();
    private final List<Long> _ids = new ArrayList<Long>();
    private long _nextId = 0;

    /**
     * The context and column count are taken for the callers' signature; the grid's own
     * setNumColumns decides the layout.
     */
    public BaseDynamicGridAdapter(Context context, int columnCount)
    {
    }

    @Override
    public int getCount()
    {
        return _items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _items.get(position);
    }

    /** The item's own id, or -1 for a position outside the list. */
    @Override
    public long getItemId(int position)
    {
        return (position >= 0 && position < _ids.size()) ? _ids.get(position) : -1;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    public void add(Object item)
    {
        add(_items.size(), item);
    }

    public void add(int position, Object item)
    {
        _items.add(position, item);
        _ids.add(position, _nextId++);
        notifyDataSetChanged();
    }

    /** Removes the first slot holding this very object (not an equal one). */
    public void remove(Object item)
    {
        for (int ii = 0; ii < _items.size(); ii++)
        {
            if (_items.get(ii) == item)
            {
                _items.remove(ii);
                _ids.remove(ii);
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void clear()
    {
        _items.clear();
        _ids.clear();
        notifyDataSetChanged();
    }

    /** The items in their current order (read-only view). */
    public List<Object> getItems()
    {
        return Collections.unmodifiableList(_items);
    }

    /**
     * Moves the item at initialPosition to newPosition, shifting the items in between, and
     * notifies. Positions outside the list are ignored.
     */
    public void reorderItems(int initialPosition, int newPosition)
    {
        int count = _items.size();
        if (initialPosition < 0 || initialPosition >= count ||
            newPosition < 0 || newPosition >= count || initialPosition == newPosition)
        {
            return;
        }
        _items.add(newPosition, _items.remove(initialPosition));
        _ids.add(newPosition, _ids.remove(initialPosition));
        notifyDataSetChanged();
    }
}
