/*
 * Single-method callback through which components hand over log text.
 */
package de.seldadex.btcom.tools;

public interface ILogger {

	public void log(String text);

}
