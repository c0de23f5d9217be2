// Stand-in for org.askerov.dynamicgrid.DynamicGridView, written for this project (no registry
// serves the library). Only the members the project calls; not the library's code.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose cells can be dragged to a new place. startEditMode(position) (the project
 * calls it from its long-click listener) picks up the cell at position: the cell is hidden and a
 * snapshot of it follows the finger. Each move over another cell moves the item there in the
 * BaseDynamicGridAdapter (reorderItems) and tells the OnDragListener; moves, the drop (finger up)
 * and a cancel are reported to the OnDropListener. Edit mode lasts until stopEditMode().
 */
public class DynamicGridView extends GridView
{
    public interface OnDragListener
    {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface OnDropListener
    {
        /** The finger was lifted; id is the adapter item id of the dragged cell. */
        void onActionDrop(MotionEvent event, long id);

        void onActionMove(MotionEvent event);

        void onActionCancel(MotionEvent event);
    }

    private static final long NO_ID = -1;

    private OnDragListener _dragListener;
    private OnDropListener _dropListener;
    private boolean _editMode = false;
    /** Item id of the cell being dragged; NO_ID when no drag is going on. */
    private long _mobileId = NO_ID;
    /** The child view hidden while its item is dragged. */
    private View _hidden;
    private BitmapDrawable _hover;
    private int _hoverLeft, _hoverTop;
    private float _downX, _downY, _lastX, _lastY;

    public DynamicGridView(Context context)
    {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDragListener(OnDragListener listener)
    {
        _dragListener = listener;
    }

    public void setOnDropListener(OnDropListener listener)
    {
        _dropListener = listener;
    }

    public boolean isEditMode()
    {
        return _editMode;
    }

    /** Enters edit mode; a position of 0 or more also starts dragging that cell. */
    public void startEditMode(int position)
    {
        _editMode = true;
        disallowParentIntercept(true);
        if (position >= 0)
        {
            startDrag(position);
        }
    }

    /** Leaves edit mode; a drag still going on is dropped without a callback. */
    public void stopEditMode()
    {
        _editMode = false;
        endDrag();
        disallowParentIntercept(false);
    }

    /** Adapter position of the item with this id, or -1. */
    public int getPositionForID(long id)
    {
        ListAdapter adapter = getAdapter();
        if (adapter != null)
        {
            for (int ii = 0, count = adapter.getCount(); ii < count; ii++)
            {
                if (adapter.getItemId(ii) == id)
                {
                    return ii;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // While dragging, every event comes here rather than to the cells.
        return isDragging() || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _downX = _lastX = event.getX();
                _downY = _lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (isDragging())
                {
                    _lastX = event.getX();
                    _lastY = event.getY();
                    moveDrag();
                    if (_dropListener != null)
                    {
                        _dropListener.onActionMove(event);
                    }
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (isDragging())
                {
                    long id = _mobileId;
                    endDrag();
                    resetListTouch(event);
                    if (_dropListener != null)
                    {
                        _dropListener.onActionDrop(event, id);
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (isDragging())
                {
                    endDrag();
                    resetListTouch(event);
                    if (_dropListener != null)
                    {
                        _dropListener.onActionCancel(event);
                    }
                    return true;
                }
                break;

            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void layoutChildren()
    {
        super.layoutChildren();
        // Views are rebound after each reorder: hide whichever now shows the dragged item.
        updateHiddenChild();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (_hover != null)
        {
            int left = _hoverLeft + (int)(_lastX - _downX);
            int top = _hoverTop + (int)(_lastY - _downY);
            _hover.setBounds(left, top, left + _hover.getBitmap().getWidth(), top + _hover.getBitmap().getHeight());
            _hover.draw(canvas);
        }
    }

    private boolean isDragging()
    {
        return _mobileId != NO_ID;
    }

    private void startDrag(int position)
    {
        ListAdapter adapter = getAdapter();
        if (adapter == null || position >= adapter.getCount())
        {
            return;
        }
        endDrag();
        _mobileId = adapter.getItemId(position);
        // The snapshot starts where the cell is; the finger's later moves are added to it.
        _lastX = _downX;
        _lastY = _downY;
        View view = getChildAt(position - getFirstVisiblePosition());
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0)
        {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            _hover = new BitmapDrawable(getResources(), bitmap);
            _hoverLeft = view.getLeft();
            _hoverTop = view.getTop();
        }
        updateHiddenChild();
        if (_dragListener != null)
        {
            _dragListener.onDragStarted(position);
        }
        invalidate();
    }

    /** Moves the dragged item to the cell under the finger, if that is another cell. */
    private void moveDrag()
    {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof BaseDynamicGridAdapter))
        {
            return;
        }
        // Unlike the library, the grid does not scroll when the finger nears its edge, and the
        // other cells jump to their new places without animation.
        int target = pointToPosition((int)_lastX, (int)_lastY);
        int current = getPositionForID(_mobileId);
        if (target != INVALID_POSITION && current >= 0 && target != current)
        {
            ((BaseDynamicGridAdapter)adapter).reorderItems(current, target);
            if (_dragListener != null)
            {
                _dragListener.onDragPositionsChanged(current, target);
            }
        }
    }

    private void endDrag()
    {
        if (isDragging())
        {
            _mobileId = NO_ID;
            _hover = null;
            updateHiddenChild();
            invalidate();
        }
    }

    private void updateHiddenChild()
    {
        View mobile = null;
        if (isDragging())
        {
            int first = getFirstVisiblePosition();
            for (int ii = 0, count = getChildCount(); ii < count; ii++)
            {
                if (getItemIdAtPosition(first + ii) == _mobileId)
                {
                    mobile = getChildAt(ii);
                    break;
                }
            }
        }
        if (_hidden != mobile)
        {
            if (_hidden != null)
            {
                _hidden.setVisibility(View.VISIBLE);
            }
            if (mobile != null)
            {
                mobile.setVisibility(View.INVISIBLE);
            }
            _hidden = mobile;
        }
    }

    /** Lets the GridView drop its own touch state (pressed cell, long-press check) after a drag. */
    private void resetListTouch(MotionEvent event)
    {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void disallowParentIntercept(boolean disallow)
    {
        ViewParent parent = getParent();
        if (parent != null)
        {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
