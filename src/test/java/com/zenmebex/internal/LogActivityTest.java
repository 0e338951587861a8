/*
 * Checks under Robolectric that LogActivity starts with an empty log and a button labelled Clear,
 * and that clicking the button empties text put into the log.
 */
package com.zenmebex.internal;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import com.zenmebex.liveness.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    @Test
    public void opensWithTheLogLayoutAndClearEmptiesTheLog() {
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // before the views are looked up.
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView log = activity.findViewById(R.id.logText);
        Button clear = activity.findViewById(R.id.clearButton);
        assertEquals("", log.getText().toString());
        assertEquals("Clear", clear.getText().toString());

        log.setText("camera opened");
        clear.performClick();
        assertEquals("", log.getText().toString());
    }
}
