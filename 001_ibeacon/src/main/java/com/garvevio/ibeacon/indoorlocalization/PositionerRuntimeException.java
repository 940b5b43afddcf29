/*
 * Unchecked exception that Positioner throws when a required argument, such as the Context, is
 * null.
 */
package com.garvevio.ibeacon.indoorlocalization;

public class PositionerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public PositionerRuntimeException(String message) {
		super(message);
	}
}
