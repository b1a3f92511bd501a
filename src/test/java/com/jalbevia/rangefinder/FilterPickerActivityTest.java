/*
 * Checks FilterPickerActivity's two ways out: a row tap finishes with RESULT_OK and the chosen
 * FilterData as a parcelable extra under RESULTDATA_FILTER, and the cancel button finishes with
 * RESULT_CANCELED. Row 7 is expected to hold the filter shown as "Cross Process" with filter
 * string "xpro". A second picker is built for the cancel path because the first has already
 * finished.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import com.jalbevia.clientplz.data.FilterData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterPickerActivityTest {
    @Test
    public void aTapReturnsTheChosenFilterAndCancelReturnsNone() {
        FilterPickerActivity picker = Robolectric.buildActivity(FilterPickerActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.FilterPickerListView);
        // Position and id are both 7; the child view at index 7 has to exist in the laid-out list
        // for the tap to carry a view.
        list.performItemClick(list.getChildAt(7), 7, 7);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        FilterData chosen = shadowOf(picker).getResultIntent().getParcelableExtra(FilterPickerActivity.RESULTDATA_FILTER);
        assertEquals("Cross Process", chosen.toString());
        assertEquals("xpro", chosen.filterString);

        picker = Robolectric.buildActivity(FilterPickerActivity.class).setup().get();
        picker.findViewById(R.id.FilterPickerCancelButton).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
