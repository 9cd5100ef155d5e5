/*
 * Drives SelectBTConnectionScreen on the emulated phone through a device choice and a service
 * choice, and keeps each listener callback as text in events; the log callback drops its text.
 */
package de.seldadex.btcom.device;

import static de.seldadex.mobcon.Phone.*;
import static org.junit.Assert.assertEquals;

import de.seldadex.btcom.tools.ILogger;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class SelectBTConnectionScreenTest implements ISelectBTConnectionListener, ILogger {

	private final List<String> events = new Vector<String>();

	public void urlDiscovered(String url, String deviceName) {
		events.add(url + " " + deviceName);
	}

	public void errorOccuredDuringConnectionSearch(String error) {
		events.add("error " + error);
	}

	public void searchAborted() {
		events.add("aborted");
	}

	public void viewLogScreen() {
		events.add("view log");
	}

	public void log(String text) {
	}

	@Test
	public void servicesListReportsTheSelectedServiceAndViewLogReachesTheListener() throws Exception {
		startStandIn();
		try {
			start(null);
			SelectBTConnectionScreen screen = new SelectBTConnectionScreen();
			Display.getDisplay(midlet).setCurrent(screen);
			screen.startUrlSelection(this, this, false);
			awaitScreen("Devices: MobCon PC");
			// ViewLog, pressed on the device list, must reach the listener as "view log" and leave
			// the list up, since a device is chosen from it next.
			command("ViewLog");
			choose("MobCon PC");
			awaitScreenStart("Services: ");
			choose(screen.getString(0));
			awaitItem(events, STAND_IN_URL + " " + STAND_IN_NAME);
			// The exact list also shows that no error or abort event came.
			assertEquals(Arrays.asList("view log", STAND_IN_URL + " " + STAND_IN_NAME), events);
		} finally {
			stopStandIn();
		}
	}
}
