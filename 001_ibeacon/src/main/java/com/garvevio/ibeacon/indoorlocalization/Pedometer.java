package com.garvevio.ibeacon.indoorlocalization;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * This class detects steps using the accelerometer sensor measurements.
 */
public class Pedometer implements SensorEventListener {

	protected static final String TAG = Pedometer.class.getSimpleName();
	
	private SensorManager sensorManager = null;
	private StepConsumer consumer = null;
	
	private float heading = -1;							// The azimuth, as given by the TYPE_ORIENTATION sensor
	private float smoothed[] = { 0f, 0f, 0f };	// The calibrated accelerometer values on the x, y and z axes
	private float magnitude = 0;				// The approximate magnitude of this.smoothed
	private float offset[] = { 0f, 0f, 0f };     // The offset to correct the TYPE_ACCELEROMETER sensor 
	private float scale[] = { 1f, 1f, 1f };      // The scale to correct the TYPE_ACCELEROMETER sensor
	
	/**
	 * refractoryUntil also doubles as the timestamp of the latest peak until a step resets it.
	 */
	private long valleyTime = 0, refractoryUntil = 0;
	/**
	 * The valley starts high so that any real reading is lower.
	 */
	private float valley = 1000000, peak = 0.0f;

	public Pedometer(final SensorManager sensorManager, final StepConsumer consumer) {
		this.sensorManager = sensorManager;
		this.consumer = consumer;
	}
	
	@TargetApi(19)
	public void start() {
		if (this.sensorManager == null)
			return;
		
		final Sensor accel = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		this.sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
		this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	}
	
	public void stop() {
		if (this.sensorManager == null)
			return;
		
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(final SensorEvent event) {
		boolean stepDetected = false;
		
		// Synchronized so accelerometer and orientation updates do not interleave on shared state.
		synchronized (this) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:								
				// Calibrate the raw values
				smoothed[0] = calibrate(0, event.values[0]);
				smoothed[1] = calibrate(1, event.values[1]);
				smoothed[2] = calibrate(2, event.values[2]);
				
				double sumOfSquares = smoothed[0] * smoothed[0] + smoothed[1] * smoothed[1] + smoothed[2] * smoothed[2];
				// Fast square root approximation through the bits of the double
				magnitude = (float) Double.longBitsToDouble(((Double.doubleToLongBits(sumOfSquares) >> 32) + 1072632448L) << 31);
				
				// Hysteresis  peak/valley step detection
		        if (refractoryUntil < System.currentTimeMillis()) {
		        	if (magnitude > peak) {
		        		peak = magnitude;
		                refractoryUntil = System.currentTimeMillis();
		            }
		        	else if (magnitude < peak) {
		        		valley = magnitude;
		        		valleyTime = System.currentTimeMillis();
		        		
		                // Swings of 2 or less are treated as noise, and peak and valley are kept.
		                if ((peak - valley) > 2f) {
		                	stepDetected = valleyTime < refractoryUntil + 165;  // a step counts only if the valley follows the peak closely enough
		                    refractoryUntil = valleyTime + 50 + 290;            // forbid peak detection for a while after the valley
		                    peak = 0;
		                    valley = 1000000;
		                }
		            }
		            
		        }				
				break;
			case Sensor.TYPE_ORIENTATION:
				heading = event.values[0];
				break;
			}
			
			// heading stays -1 until the first orientation event.
			if (stepDetected && consumer != null)
				consumer.onStepDetected(heading);
		}
	}
	
	/**
	 * Calibrate the measurements of the sensor in order to compensate offset and scale errors of each axis.
	 * 
	 * @param axis the sensor axis (x=0, y=1, z=2)
	 * @param v the sensor measurement
	 * @return calibrated measurement
	 */
	private float calibrate(int axis, float v) {
		return v * scale[axis] + offset[axis];
	}

}
