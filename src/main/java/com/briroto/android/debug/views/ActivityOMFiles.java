/*
 * Browses the files under the app's files/briroto data folder and shows a chosen file as text
 * split into 1024-byte pages. A null openedFile means listing mode, where items holds one row per
 * file with its size. A non-null openedFile means file mode, where the row count is pageCount and
 * each row reads its page from disk as it is drawn. Clicking a row opens that file, and the back
 * key or a failed open closes it and rebuilds the listing. The open file's path is kept with
 * ActivityOMExplorer._this.putUserData, so onPause can close the handle and onResume can reopen
 * the same file.
 */
package com.briroto.android.debug.views;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briroto.android.debug.ActivityOMExplorer;
import com.briroto.android.debug.R;
import com.briroto.android.lib.Debug;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;

public class ActivityOMFiles extends ActivityOMListBase
{
    /**
     * Sorts names ignoring case, so "b.txt" comes right after "A.txt" rather than after every
     * upper-case name.
     */
    private static final Comparator<String> CASE_INSENSITIVE_ORDER = new Comparator<String>() {
        public int compare(String a, String b)
        {
            return a.compareToIgnoreCase(b);
        }
    };
    /**
     * Serves as the page size in file mode and as the unit for the size labels in listing mode.
     */
    private static final long KILOBYTE = 1024;

    /**
     * Ends with a slash, so a listed name is appended directly to build a file path.
     */
    private String folderPath;
    /**
     * Holds one page and is reused for every row read in file mode.
     */
    private byte[] buffer = new byte[(int)KILOBYTE];
    /**
     * A non-null value switches every method to file mode; the handle is opened read-only.
     */
    private RandomAccessFile openedFile;
    private String fileName;
    /**
     * Number of 1024-byte pages in the open file, rounded up; it is zero when no file is open.
     */
    private int pageCount;
    /**
     * Divider height captured in onResume and restored in listing mode; file mode uses zero so the
     * pages join up.
     */
    private int dividerHeight;


    @Override
    protected int getItemCount()
    {
        if (null != openedFile)
        {
            // In file mode each row is one page rather than an entry of items.
            return pageCount;
        }
        return super.getItemCount();
    }

    @Override
    protected View createItemView(int position, LayoutInflater inflater)
    {
        View item = inflater.inflate(R.layout.files_list_item, null);
        TextView head = (TextView) item.findViewById(R.id.nameTextView);
        TextView tail = (TextView) item.findViewById(R.id.sizeTextView);
        if (null != openedFile)
        {
            item.setBackgroundColor(Color.WHITE);
            tail.setVisibility(View.GONE);
            try
            {
                // Row n starts at byte n*1024. The last page may be shorter, so only the bytes
                // actually read are turned into text, decoded with the platform default charset.
                openedFile.seek(position * buffer.length);
                int length = openedFile.read(buffer);
                head.setText(new String(buffer, 0, length));
            }
            catch (Exception ex)
            {
                // A read failure is logged, and the row is still returned without page text set.
                Debug.ex(ex, false);
            }
        }
        else
        {
            final ItemInfo data = items.elementAt(position);
            // Names over 200 characters are cut: a 250-character name shows its first 200
            // characters followed by "...".
            if (data._title.length() > 200)
            {
                head.setText(data._title.substring(0, 200) + "...");
            }
            else
            {
                head.setText(data._title);
            }
            tail.setText(data._data);
        }
        return item;
    }

