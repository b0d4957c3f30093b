package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the tutorial screen, using the ICS layout on ICS and later.
 */

public class Tutorial extends Activity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Util.getSDKVersion() >= Util.ICS)
            setContentView(R.layout.tutorial_layout_ics);
        else
            setContentView(R.layout.tutorial_layout);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        // Passing zero for both animations right after finish() closes the screen without any exit
        // transition.
        overridePendingTransition(0, 0);
    }
}
