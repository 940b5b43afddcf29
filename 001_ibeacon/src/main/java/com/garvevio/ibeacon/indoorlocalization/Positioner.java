package com.garvevio.ibeacon.indoorlocalization;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;

/**
 * Front class that forwards to IBeaconPositioner; every call is ignored while ready is false.
 */
public class Positioner {
	
	protected static final String TAG = "positioner";
	
	/**
	 * iBeacon scanning accuracy levels (1..4).
	 */
	public static final int ACCURACY_LEVEL_1 = 1;
	public static final int ACCURACY_LEVEL_2 = 2;
	public static final int ACCURACY_LEVEL_3 = 3;
	public static final int ACCURACY_LEVEL_4 = 4;
	
	private IBeaconPositioner delegate;	
	private boolean ready = false;
	private boolean active = false;
	
	/**
	 * Constructs a new <code>Positioner</code> with <code>ACCURACY_LEVEL_1</code>.
	 * Issues a <code>RuntimeException</code> if any of the specified parameters is NULL.
	 */
	public Positioner(final Context ctx) throws Exception {
		this(ctx, ACCURACY_LEVEL_1);
	}
	
	/**
	 * Constructs a new <code>Positioner</code> with a desired accuracy level.
	 * Issues a <code>RuntimeException</code> if any of the specified parameters is NULL.
	 */
	public Positioner(final Context ctx, final int accuracyLevel) throws Exception {
		// Logged on each construction.
		Log.i(TAG, "SDK version : 1.2.1");
		
		if (ctx == null)
			throw new PositionerRuntimeException("Parameter Context could not be NULL!");		
	
		int level = accuracyLevel;
		// Accuracy levels are clamped into 1..4.
		if (level <= 0)
			level = 1;
		if (level > ACCURACY_LEVEL_4)
			level = ACCURACY_LEVEL_4; 
		
		delegate = new IBeaconPositioner(ctx, level);
		// A constructor never returns null, so ready is true whenever construction completes.
		if (delegate != null)
			ready = true;
	}
	
	/**
	 * Constructs a new <code>Positioner</code> with the settings of a given cloud API key.
	 * Issues a <code>RuntimeException</code> if any of the specified parameters is NULL.
	 */
	public Positioner(final Context ctx, final String apiKey) throws Exception {
		Log.i(TAG, "SDK version : 1.2.1");
		
		if (ctx == null || apiKey == null)
			throw new PositionerRuntimeException("Parameter could not be NULL!");		
			
		delegate = new IBeaconPositioner(ctx, apiKey);
		if (delegate != null)
			ready = true;
	}
	
	/**
	 * Constructs a new <code>Positioner</code> with a given encrypted settings string and an accuracy level.
	 * Issues a <code>RuntimeException</code> if any of the specified parameters is NULL.
	 */
	public Positioner(final Context ctx, final int accuracyLevel, final String settingString) throws Exception {
		Log.i(TAG, "SDK version : 1.2.1");
		
		if (ctx == null || settingString == null)
			throw new PositionerRuntimeException("Parameter could not be NULL!");
		
		int level = accuracyLevel;
		if (level <= 0)
			level = 1;
		if (level > ACCURACY_LEVEL_4)
			level = ACCURACY_LEVEL_4; 
		
		delegate = new IBeaconPositioner(ctx, level, settingString);
		
		if (delegate != null)
			ready = true;
	}
	
	/**
	 * Binds an instance of class <code>PositionerConsumer</code> with positioning service.
	 * This method should be invoked before actual positioning can commence.
	 * Issues a <code>RuntimeException</code> if the <code>PositionerConsumer</code> parameter is NULL.
	 */
	public void bind(final PositionerConsumer consumer) {
		// Silently skipped when not ready, so even a null consumer gets no exception here.
		if (!ready) return;
		
		if (consumer == null)
			throw new PositionerRuntimeException("Parameter PositionerConsumer could not be NULL!");
		
		delegate.setPositionerConsumer(consumer);		
	}
	
	/**
	 * Unbinds the <code>PositionerConsumer</code> instance from being used with positioning service.
	 */
	public void unbind() {
		if (!ready) return;
		
		delegate.setPositionerConsumer(null);
	}
	
	/**
	 * Start the (indoor) localization process.
	 * This method should be invoked after binding the <code>PositionerConsumer</code> instance.
	 */
	public void start() {
		if (!ready) return;
		
		delegate.start();
	}
	
	/**
	 * Stop the (indoor) localization.
	 */
	public void stop() {
		if (!ready) return;
		
		delegate.stop();
	}
	
	/**
	 * Start the path computation to the given destination.
	 *
	 * @see Point
	 */
	public void startNavigation(Point destination) {
		if (!ready) return;
		
		if (destination == null)
			throw new PositionerRuntimeException("Parameter destination could not be NULL!");
		
		delegate.startNavigation(destination);
	}
	
	/**
	 * Stop the path computation.
	 */
	public void stopNavigation() {
		if (!ready) return;
		
		delegate.stopNavigation();
	}

	/**
	 * Returns the scan period of iBeacon devices, or -1 if not ready.
	 */
	public int getScanPeriod() {
		// -1 is the not-ready sentinel for both period getters.
		return ready ? delegate.getScanPeriod() : -1;
	}
	
	/**
	 * Sets the scan period of iBeacon devices.
	 */
	public void setScanPeriod(int milliseconds) {
		if (ready)
			delegate.setScanPeriod(milliseconds);
	}
	
	/**
	 * Returns the idle period between subsequent iBeacon device scans, or -1 if not ready.
	 * Not to be confused with scan period.
	 */
	public int getIdlePeriod() {
		return ready ? delegate.getIdlePeriod() : -1;
	}
	
	/**
	 * Sets the idle period between subsequent iBeacon device scans.
	 * Not to be confused with scan period.
	 */
	public void setIdlePeriod(int milliseconds) {
		if (ready) 
			delegate.setIdlePeriod(milliseconds);
	}
	
	/** 
	 * Returns a list of reference iBeacons deployed in the scanned area
	 */
	public ArrayList<ReferenceBeacon> getIBeacons() {
		// The getters and setters below skip the ready check and call delegate directly.
		return delegate.getIBeacons();
	}
	
	/** 
	 * Returns a list of map waypoints
	 */
	public ArrayList<Point> getWaypoints() {
		return delegate.getWaypoints();
	}
	
	/**
	 * Returns the map width
	 */
	public int getMapWidth() {
		return delegate.getMapWidth();
	}
	
	/**
	 * Returns the map height
	 */
	public int getMapHeight() {
		return delegate.getMapHeight();
	}
	
	/**
	 * Sets the bias angle to the North, in degrees.
	 * 
	 * @param biasAngle in degrees.
	 */
	public void setNorthAngle(int biasAngle) {
		delegate.setBiasAngleToNorth(biasAngle);
	}
	
	/**
	 * Sets the scale number.
	 */
	public void setScale(int scale) {
		delegate.setScale(scale);
	}
	
}
