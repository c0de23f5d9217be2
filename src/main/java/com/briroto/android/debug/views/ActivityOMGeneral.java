/*
 * Shows general state of the shared ActivityOMExplorer._briroto object as one formatted block of
 * text. onCreate looks up the text view before registering with
 * ActivityOMExplorer._this.updateActivity, since update writes to that view. The view never
 * handles the back key.
 */
package com.briroto.android.debug.views;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.briroto.android.debug.ActivityOMExplorer;
import com.briroto.android.debug.R;
import com.briroto.android.lib.DebugFormatter;

public class ActivityOMGeneral extends Activity implements ActivityOMBase
{
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general);
        infoText = (TextView) findViewById(R.id.textView);
        ActivityOMExplorer._this.updateActivity(this);
    }

    public void update() throws Exception
    {
        // Shows a single text snapshot of the current Briroto state.
        infoText.setText(DebugFormatter.general(ActivityOMExplorer._briroto));
    }

    public boolean canProcessBackKey()
    {
        return false;
    }

    /**
     * Nothing to do here, as canProcessBackKey always answers false.
     */
    public void processBackKey()
    {
    }

}
