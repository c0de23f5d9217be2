/*
 * Runs the main screen: an invite grid built from the unexpired tickets in the history manager,
 * and a drag-reorderable recipient grid built from the recipients manager. onStart registers the
 * activity as a listener on both app-wide managers, builds new adapters and wires the
 * drag-and-drop callbacks. onStop removes the listeners and drops the adapters, so the adapters
 * exist only between those two calls. Manager callbacks for sync, invite creation, ticket expiry
 * and new recipients update the grids. A busy dialog blocks cell clicks until the history has
 * synced and no ticket is being created. Any removal or reordering of recipients is written back
 * to the recipients manager as its added list.
 */
package com.briroto.android.glympseexpress;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.debug.ActivityOMExplorer;
import com.briroto.android.debug.GBrirotoHolder;
import com.briroto.android.debug.Helpers;
import com.briroto.android.lib.Debug;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.LinkedList;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

public class ActivityMain
    extends FragmentActivity
    implements BrirotoManager.BrirotoManagerListener, RecipientsManager.RecipientsManagerListener
{
    // Activity request codes
    static public final int REQUEST_CAMERA = 101;
    /**
     * onActivityResult routes results with REQUEST_CAMERA and this code to Util, and
     * REQUEST_CONTACT results to the recipients manager.
     */
    static public final int REQUEST_GALLERY = 102;
    static public final int REQUEST_CONTACT = 103;

    /**
     * Set only by forceExit. onDestroy reads it to decide whether to stop the Briroto manager and
     * kill the process.
     */
    private boolean _exit;
    /**
     * Set by RecipientAdapter.reorderItems while a cell is dragged; the drop handler in onStart
     * clears it and saves the new order through updateAddedList.
     */
    private boolean _reorder;
    /**
     * The label that acts as the drop target for deleting a recipient; updateRemoveButton tests
     * the touch point against its hit rect and sets its color.
     */
    private TextView _textRemove;
    /**
     * updateHeader makes exactly one of _textRemove, _gridInvites and _textHelp visible and sets
     * the other two to INVISIBLE.
     */
    private GridView _gridInvites;
    private TextView _textHelp;
    private DynamicGridView _dynamicGridRecipients;
    /**
     * Created in onStart and set to null in onStop, so it is null whenever the activity is
     * stopped.
     */
    private InviteAdapter _inviteAdapter;
    private RecipientAdapter _recipientAdapter;
    private DialogExit _dialogExit;
    /**
     * Non-null while the busy dialog is showing; cleared by the dialog's dismiss listener or when
     * showOrHideBusyDialogIfNeeded hides it.
     */
    private DialogBusy _dialogBusy;
    /**
     * Placeholder CellInvite with a null ticket and invite, kept in the invite adapter while no
     * real invite is listed; whenever it is set, updateHeader shows the help text instead of the
     * grid.
     */
    private CellInvite _dummyInviteCell;
    /**
     * Once set, showBatteryWhitelistIfNeeded returns early, so the settings request is launched at
     * most once per activity instance.
     */
    private boolean _batteryWhiteListShown;

    ///////////////////////////////////////////////////////////////////////////
    // InviteAdapter //////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    class InviteAdapter
        extends ArrayAdapter<CellInvite>
        implements AdapterView.OnItemClickListener
    {
        /**
         * Registers itself as the grid's click listener; onStart attaches it to the grid as
         * adapter only after the cells have been added.
         */
        public InviteAdapter(GridView grid)
        {
            super(grid.getContext(), R.layout.cell_invite);
            grid.setOnItemClickListener(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get view for cell
            CellInvite cell = (position >= 0 && position < getCount()) ? getItem(position) : null;
            // Each CellInvite builds or recycles its own view; a position outside 0..getCount()-1
            // yields null.
            return (cell != null) ? cell.getView(getLayoutInflater(), convertView, parent) : null;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // If the history is unsynced or a ticket is being created, this call shows the busy
            // dialog and the tap is dropped instead of reaching the cell.
            if (!showOrHideBusyDialogIfNeeded(false))
            {
                CellInvite cell = (position >= 0 && position < getCount()) ? getItem(position) : null;
                if (cell != null)
                {
                    cell.onClick(ActivityMain.this);
                }
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // RecipientAdapter ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    class RecipientAdapter
        extends BaseDynamicGridAdapter
        implements AdapterView.OnItemClickListener
    {
        public RecipientAdapter(DynamicGridView dynamicGridView)
        {
            // The 4 is the column count given to BaseDynamicGridAdapter; onCreate separately sets
            // the grid's column count from getOptimalColumns.
            super(dynamicGridView.getContext(), 4);
            dynamicGridView.setOnItemClickListener(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get view for cell
            Cell cell = (position >= 0 && position < getCount()) ? (Cell)getItem(position) : null;
            return (cell != null) ? cell.getView(getLayoutInflater(), convertView, parent) : null;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The same busy gate as in the invite grid: the tap is ignored while the busy dialog
            // is needed.
            if (!showOrHideBusyDialogIfNeeded(false))
            {
                // Get cell and ask it to respond to the click
                Cell cell = (position >= 0 && position < getCount()) ? (Cell)getItem(position) : null;
                if (cell != null)
                {
                    cell.onClick(ActivityMain.this);
                }
            }
        }
        
        @Override
        public void reorderItems(int initialPosition, int newPosition)
        {
            // Remember that the items were reordered
            _reorder = true;
            // The flag stays set until the next drop, where it decides whether the recipient order
            // must be saved.
            super.reorderItems(initialPosition, newPosition);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Private Methods ////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    private void niceExit()
    {
        // If there are no active tickets, we can just exit. Otherwise we
        // ask the user first.
        GHistoryManager historyManager = App.instance().getBrirotoManager().getBriroto().getHistoryManager();
        // With no history manager, or no active ticket, the app exits at once; otherwise the exit
        // dialog asks the user to confirm first.
        if (historyManager == null || !historyManager.anyActive(false))
        {
            forceExit();
        }
        else if (null == _dialogExit)
        {
            DialogExit.DismissListener listener = new DialogExit.DismissListener()
            {
                @Override
                public void onDismiss(boolean doExit)
                {
                    _dialogExit = null;
                    if (doExit)
                    {
                        forceExit();
                    }
                }
            };
            
            // The listener calls forceExit only when the dialog reports doExit as true, and resets
            // _dialogExit on every dismiss.
            DialogExit.newInstance(listener).show(getSupportFragmentManager(), DialogExit.class.toString());
        }
    }
    
    private void forceExit()
    {
        // Finish this activity; onDestroy will then exit this app
        _exit = true;
        // finish leads to onDestroy, where the flag makes it stop the Briroto manager and kill the
        // process.
        finish();
    }
    
    /**
     * A position of zero or more enters edit mode on that cell and a negative position leaves it;
     * nothing happens when the grid is already in the requested mode, e.g. a long-press at
     * position 2 while already editing is ignored.
     */
    private void changeEditMode(int position)
    {
        if (_dynamicGridRecipients != null)
        {
            // Only react if we are currently in a different mode
            boolean doEdit = (position >= 0);
            if (_dynamicGridRecipients.isEditMode() != doEdit)
            {
                if (doEdit)
                {
                    _dynamicGridRecipients.startEditMode(position);
                }
                else
                {
                    _dynamicGridRecipients.stopEditMode();
                }

                // The header is refreshed because edit mode decides whether the remove label is
                // shown.
                updateHeader();
            }
        }
    }
    
    /**
     * CellPlus is inserted at index 0, ahead of the recipients that addRecipientCells later
     * appends; it is left out when neither a phone nor an email picker activity is available.
     */
    private void addPlusCell()
    {
        // Add the plus sign at the start, but only if we actually have something to add
        if (Util.isActivityIntentAvailable(Util.getPhonePickerIntent()) ||
            Util.isActivityIntentAvailable(Util.getEmailPickerIntent()))
        {
            _recipientAdapter.add(0, new CellPlus());
        }
    }
    
    /**
     * Appends one CellRecipient per entry of the manager's added list, in list order, after any
     * plus cell; an absent manager or an empty or null list adds nothing.
     */
    private void addRecipientCells()
    {
        RecipientsManager recipientsManager = App.instance().getRecipientsManager();
        if (null != recipientsManager)
        {
            List<Recipient> addedList = recipientsManager.getAddedList();
            if (null != addedList && 0 < addedList.size())
            {
                for (Recipient recipient : addedList)
                {
                    _recipientAdapter.add(new CellRecipient(recipient));
                }
            }
        }
    }
    
    /**
     * Inserts at the given index: inviteCreated passes 0 so the newest invite comes first, while
     * addInviteCells passes a running count to keep history order.
     */
    private void addInviteCell(GTicket ticket, GInvite invite, int index)
    {
        // Add this invite to our cell list
        _inviteAdapter.insert(new CellInvite(ticket, invite), index);

        // Always remove the placeholder at this point in time
        if (_dummyInviteCell != null)
        {
            // The placeholder is removed only after the real cell is in place, so the adapter is
            // never empty in between.
            _inviteAdapter.remove(_dummyInviteCell);
            _dummyInviteCell = null;
        }

        // Update UI
        updateHeader();
    }
    
    /**
     * Without a server sync no tickets are read, and the grid gets only the placeholder.
     */
    private void addInviteCells()
    {
        // If we are synced with the server then start adding any existing invites
        if (App.instance().getBrirotoManager().isSyncedWithServer())
        {
            GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
            GHistoryManager historyManager = briroto.getHistoryManager();
            if (historyManager != null)
            {
                GArray<GTicket> tickets = historyManager.getTickets();
                if (tickets != null)
                {
                    // Expiry is compared against the Briroto clock, not the device clock.
                    long now = App.instance().getBrirotoManager().getBriroto().getTime();
                    int count = 0;
                    for (GTicket ticket : tickets)
                    {
                        // The loop stops at the first expired ticket, so it relies on the history
                        // listing unexpired tickets before expired ones; tickets after that point
                        // are never checked.
                        if (ticket.getExpireTime() > now)
                        {
                            GArray<GInvite> invites = ticket.getInvites();
                            if (invites != null && invites.length() > 0)
                            {
                                for (GInvite invite : invites)
                                {
                                    addInviteCell(ticket, invite, count);
                                    // count runs across all tickets, so two unexpired tickets with
                                    // 2 and 1 invites fill positions 0, 1 and 2 in history order.
                                    count += 1;
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
        }
        
        // If we have no invites to show then show placeholder
        if (_dummyInviteCell == null && _inviteAdapter.getCount() <= 0)
        {
            // The placeholder is added only when no invite cell and no placeholder exist yet, so
            // repeated calls do not stack placeholders.
            _dummyInviteCell = new CellInvite(null, null);
            _inviteAdapter.add(_dummyInviteCell);
        }
    }
    
    /**
     * Rebuilds the added list from the adapter's current order, skipping the plus cell, any other
     * non-recipient cell and cells without a recipient, so the stored order matches the grid after
     * a reorder or removal.
     */
    protected void updateAddedList()
    {
        List<Recipient> newAddedList = new LinkedList<Recipient>();
        // Go through our recipients and remember them
        for(Object object : _recipientAdapter.getItems())
        {
            if (object instanceof CellRecipient)
            {
                CellRecipient cellRecipient = (CellRecipient)object;
                Recipient recipient = cellRecipient.getRecipient();
                if (null != recipient)
                {
                    newAddedList.add(recipient);
                }
            }
        }

        // Store the added list
        App.instance().getRecipientsManager().setAddedList(newAddedList);
    }
    
    /**
     * Walks from the last index down so each removal does not shift cells still to be visited;
     * tickets are matched by reference, not by value.
     */
    private void removeInviteCells(GTicket ticket)
    {
        // Go through our invites and remove any associated with this ticket
        for (int ii = _inviteAdapter.getCount() - 1; ii >=0; ii -= 1)
        {
            // Get this cell and check if ticket matches
            CellInvite cell = _inviteAdapter.getItem(ii);
            if (cell.getTicket() == ticket)
            {
                // If we are currently not displaying the placeholder and this
                // is the last cell, add a placeholder before removing it
                if (_dummyInviteCell == null && _inviteAdapter.getCount() == 1)
                {
                    // The placeholder is appended before the last real cell is removed, so the
                    // grid never shows zero cells; being appended past the current index, it is
                    // not revisited by the loop.
                    _dummyInviteCell = new CellInvite(null, null);
                    updateHeader();
                    _inviteAdapter.add(_dummyInviteCell);
                }

                // Remove this cell
                _inviteAdapter.remove(cell);
            }
        }

        // Update UI
        updateHeader();
    }
    
    /**
     * Returns true when the touch point lies inside the remove label's hit rect; the grid's top
     * offset is added to the event's y before the test. A null event returns false, and the red
     * highlight appears only when both the hit and highlight are true, so drop and cancel reset
     * the label to its normal look.
     */
    private boolean updateRemoveButton(MotionEvent event, boolean highlight)
    {
        // See if we are currently over the remove button
        boolean updateHighlight = false;
        if (event != null)
        {
            Rect hit = new Rect();
            _textRemove.getHitRect(hit);
            updateHighlight = hit.contains((int)event.getX(), (int)event.getY() + _dynamicGridRecipients.getTop());
        }
        
        // Update UI
        _textRemove.setTextColor(getResources().getColor((updateHighlight && highlight) ? R.color.remove_hit : R.color.express_text));
        _textRemove.setCompoundDrawablesWithIntrinsicBounds((updateHighlight && highlight) ? R.drawable.remove_hit : R.drawable.remove_normal, 0, 0, 0);
        
        return updateHighlight;
    }
    
    /**
     * Picks one column count that onCreate applies to both grids; 4 is kept when the display
     * metrics report a zero density or width.
     */
    private int getOptimalColumns()
    {
        // Initialize default number of columns
        int optimalColumns = 4;

        // Get the display metrics; if we have valid values use them
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (displayMetrics.density > 0.f && displayMetrics.widthPixels > 0)
        {
            // Figure out current width in DIP
            int displayWidth = (int)(displayMetrics.widthPixels / displayMetrics.density);
            
            // Known width ranges get a fixed number of columns
            if (displayWidth >= 304 && displayWidth <= 400)
            {
                optimalColumns = 4;
            }
            else if (displayWidth >= 517 && displayWidth <= 656)
            {
                optimalColumns = 6;
            }
            else
            {
                // Otherwise use one column per 100 DIP
                optimalColumns = displayWidth / 100;
                
                // Always have at least one column
                if (optimalColumns <= 0)
                {
                    optimalColumns = 1;
                }
            }
        }

        return optimalColumns;
    }
    
    /**
     * Edit mode takes precedence and shows only the remove label; otherwise the help text is shown
     * while the placeholder is set, the adapter is null or it has no cells, and the invite grid in
     * all other cases.
     */
    private void updateHeader()
    {
        boolean isRemoveVisible = false;
        boolean isInviteVisible = false;
        boolean isHelpVisible = false;
        if (_dynamicGridRecipients != null && _dynamicGridRecipients.isEditMode())
        {
            isRemoveVisible = true;
            isInviteVisible = false;
            isHelpVisible = false;
        }
        else if (_dummyInviteCell != null || _inviteAdapter == null || _inviteAdapter.getCount() <= 0)
        {
            isRemoveVisible = false;
            isInviteVisible = false;
            isHelpVisible = true;
        }
        else
        {
            isRemoveVisible = false;
            isInviteVisible = true;
            isHelpVisible = false;
        }
        
        Util.setVisibility(_textRemove, isRemoveVisible ? View.VISIBLE : View.INVISIBLE);
        Util.setVisibility(_gridInvites, isInviteVisible ? View.VISIBLE : View.INVISIBLE);
        Util.setVisibility(_textHelp, isHelpVisible ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Requests contacts and notification permissions through Dexter; onPermissionsChecked adds the
     * recipient cells whatever the report says, and the rationale callback continues the request
     * without showing any explanation.
     */
    private void askForContactsPermissions()
    {
        // ask for runtime permissions
        Dexter.withContext(this)
            .withPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    addRecipientCells();
                }
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            })
            .check();
    }
    
    /**
     * Runs only on API level N or higher, and opens the system request only when the package is
     * not already exempt from battery optimizations; any exception along the way is dropped.
     */
    private void showBatteryWhitelistIfNeeded()
    {
        // request battery whitelist
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                if (_batteryWhiteListShown) {
                    return;
                }
                final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                final String packageName = getPackageName();
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    // The flag is set before startActivity, so even a failed launch is not retried
                    // by this instance.
                    _batteryWhiteListShown = true;

                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            } catch (Exception ignored) {
            }
        }
    }
    
    /**
     * With forceHide true the dialog is always hidden. Otherwise it is shown while the history is
     * unsynced or a ticket is being created, and hidden once neither holds. Returns true while the
     * dialog is up.
     */
    private boolean showOrHideBusyDialogIfNeeded(boolean forceHide)
    {
        // Check if we should show the busy dialog
        int idMessage = 0;
        // With forceHide, idMessage stays 0 and the code below dismisses any open dialog.
        if (!forceHide)
        {
            // A missing sync takes priority over ticket creation when choosing the message.
            if (!App.instance().getBrirotoManager().isSyncedWithServer())
            {
                // Waiting for history
                idMessage = R.string.busy_waiting_for_history;
            }
            else if (App.instance().getBrirotoManager().isCreatingTicket())
            {
                // Waiting for ticket creation to finish
                idMessage = R.string.busy_waiting_for_invite;
            }
        }
        
        // Now show or hide appropriately
        if (idMessage != 0)
        {
            // An already open dialog is kept as is, even if its message would now differ.
            if (_dialogBusy == null)
            {
                _dialogBusy = DialogBusy.newInstance(getString(idMessage), new DialogBusy.DismissListener()
                {
                    @Override
                    public void onDismiss() 
                    {
                        _dialogBusy = null;
                    }
                });
                _dialogBusy.show(getSupportFragmentManager(), DialogBusy.class.toString());
            }
        }
        else if (_dialogBusy != null)
        {
            // A failure in dismiss is only logged, and the reference is cleared anyway so a later
            // call can show a new dialog.
            try
            {
                _dialogBusy.dismiss();
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
            _dialogBusy = null;
        }
        
        return _dialogBusy != null;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Overrides - FragmentActivity ///////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title is set before super.onCreate.
        setTitle(R.string.title_express);

        super.onCreate(savedInstanceState);

        // Start Briroto manager (if needed). Do this before the UI
        App.instance().getBrirotoManager().start();

        // Initialize UI
        setContentView(R.layout.activity_main);
        // Both grids get the same column count from getOptimalColumns.
        int optimalColumns = getOptimalColumns();
        ((GridView)findViewById(R.id.grid_invites)).setNumColumns(optimalColumns);
        ((DynamicGridView)findViewById(R.id.dynamicGridRecipients)).setNumColumns(optimalColumns);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Only request battery whitelist if consent is granted, 
        // otherwise it will block the consent notification
        if (App.instance().getBrirotoManager().getBriroto().getConsentManager().hasConsent())
        {
            showBatteryWhitelistIfNeeded();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Give camera response to Util
        if (REQUEST_CAMERA == requestCode)
        {
            Util.onRequestCamera(resultCode, data);
        }
        // Give gallery response to Util
        else if (REQUEST_GALLERY == requestCode)
        {
            Util.onRequestGallery(resultCode, data);
        }
        // Give contact response to Recipients Manager
        else if (REQUEST_CONTACT == requestCode)
        {
            App.instance().getRecipientsManager().onRequestContact(resultCode, data);
        }
        // The base class still receives every result, including those routed above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Exit edit mode if needed, otherwise behave normally
        if (_dynamicGridRecipients.isEditMode())
        {
            // Back first leaves edit mode; only a second press reaches the default handling.
            changeEditMode(-1);
        }
        else
        {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onStart()
    {
        // Let base class do its thing
        super.onStart();

        // Connect listeners
        App.instance().getBrirotoManager().addListener(this);
        // onStop removes both listeners, so manager callbacks reach this activity only between
        // onStart and onStop.
        App.instance().getRecipientsManager().addListener(this);
        
        // We need a start count in order to know whether or not to stop the Briroto manager
        App.instance().getBrirotoManager().updateStartCount(true);
        
        // Show the busy dialog if we are not ready yet
        showOrHideBusyDialogIfNeeded(false);
        
        // Find references to other UI components
        _textRemove = (TextView)findViewById(R.id.text_remove);
        // Views are looked up on every start because onStop releases the adapters built from them.
        _gridInvites = (GridView)findViewById(R.id.grid_invites);
        _textHelp = (TextView)findViewById(R.id.text_help);
        _dynamicGridRecipients = (DynamicGridView)findViewById(R.id.dynamicGridRecipients);
        
        // Prepare adapters
        _inviteAdapter = new InviteAdapter(_gridInvites);
        _recipientAdapter = new RecipientAdapter(_dynamicGridRecipients);
        // Invite cells come first, then the plus cell; recipient cells arrive later from the
        // permission callback and so land after the plus cell.
        addInviteCells();
        addPlusCell();
        
        // Prepare dynamic grid recipients grid (needs a bit more customization)
        _dynamicGridRecipients.setOnDragListener(new DynamicGridView.OnDragListener()
        {
            // Both drag callbacks are empty; the drop listener's onActionMove handles feedback
            // during a drag.
            @Override
            public void onDragStarted(int position)
            {
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition)
            {
            }
        });
        
        _dynamicGridRecipients.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
            {
                // A long-press enters edit mode on the pressed cell and consumes the event.
                changeEditMode(position);
                return true;
            }
        });
        
        _dynamicGridRecipients.setOnDropListener(new DynamicGridView.OnDropListener()
        {
            @Override
            public void onActionDrop(MotionEvent event, long id)
            {
                boolean updated = false;
                // Every drop ends edit mode before the drop target is checked.
                changeEditMode(-1);

                // See if we are currently over the trash button
                if (updateRemoveButton(event, false))
                {
                    // Figure out which cell is being dropped
                    int position = _dynamicGridRecipients.getPositionForID(id);
                    if (position >= 0)
                    {
                        // Extract the cell
                        Object existing = _recipientAdapter.getItem(position);
                        if (existing != null)
                        {
                            // We are currently over the trash button; destroy this cell
                            _recipientAdapter.remove(existing);
                            updated = true;
                        }
                    }
                }
                else if (_reorder)
                {
                    // We reordered the list at some point; clear this flag
                    _reorder = false;
                    updated = true;
                }
                
                // If anything changed, update added list
                if (updated)
                {
                    // Reads the adapter after the removal or reorder, so the stored list matches
                    // what the grid shows.
                    updateAddedList();
                }
            }
            
            @Override
            public void onActionMove(MotionEvent event)
            {
                // Highlights the remove label while the dragged cell is over it.
                updateRemoveButton(event, true);
            }
            
            @Override
            public void onActionCancel(MotionEvent event)
            {
                changeEditMode(-1);
                // A null event makes updateRemoveButton restore the label's normal color and icon.
                updateRemoveButton(null, false);
            }
        });
        
        // The adapters are attached after the invite and plus cells have been added.
        _gridInvites.setAdapter(_inviteAdapter);
        _dynamicGridRecipients.setAdapter(_recipientAdapter);
        
        // When no invites are visible we want a help message;
        // otherwise we want to hide this message and instead show invites
        
        updateHeader();
        
        // onAccept brings back the busy dialog if it is still needed, then asks for the battery
        // exemption and the permissions; onDeny finishes the activity without setting the exit
        // flag.
        ConsentDialog.ConsentDialogListener dialogListener = new ConsentDialog.ConsentDialogListener() {

            @Override
            public void onAccept() {
                showOrHideBusyDialogIfNeeded(false);

                // request battery whitelist
                showBatteryWhitelistIfNeeded();
                
                // ask for contacts (if needed)
                askForContactsPermissions();
            }

            @Override
            public void onDeny() {
                finish();
            }
        };
        
        // While the consent dialog is shown the busy dialog is forced hidden, and permissions are
        // requested only from onAccept; without a consent dialog they are requested right away.
        if (ConsentDialog.showIfNeeded(App.instance().getBrirotoManager().getBriroto(), this, dialogListener))
        {
            showOrHideBusyDialogIfNeeded(true);
        }
        else
        {
            // ask for contacts (if needed)
            askForContactsPermissions();
        }        
    }

    /**
     * Undoes onStart: leaves edit mode, stops and clears every invite cell, drops both adapters,
     * removes the listeners and lowers the start count.
     */
    @Override
    protected void onStop()
    {
        // Let base class do its thing
        super.onStop();

        // Cancel edit mode if needed
        if (_dynamicGridRecipients.isEditMode())
        {
            changeEditMode(-1);
        }

        // Free everything
        int ii, count = _inviteAdapter.getCount();
        for (ii = 0; ii < count; ii += 1)
        {
            CellInvite cell = _inviteAdapter.getItem(ii);
            // Each cell gets onStop before the adapter is cleared.
            cell.onStop();
        }
        _inviteAdapter.clear();
        _inviteAdapter = null;
        _recipientAdapter.clear();
        _recipientAdapter = null;
        App.instance().getRecipientsManager().clear();

        // Disconnect listeners
        App.instance().getBrirotoManager().removeListener(this);
        App.instance().getRecipientsManager().removeListener(this);

        // Balances the updateStartCount(true) made in onStart.
        App.instance().getBrirotoManager().updateStartCount(false);
        
        // Dismisses any busy dialog so none stays open while the activity is stopped.
        showOrHideBusyDialogIfNeeded(true);
    }
    
    @Override
    protected void onDestroy()
    {
        // A finish that does not come from forceExit leaves the manager running and the process
        // alive.
        super.onDestroy();

        // If exiting, also exit the process
        if (_exit)
        {
            // Stop the Briroto manager first
            App.instance().getBrirotoManager().stop();
            
            // Then kill the process
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Prepare "get Briroto" menu item
        MenuItem itemBriroto = menu.findItem(R.id.action_get_briroto);
        if (itemBriroto != null)
        {
            // The item launches the Briroto app when it is installed and otherwise offers the
            // market listing; if neither intent resolves, the item is hidden.
            if (Util.isActivityIntentAvailable(Util.getBrirotoLaunchIntent()))
            {
                itemBriroto.setTitle(R.string.menuitem_launch_briroto).setVisible(true);
            }
            else if (Util.isActivityIntentAvailable(Util.getMarketIntent()))
            {
                itemBriroto.setTitle(R.string.menuitem_get_briroto).setVisible(true);
            }
            else
            {
                itemBriroto.setVisible(false);
            }
        }
        
        // Prepare "open debug UI" menu item
        boolean showDebugUI = App.instance().getPrefsManager().getBool("DebugMode", false);
        // The debug item is shown only when the "DebugMode" preference is true; it defaults to
        // false.
        menu.findItem(R.id.menu_debug).setVisible(showDebugUI);
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item != null)
        {
            // After any handled item, control still falls through to the base class call below.
            switch (item.getItemId())
            {
                case R.id.action_settings:
                {
                    DialogSettings.newInstance().show(getSupportFragmentManager(), DialogSettings.class.toString());
                    break;
                }
                case R.id.action_send_report:
                {
                    Util.startActivity(this, DebugHelpers.getShareReportIntent(), true);
                    break;
                }
                case R.id.action_exit:
                {
                    niceExit();
                    break;
                }
                case R.id.action_about:
                {
                    DialogAbout.newInstance().show(getSupportFragmentManager(), DialogAbout.class.toString());
                    break;
                }
                case R.id.action_om_explorer:
                {
                    Helpers.initScale(this);
                    Intent omExplorerIntent = new Intent(this, ActivityOMExplorer.class);
                    // The explorer gets the holder's class name as an extra rather than an object.
                    omExplorerIntent.putExtra("BRIROTO_API_HOLDER", BrirotoHolder.class.getName());
                    Util.startActivity(this, omExplorerIntent, false);
                    break;
                }
                case R.id.action_top_contacts:
                {
                    DialogTopContacts.newInstance().show(getSupportFragmentManager(), DialogTopContacts.class.toString());
                    break;
                }
                case R.id.action_top_apps:
                {
                    DialogTopApps.newInstance().show(getSupportFragmentManager(), DialogTopApps.class.toString());
                    break;
                }
                case R.id.action_get_briroto:
                {
                    // Repeats the menu's fallback at click time: launch intent first, then market,
                    // and no action if neither resolves.
                    Intent intent = Util.getBrirotoLaunchIntent();
                    if (!Util.isActivityIntentAvailable(intent))
                    {
                        intent = Util.getMarketIntent();
                        if (!Util.isActivityIntentAvailable(intent))
                        {
                            intent = null;
                        }
                    }
                    if (intent != null)
                    {
                        Util.startActivity(this, intent, true);
                    }
                    break;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Types //////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    static public final class BrirotoHolder implements GBrirotoHolder
    {
        /**
         * Gives the debug explorer the app's GBriroto instance, read from App each time.
         */
        @Override
        public GBriroto getBriroto()
        {
            return App.instance().getBrirotoManager().getBriroto();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecipientsListener /////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public void recipientAdded(Recipient recipient)
    {
        // A recipient reported while the activity is stopped adds no cell, because the adapter is
        // then null.
        if (_recipientAdapter != null)
        {
            _recipientAdapter.add(new CellRecipient(recipient));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // BrirotoManagerListener /////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void ticketExpired(GTicket ticket)
    {
        // Removes every invite cell whose ticket is this exact object, leaving the placeholder if
        // the grid would otherwise be empty.
        removeInviteCells(ticket);
    }

    @Override
    public void inviteBeingCreated(GInvite invite, GTicket ticket, Recipient recipient)
    {
        showOrHideBusyDialogIfNeeded(false);
    }

    @Override
    public void inviteCreated(GInvite invite, GTicket ticket, Recipient recipient)
    {
        // Only an active ticket gets a cell, inserted at the front; the busy dialog is then
        // re-evaluated because ticket creation may have finished.
        if (ticket.isActive())
        {
            addInviteCell(ticket, invite, 0);
        }
        showOrHideBusyDialogIfNeeded(false);
    }
    
    @Override
    public void syncedWithServer()
    {
        // Adds the cells for the synced history, then drops the waiting-for-history dialog if
        // nothing else keeps it up.
        addInviteCells();
        showOrHideBusyDialogIfNeeded(false);
    }
}
