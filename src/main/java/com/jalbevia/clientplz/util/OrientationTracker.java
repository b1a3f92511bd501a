/*
 * Turns the raw device angle from OrientationEventListener into four coarse orientations and tells
 * one listener when the coarse value changes. Sensor events update lastOrientation. With a
 * listener set, the old and new angles, each shifted by the listener's offset, are bucketed and
 * compared. The tracker starts listening as soon as it is built; enable and disable toggle the
 * sensor afterwards.
 */
package com.jalbevia.clientplz.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class OrientationTracker {

	private OrientationEventListener orientationEventListener;
	private OrientationTrackerListener listener;
	private int listenerOffset;
	private int lastOrientation;
	
	public enum GeneralOrientation {
		PORTRAIT,
		LANDSCAPE,
		REVERSE_PORTRAIT,
		REVERSE_LANDSCAPE,
	}
	
	public static interface OrientationTrackerListener {
		public void generalOrientationChanged(GeneralOrientation orientation);
	}
	
	public OrientationTracker(Context context) {
		lastOrientation = 0;
		listener = null;
		listenerOffset = 0;
		orientationEventListener = new OrientationEventListener(
						context, SensorManager.SENSOR_DELAY_NORMAL) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				int previousOrientation = lastOrientation;
				lastOrientation = orientation;
				if (listener != null) {
					// The offset shifts both angles alike, so it rotates the buckets: with offset
					// 90, a raw 300 becomes 390, which mod 360 is 30, PORTRAIT.
					GeneralOrientation lastGen = getGeneralOrientation(listenerOffset + previousOrientation);
					GeneralOrientation nextGen = getGeneralOrientation(listenerOffset + orientation);
					if (lastGen != nextGen) listener.generalOrientationChanged(nextGen);
				}
			}
		};
		orientationEventListener.enable();
	}
	
	public void enable() {
		orientationEventListener.enable();
	}
	
	public void disable() {
		orientationEventListener.disable();
	}
	
	public int getOrientation() {
		return lastOrientation;
	}
	
	/**
	 * listener must not be null, since it is told the current coarse orientation at once.
	 */
	public void setOrientationTrackerListener(OrientationTrackerListener listener, int offsetOrientation) {
		this.listener = listener;
		this.listenerOffset = offsetOrientation; // Can be used for a setOrientation for the camera.
		
		listener.generalOrientationChanged(getGeneralOrientation(lastOrientation + offsetOrientation));
	}
	
	/**
	 * Buckets are 90 degrees wide and centred on 0, 90, 180 and 270. The remainder keeps its sign,
	 * so negative input, such as the -1 the sensor listener reports for an unknown angle, lands in
	 * PORTRAIT.
	 */
	public GeneralOrientation getGeneralOrientation(int orientation) {
		GeneralOrientation o = GeneralOrientation.LANDSCAPE;
		
		orientation = orientation % 360;
		
		if (orientation < 45) {
			o = GeneralOrientation.PORTRAIT;
		} else if (orientation < 135) {
			o = GeneralOrientation.REVERSE_LANDSCAPE;
		} else if (orientation < 225) {
			o = GeneralOrientation.REVERSE_PORTRAIT;
		} else if (orientation < 315) {
			o = GeneralOrientation.LANDSCAPE;			
		} else {
			o = GeneralOrientation.PORTRAIT;
		}
		
		return o;
	}
	
	/**
	 * Maps the last coarse orientation to 0, 90, 180 or 270 and adds baseOrientation mod 360; the
	 * listener offset is not applied. Example: a last angle of 100 is REVERSE_LANDSCAPE, so 90,
	 * and a base of 90 gives 180.
	 */
	public int getGeneralIntOrientation(int baseOrientation) {
		int ret = 0;
		
		GeneralOrientation generalOrientation = getGeneralOrientation(lastOrientation);
		
		switch (generalOrientation) {
		case LANDSCAPE:
			ret = 270;
			break;
		case PORTRAIT:
		default:
			ret = 0;
			break;
		case REVERSE_LANDSCAPE:
			ret = 90;
			break;
		case REVERSE_PORTRAIT:
			ret = 180;
			break;
		}
		
		ret = (ret + baseOrientation) % 360;
		
		return ret;
	}
}
