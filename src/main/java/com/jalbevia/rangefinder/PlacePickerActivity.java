/*
 * Lets the user choose a place from a searchable list and a map, and returns it to the caller as
 * the activity result. Each edit to the search text posts to queryHandler. A database query then
 * runs on a single-thread executor, and the resulting cursor is posted back to the main thread,
 * where it replaces the list's cursor and re-fits the map. Queries of three or more characters
 * also ask servicePlz for a delayed remote search. Service broadcasts re-run the database query,
 * toggle the progress bar, or re-fit the map. Choosing a list row returns its PlaceData, and
 * tapping a map marker highlights the matching row.
 */
package com.jalbevia.rangefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalbevia.clientplz.data.PlaceData;
import com.jalbevia.clientplz.provider.ProviderPlz;
import com.jalbevia.clientplz.util.LocationHelper;
import com.jalbevia.rangefinder.adapters.PlaceCursorAdapter;
import com.jalbevia.rangefinder.overlays.CurrentLocationOverlay;
import com.jalbevia.rangefinder.overlays.ItemizedPlaceOverlay;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlacePickerActivity extends MapActivityPlz 
implements TextWatcher, AdapterView.OnItemClickListener, ItemizedPlaceOverlay.OnOverlayItemTapListener {
    
    private static final String     TAG                 = "PlacePickerActivity";
    
    /**
     * Result extra key; the value is the chosen PlaceData, or null when the list footer was
     * clicked.
     */
    public static final String      RESULT_PLACEJSON    = "place_json";
    /**
     * Holds the search text across activity recreation; onCreate reads it back to rebuild the
     * cursor.
     */
    public static final String      SAVE_QUERY          = "save_query";
    
    private FrameLayout mapFrame;
    private EditText                searchEditText;
    private ProgressBar             progressBar;
    private ListView                listView;
    private PlaceCursorAdapter      listAdapter;
    
    private MapView mapView;
    private ItemizedPlaceOverlay placeOverlay;
    private CurrentLocationOverlay currentLocationOverlay;
    
    /**
     * One worker thread, so database queries run one at a time in the order they were posted.
     */
    private ExecutorService queryExecutor;
    private static final int MSG_DBQUERY = 0;
    private static final int MSG_APIQUERY = 1;
    private static final int MSG_CHANGECURSOR = 2;
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there. MSG_DBQUERY moves the slow query onto the executor, and the worker posts
     * MSG_CHANGECURSOR back to this handler. That way the adapter is only touched on the main
     * thread.
     */
    private final Handler queryHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DBQUERY:
                    final String query = (String)msg.obj;
                    queryExecutor.execute(new Runnable() {
                        public void run() {
                            Cursor c = getPlaces(query);
                            Message msg = obtainMessage(MSG_CHANGECURSOR, c);
                            sendMessage(msg);
                        }
                    });
                    break;
                // Searches remotely around the service's current location. The receiver below
                // re-queries the database when the service broadcasts PlacesChanged.
                case MSG_APIQUERY:
                    try {
                        if (servicePlz != null) {
                            Location location = servicePlz.getLocation();
                            servicePlz.searchPlaces(location, (String)msg.obj, false);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "queryHandler", e);
                    }
                    break;
                case MSG_CHANGECURSOR:
                    Cursor c = (Cursor)msg.obj;
                    // The marked row index referred to the old cursor, so it is cleared before the
                    // cursor is swapped.
                    listAdapter.setMarkedPosition(AdapterView.INVALID_POSITION);
                    // changeCursor closes the old cursor, so the activity must stop managing it.
                    stopManagingCursor(listAdapter.getCursor());
                    listAdapter.changeCursor(c);
                    // Re-fits the map to the rows of the new cursor, with animation.
                    updateLocationUI(true);
                    break;
            }
        }
    };
    /*
     * Handle PlacePickerActivity specific messages
     */
     private final BroadcastReceiver receiverPlz = new BroadcastReceiver(){
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             // Re-runs the local query with the current search text, so that newly stored places
             // appear in the list.
             if ("com.jalbevia.clientplz.service.ServicePlzPlacesChanged".equals(action)) {
                 updateProgressBar();
                 String query = searchEditText.getText().toString().trim();
                 Log.d(TAG, "Searching db: " + query);
                 Message msg = queryHandler.obtainMessage(MSG_DBQUERY, query);
                 // The new message is obtained but not yet queued, so removeMessages only drops an
                 // older pending query, and the latest query wins.
                 queryHandler.removeMessages(MSG_DBQUERY);
                 queryHandler.sendMessage(msg);
                 
             } else if ("com.jalbevia.clientplz.service.ServicePlzNetworkActivityStart".equals(action)
                     || "com.jalbevia.clientplz.service.ServicePlzNetworkActivityFinish".equals(action)) {
                 updateProgressBar();
                 
             } else if ("com.jalbevia.clientplz.service.ServicePlzGotLocationFix".equals(action)) {
                 updateLocationUI(true);
             }
         }
     };
     
    @Override
    protected boolean wantsLocationTracker()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // init UI
        setContentView(R.layout.placepicker);
        // Keeps the soft keyboard closed when the screen opens, until the user taps the search
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mapFrame = (FrameLayout)findViewById(R.id.PlaceMapFrame);
        searchEditText = (EditText)findViewById(R.id.PlaceSearchEditText);
        progressBar = (ProgressBar)findViewById(R.id.PlaceProgressBar);
        listView = (ListView)findViewById(R.id.PlaceListView);
        
        searchEditText.addTextChangedListener(this);

        // setup listview adapter
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.placelistfooter, listView, false);
        // The footer is added before setAdapter and is selectable. Its data object is null, so
        // clicking it returns a null place.
        listView.addFooterView(footer, null, true);
        // Starts with no cursor; the one loaded just below fills it.
        listAdapter = new PlaceCursorAdapter(this, R.layout.placelistitem, null, new String[] {"place_name"},
        		new int[] {R.id.PlaceListItemNameTextView});
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setItemsCanFocus(true);

        // setup place data
        if (icicle == null) {
            // A fresh start lists all places with no selection. A recreated activity restores the
            // saved query instead. This first query runs synchronously on the main thread.
            listAdapter.changeCursor(getPlaces(null));
        } else {
            String query = icicle.getString(SAVE_QUERY);
            listAdapter.changeCursor(getPlaces(query));
        }
        // Must exist before queryHandler processes any MSG_DBQUERY, because that case submits work
        // to it.
        queryExecutor = Executors.newSingleThreadExecutor();
        
        // setup map
        setupMapView();
        
        // register for broadcasts
        registerForBroadcasts();
    }

    
    /*******************************************************************************************
     * 
     * Activity
     * 
     *******************************************************************************************/
    @Override
    public void onDestroy() {
        // Pairs with registerForBroadcasts in onCreate. shutdown refuses new queries but lets a
        // running one finish.
        unregisterBroadcasts();
        queryExecutor.shutdown();
        Log.d("TAG", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // Saves the map state and the raw search text, which onCreate reads back through
        // SAVE_QUERY.
        mapView.onSaveInstanceState(instanceState);
        instanceState.putString(SAVE_QUERY, searchEditText.getText().toString());
    }
    
    @Override
    public void onRestoreInstanceState(Bundle instanceState) {
        // ignore text changes!
        searchEditText.removeTextChangedListener(this);
        // super restores the EditText's text, which would otherwise fire afterTextChanged and
        // queue a duplicate query. onCreate has already loaded that query.
        super.onRestoreInstanceState(instanceState);
        mapView.onRestoreInstanceState(instanceState);
        searchEditText.addTextChangedListener(this);
    }
    
    
    /*******************************************************************************************
     * 
     * Map and overlays
     * 
     *******************************************************************************************/
    private void registerForBroadcasts() {
        // These four actions match the four branches in receiverPlz.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.jalbevia.clientplz.service.ServicePlzGotLocationFix");
        iFilter.addAction("com.jalbevia.clientplz.service.ServicePlzPlacesChanged");
        iFilter.addAction("com.jalbevia.clientplz.service.ServicePlzNetworkActivityStart");
        iFilter.addAction("com.jalbevia.clientplz.service.ServicePlzNetworkActivityFinish");
        registerReceiver(receiverPlz, iFilter);
    }

    private void unregisterBroadcasts() {
        unregisterReceiver(receiverPlz);
    }
    
    private void setupMapView() {
        Resources res = getResources();
        
        // overlays...current location overlay is special
        currentLocationOverlay = new CurrentLocationOverlay(res.getDrawable(R.drawable.mylocation_dot));
        // Overlays draw in list order, so adding the current-location overlay first keeps place
        // markers on top of it.
        placeOverlay = new ItemizedPlaceOverlay(res.getDrawable(R.drawable.place_marker));
        
        // mapview
        String mapApiKey = res.getString(ActivityPlz.isProductionBuild(this)?R.string.maps_apikey:R.string.maps_apikey_debug);
        mapView = new MapView(this, mapApiKey);
        mapView.setClickable(true);
        mapFrame.addView(mapView);
        List<Overlay> mapOverlays = mapView.getOverlays();
        mapOverlays.add(currentLocationOverlay); // add the not-so-itemized overlay to the mapview
        mapOverlays.add(placeOverlay);
        mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_NEVER);
        mapView.postInvalidate();
        
        // taps on place markers select the place in the list
        placeOverlay.setOnTapListener(this);
    }

    // updates the mapview+listview
    private void updateLocationUI(boolean animate) {
       // Fits the map to a bounding box around the device location and every place in the current
       // cursor. The whole method sits in one try, so any failure, including a null servicePlz
       // before the service connects, is only logged. onServicePlzConnected calls it again once
       // the service is available.
       try {
            // LATLONG_NONEXISTANT (360) is outside any real latitude or longitude, so it marks "no
            // coordinate yet". It is also how places without a position are skipped.
            double maxLat = PlaceData.LATLONG_NONEXISTANT, minLat = PlaceData.LATLONG_NONEXISTANT, maxLon = PlaceData.LATLONG_NONEXISTANT, minLon = PlaceData.LATLONG_NONEXISTANT;
            Location loc = servicePlz.getLocation();
            listAdapter.setLocation(loc);
           // With a fix, the box starts as a single point at the device location.
           if (loc != null) {
               maxLat = minLat = loc.getLatitude();
               maxLon = minLon = loc.getLongitude();
           }
           
           Cursor c = listAdapter.getCursor();
           if (c != null && c.moveToFirst()) {
               do {
                   PlaceData placeData = new PlaceData(c);
                   // With no fix, the first place row seeds the box.
                   if (minLat == PlaceData.LATLONG_NONEXISTANT) {
                       maxLat = minLat = placeData.latitude;
                       maxLon = minLon = placeData.longitude;
                   } else {
                       double lat = placeData.latitude;
                       double lon = placeData.longitude;
                       // Rows whose latitude or longitude is 360 have no position and leave the
                       // box unchanged.
                       if (lat != PlaceData.LATLONG_NONEXISTANT && lon != PlaceData.LATLONG_NONEXISTANT) {
                           // Once the box is seeded, min never exceeds max, so one value cannot be
                           // both below min and above max; else-if is enough.
                           if (lat < minLat) minLat = lat;
                           else if (lat > maxLat) maxLat = lat;
                           if (lon < minLon) minLon = lon;
                           else if (lon > maxLon) maxLon = lon;
                       }
                   }
               } while (c.moveToNext());
           }

           MapController mc = mapView.getController();
           // The midpoint is in microdegrees. For example, latitudes 40.0 and 40.2 give 40.1, so
           // 40100000.
           GeoPoint centerPoint = new GeoPoint(
               (int)Math.round(1E6 * (maxLat + minLat)/2.0),
               (int)Math.round(1E6 * (maxLon + minLon)/2.0));
           Log.d(TAG, "Centerpoint: " + centerPoint.toString());
           if (animate) {
               mc.animateTo(centerPoint);
           } else {
               mc.setCenter(centerPoint);
           }

           // To span, need to add some padding...
           int minLatE6 = (int)Math.round(1E6 * minLat);
           int maxLatE6 = (int)Math.round(1E6 * maxLat);
           int minLonE6 = (int)Math.round(1E6 * minLon);
           int maxLonE6 = (int)Math.round(1E6 * maxLon);
           // Adds 10% padding. For example, 40.0 to 40.2 is 200000 microdegrees, which becomes a
           // latSpan of 220000.
           int latSpan = (int)Math.round((maxLatE6 - minLatE6)*1.1);
           int lonSpan = (int)Math.round((maxLonE6 - minLonE6)*1.1);
           
           // need to take into account the accuracy of the location fix
           int centerLat = centerPoint.getLatitudeE6();
           int centerLon = centerPoint.getLongitudeE6();
           if (loc != null && loc.hasAccuracy()) {
               // Twice the accuracy radius, plus 10%. For example, an accuracy of 50 m gives 110
               // m. The larger of this span and the place span is kept, so the map stays wide
               // enough for that distance.
               double distance = 1.1 * (loc.getAccuracy() * 2.0f);
               int latSpan2 = LocationHelper.getLatSpanForDistanceFromLatLong(distance, centerLat, centerLon, 0, 15000, 10.0f);
               int lonSpan2 = LocationHelper.getLonSpanForDistanceFromLatLong(distance, centerLat, centerLon, 0, 15000, 10.0f);
               if (latSpan2 > latSpan) {
                   latSpan = latSpan2;
               }
               if (lonSpan2 > lonSpan) {
                   lonSpan = lonSpan2;
               }
           }
           
           // A zero span happens when the box is a single point, such as a lone location fix
           // without accuracy or a single place. zoomToSpan cannot size to that, so a fixed zoom
           // of 19 is used.
           if (latSpan <= 0 || lonSpan <= 0) {
               mc.setZoom(19);
           } else {
               Log.d(TAG, String.format("Lat span: %d, Lon span %d", latSpan, lonSpan));
               mc.zoomToSpan(latSpan, lonSpan);
           }
           
           // update overlays
           currentLocationOverlay.setLocation(loc);
           // The overlay gets the same cursor as the list; onItemizedPlaceOverlayTap uses a
           // marker's index as a list position.
           placeOverlay.setPlaceCursor(c);
           mapView.postInvalidate();
        } catch (Exception e) {
            Log.d(TAG, "updateMapView", e);
        }
    }

    private void updateProgressBar() {
        if (servicePlz != null) {
            try {
                long searchCount = servicePlz.getLocationSearchCount();
                Log.d(TAG, "updateProgressBar: " + searchCount);
                // The bar shows while the service reports a non-zero search count and hides when
                // the count is zero.
                progressBar.setVisibility(searchCount == 0 ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                Log.e(TAG, "updateProgressBar", e);
            }
        }
    }

    /*
     * Queries the places from the content provider, sorted by distance and name.
     */
    private Cursor getPlaces(String query) {
        // The fragment "places" is part of the URI that ProviderPlz receives for this query.
        Uri uri = ProviderPlz.CONTENT_URI.buildUpon().fragment("places").build();
        String sortOrder = String.format("%s ASC, %s", "places.place_distance", "places.place_name");
        // The query text is passed as the selection argument unchanged, and null returns every
        // row. Nearest places come first, with ties sorted by name. managedQuery ties the cursor's
        // lifetime to the activity.
        return managedQuery(uri, null, query, null, sortOrder);
    }

    /*
     * Handle calls and list item clicks
     * 
     * Interface - OnItemClickListener
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grab selected place and return it to the caller
        PlaceData place = null;
        // For the footer row this is null, so the result carries a null place.
        Cursor c = (Cursor)parent.getItemAtPosition(position);
        if (c != null) {
            place = new PlaceData(c);
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_PLACEJSON, place);
        try {
            // A logging failure, including a null service, is caught so the result is still
            // returned.
            servicePlz.logEvent("android-place-selected", null);
        } catch (Exception e) {
            Log.e("JalbeVia", TAG, e);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    
    /*******************************************************************************************
     * 
     * EditText Watcher methods
     * 
     *******************************************************************************************/
    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString().trim();
        if(query != null) {
            // Every edit queues an immediate local query that replaces any pending one.
            Message msg = queryHandler.obtainMessage(MSG_DBQUERY, query);
            queryHandler.removeMessages(MSG_DBQUERY);
            queryHandler.sendMessage(msg);
            // Remote search waits 500 ms, and each keystroke cancels and re-posts it. Typing
            // "cafe" quickly therefore sends one search, for "cafe", once the user pauses.
            if (query.length() >= 3) {
                msg = queryHandler.obtainMessage(MSG_APIQUERY, query);
                queryHandler.removeMessages(MSG_APIQUERY);
                queryHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onServicePlzConnected() {
        // On connection the map snaps into place without animation, since updateLocationUI is
        // called with false.
        try {
            updateProgressBar();
            updateLocationUI(false);
        } catch (Exception e) {
            Log.e(TAG, "onServicePlzConnected", e);
        }
    }

    @Override
    public void onServicePlzDisconnected() {
        
    }

    
    // on tapping a place on the map, select it in the list
    @Override
    public void onItemizedPlaceOverlayTap(int index) {
        // Marks the row and scrolls it to a third of the list's height from the top.
        listAdapter.setMarkedPosition(index);
        listView.setSelectionFromTop(index, listView.getHeight() / 3);
    }

}
