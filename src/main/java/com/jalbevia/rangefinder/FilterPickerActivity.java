/*
 * Lets the user pick one filter from a fixed static list shown over a blurred background. Tapping
 * a row returns that FilterData under RESULTDATA_FILTER with RESULT_OK and finishes. The cancel
 * button finishes without setting a result, so the caller gets RESULT_CANCELED. The first entry,
 * "Original Image", carries a null second value, so picking it still returns RESULT_OK.
 */
package com.jalbevia.rangefinder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.jalbevia.clientplz.data.FilterData;

public class FilterPickerActivity extends ActivityPlz implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Key the caller reads from the result intent to get the chosen FilterData.
	 */
	public static String RESULTDATA_FILTER = "filter";
	
	// Filter data.
	private static FilterData [] filters = new FilterData [] {
		new FilterData("Original Image", null),
		new FilterData("Russian Toy Camera", "toycamera"),
		new FilterData("The 70s", "70s"),
		new FilterData("Little Plastic Lens", "plastick"),
		new FilterData("High Contrast Monochrome", "plz320"),
		new FilterData("Trip to the Optometrist", "trip"),
		new FilterData("Kaleidoscope Eyes", "kal"),
		new FilterData("Cross Process", "xpro"),
		new FilterData("Instant Film", "plzaroid"),
		new FilterData("Enhanced Definition", "unsharp"),
	};
	
	// UI.
	private ListView filterListView;
	private Button cancelButton;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up the blur-behind flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
        // Set up the UI.
        setContentView(R.layout.filterpicker);
        
        // Find UI references.
        filterListView = (ListView) findViewById(R.id.FilterPickerListView);
        cancelButton = (Button) findViewById(R.id.FilterPickerCancelButton);
        
        // Set up the ListView and have us listen when filters are clicked.
        ArrayAdapter<FilterData> filterAdapter = new ArrayAdapter<FilterData>(this,
        		android.R.layout.simple_list_item_1, android.R.id.text1, filters);
        // ArrayAdapter fills each row's text1 view from FilterData.toString().
        filterListView.setAdapter(filterAdapter);
        filterListView.setOnItemClickListener(this);
        
        // Listen when the cancel button is clicked.
        cancelButton.setOnClickListener(this);
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Get the filter that was clicked.
		FilterData fd = (FilterData) filterListView.getItemAtPosition(position);
		// Guards against getItemAtPosition returning null, in which case the picker stays open and
		// returns nothing.
		if (fd != null) {
			// Return the chosen filter.
			Intent i = new Intent();
			// The FilterData object itself travels in the intent, so it must be a Parcelable or
			// Serializable extra.
			i.putExtra(RESULTDATA_FILTER, fd);
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.FilterPickerCancelButton: {
				finish();
				break;
			}
		}
	}
}
