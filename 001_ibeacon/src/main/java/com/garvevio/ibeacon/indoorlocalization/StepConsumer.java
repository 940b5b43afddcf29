package com.garvevio.ibeacon.indoorlocalization;

/**
 * Receives steps from Pedometer, which calls it inside its synchronized block.
 */
public interface StepConsumer {	
	/**
	 * Each time a step has been detected by the Pedometer,
	 * this method is invoked. 
	 * @param heading the device heading (azimuth) as given by the TYPE_ORIENTATION sensor
	 **/
	public void onStepDetected(float heading);
}
