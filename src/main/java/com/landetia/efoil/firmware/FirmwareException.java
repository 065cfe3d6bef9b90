/*
 * Checked exception for missing firmware inputs; getDescription prefixes the stored message with a
 * fixed label.
 */
package com.landetia.efoil.firmware;

public class FirmwareException extends Exception {

  private String message;

	public FirmwareException (String message) {
		this.message = message;
	}

	public String getDescription () {
		return "Configuration issue: " + message;
	}

}