    @Override
    protected void updateTitle()
    {
        // While a file is open the base title is not applied; it is refreshed once closeFile
        // clears the name.
        if (null == fileName || 0 == fileName.length())
        {
            super.updateTitle();
        }
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // Only a listing row within range opens a file; clicks in file mode just fall through to
        // the base handler.
        if (null == openedFile && 0 <= position && position < items.size())
        {
            try
            {
                String filePath = folderPath +
                        items.elementAt(position)._title;
                openFile(filePath);
                // Stored so that onResume can reopen this file after a pause.
                ActivityOMExplorer._this.putUserData(filePath);
                adapter.notifyDataSetChanged();
                // Jumps to the first page of the newly opened file.
                getListView().setSelectionFromTop(0, 0);
            }
            catch (Exception ex)
            {
                // On a failed open this returns to a fresh listing and clears the stored path, so
                // the next resume does not retry it. Cleanup errors are logged apart from the
                // original error, which is the one shown.
                try
                {
                    closeFile();
                    ActivityOMExplorer._this.putUserData(null);
                    update();
                }
                catch (Exception exx)
                {
                    Debug.ex(exx, false);
                }
                Debug.ex(ex, false);
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onPause()
    {
        // Releases the file handle while paused; the stored path is kept, so onResume reopens the
        // file.
        closeFile();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Read before any reopen here, so the saved value is the real divider height and not the
        // zero that openFile sets.
        dividerHeight = getListView().getDividerHeight();
        String filePath = (String) ActivityOMExplorer._this.getUserData();
        if (null != filePath)
        {
            try
            {
                openFile(filePath);
            }
            catch (Exception ex)
            {
                // A file that can no longer be opened drops its stored path and leaves the view in
                // listing mode.
                closeFile();
                ActivityOMExplorer._this.putUserData(null);
                Debug.ex(ex, false);
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        super.onResume();
    }

    public void processBackKey()
    {
        // Only file mode reacts; canProcessBackKey reports the same condition.
        if (null != openedFile)
        {
            try
            {
                closeFile();
                ActivityOMExplorer._this.putUserData(null);
                update();
            }
            catch (Exception ex)
            {
                Debug.ex(ex, false);
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets the divider for the current mode, then rebuilds the listing only in listing mode; in
     * file mode rows come straight from disk, so nothing is rebuilt.
     */
    public void update() throws Exception
    {
        updateDividerHeight();
        if (null == openedFile)
        {
            items.clear();
            try
            {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                folderPath = pi.applicationInfo.dataDir + "/files/briroto/";
                // File.list returns null when the folder is missing or unreadable, which leaves
                // the list empty.
                String[] files = new File(folderPath).list();
                if (null != files)
                {
                    Arrays.sort(files, CASE_INSENSITIVE_ORDER);

                    for (int i = 0; i < files.length; i++)
                    {
                        final ItemInfo item = new ItemInfo();
                        try
                        {
                            long fileSize = new File(folderPath + files[i]).length();
                            // Size labels: 512 gives "512 b"; 1536 gives 1536/1024 = 1.5, rounded
                            // to "2 kb"; 3145728 gives "3.0 mb".
                            if (fileSize < KILOBYTE)
                            {
                                item._data = Long.toString(fileSize) + " b";
                            }
                            else if (fileSize < (KILOBYTE * KILOBYTE))
                            {
                                item._data = Integer.toString(Math.round(fileSize / (float)KILOBYTE)) + " kb";
                            }
                            else
                            {
                                item._data = String.format("%.01f mb", ((float)fileSize / (float)(KILOBYTE * KILOBYTE)));
                            }
                            item._title = files[i];
                            items.add(item);
                        }
                        catch (Exception ex)
                        {
                            // A file whose entry fails is logged and left out, and the rest are
                            // still listed.
                            Debug.ex(ex, false);
                        }
                    }
                }
            }
            finally
            {
                // Refreshes the view even when the listing throws, so it shows the rows built so
                // far, or nothing after items.clear.
                adapter.notifyDataSetChanged();
            }
        }
    }

    public boolean canProcessBackKey()
    {
        return (null != openedFile);
    }

    private void closeFile()
    {
        if (null != openedFile)
        {
            try
            {
                // A close error is logged and the handle is dropped anyway, so the view still
                // returns to listing mode.
                openedFile.close();
            }
            catch (Exception ex)
            {
                Debug.ex(ex, false);
            }
            openedFile = null;
        }
        pageCount = 0;
        // The title is refreshed only when a name was set, which lets the base title return.
        if (null != fileName)
        {
            fileName = null;
            updateTitle();
        }
    }

    private void openFile(String filePath) throws Exception
    {
        // Closes any previous file first, so at most one handle is held.
        closeFile();
        openedFile = new RandomAccessFile(filePath, "r");
        // Pages round up: a 2500-byte file gives 2500/1024 = 2 with 452 bytes left over, so 3
        // pages; an empty file gives 0 rows.
        pageCount = (int)(openedFile.length() / buffer.length);
        if (0 < (openedFile.length() % buffer.length))
        {
            ++pageCount;
        }
        File f = new File(filePath);
        fileName = f.getName();
        updateTitle();
        updateDividerHeight();
    }

    private void updateDividerHeight()
    {
        // Zero in file mode so pages run together; otherwise the height captured in onResume.
        getListView().setDividerHeight((null != openedFile ? 0 : dividerHeight));
    }
}
