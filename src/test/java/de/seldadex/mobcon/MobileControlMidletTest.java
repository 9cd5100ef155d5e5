package de.seldadex.mobcon;

import static de.seldadex.mobcon.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.ui.CommandUI;

public class MobileControlMidletTest {

	/**
	 * The menu once a device is stored: the list gains a connect entry named after that device.
	 */
	private static final String MENU = "MobCon: Search Device, Connect to MobCon PC";
	private static final String APPS = "Apps: Media Player, Slide Show, Text Editor";

	@BeforeClass
	public static void startPc() throws Exception {
		startStandIn();
	}

	@AfterClass
	public static void stopPc() throws Exception {
		stopStandIn();
	}

	@After
	public void stopMidlet() throws Exception {
		stop();
	}

	/**
	 * Polls up to 100 times 50 ms, about 5 seconds, for the MIDlet to stop being the current one,
	 * then fails if it still runs.
	 */
	private static void awaitEnd() throws InterruptedException {
		for (int i = 0; i < 100 && running(); i++) {
			Thread.sleep(50);
		}
		assertFalse(running());
	}

	@Test
	public void startShowsTheMenuWithTheStoredDevice() throws Exception {
		start(null);
		awaitScreen("MobCon: Search Device");
		start(STAND_IN_NAME);
		awaitScreen(MENU);
	}

	@Test
	public void searchDeviceConnectsToTheSelectedDeviceAndStoresIt() throws Exception {
		start(null);
		choose("Search Device");
		awaitScreen("Devices: MobCon PC");
		command("Back");
		awaitScreen("MobCon: Search Device");

		choose("Search Device");
		awaitScreen("Devices: MobCon PC");
		choose("MobCon PC");
		awaitScreen(APPS);
		command("Exit");
		awaitEnd();
		// restart keeps the settings, so a menu naming MobCon PC shows that the chosen device was
		// stored.
		restart();
		awaitScreen(MENU);
	}

	@Test
	public void searchWithoutDevicesShowsAnError() throws Exception {
		stopStandIn();
		try {
			start(null);
			choose("Search Device");
			awaitScreen("Error: No Devices found (INQUIRY_COMPLETED)");
			command("OK");
			awaitScreen("MobCon: Search Device");
		} finally {
			startStandIn();
		}
	}

	@Test
	public void connectChooseAnApplicationAndPerformAnAction() throws Exception {
		start(STAND_IN_NAME);
		choose("Connect to MobCon PC");
		awaitScreen(APPS);
		choose("Slide Show");
		awaitScreen("Actions: Next Slide, Previous Slide, End Show | Slide Show - Presentation");
		choose("End Show");
		awaitStandIn("Performed End Show in Slide Show");
		// A performed action is answered with the title, ": " and the action, which becomes the
		// new ticker.
		awaitScreen("Actions: Next Slide, Previous Slide, End Show | Slide Show - Presentation: End Show");
		command("Exit");
		awaitStandIn("Connection closed");
	}

	@Test
	public void backGoesToTheApplicationsThenEndsTheSession() throws Exception {
		start(STAND_IN_NAME);
		choose("Connect to MobCon PC");
		awaitScreen(APPS);
		choose("Media Player");
		awaitScreen("Actions: Play, Pause, Stop, Next Track | Media Player - Playlist");
		command("back");
		awaitScreen(APPS);
		command("back");
		awaitScreen(MENU);
		awaitStandIn("Connection closed");
		// Connection closed without Connection lost means serve returned, which it does only on
		// QAS, so leaving must send QAS before the link closes.
		assertFalse(standInPrinted("Connection lost: java.io.EOFException"));
	}

	@Test
	public void exitEndsTheSessionAndTheMidlet() throws Exception {
		start(STAND_IN_NAME);
		choose("Connect to MobCon PC");
		awaitScreen(APPS);
		command("Exit");
		awaitEnd();
		awaitStandIn("Connection closed");
		assertFalse(standInPrinted("Connection lost: java.io.EOFException"));

		start(null);
		awaitScreen("MobCon: Search Device");
		command("Exit");
		awaitEnd();
	}

	@Test
	public void aboutShowsTheInfo() throws Exception {
		start(null);
		awaitScreen("MobCon: Search Device");
		command("About");
		awaitScreenStart("Info: MobCon\nMobile Control");
		command("OK");
		awaitScreen("MobCon: Search Device");
	}

	@Test
	public void connectionErrorsShowAnAlertThenTheMenu() throws Exception {
		start(STAND_IN_NAME);
		choose("Connect to MobCon PC");
		awaitScreen(APPS);
		stopStandIn();
		try {
			awaitScreen("Error: Close failed: java.io.EOFException");
			command("OK");
			awaitScreen(MENU);
			choose("Connect to MobCon PC");
			awaitScreen("Error: Open failed: javax.bluetooth.BluetoothConnectionException: No such device 0B1000000100");
			command("OK");
			awaitScreen(MENU);
		} finally {
			startStandIn();
		}
	}

	@Test
	public void newCommandsReplaceTheLastOnes() throws Exception {
		start(null);
		Command first = new Command("First", Command.SCREEN, 1);
		Command second = new Command("Second", Command.SCREEN, 1);
		MobileControlList list = new MobileControlList(null, null, null);
		list.setNewCommands(new Command[] { first });
		list.setNewCommands(new Command[] { second });
		display().setCurrent(list);
		awaitScreen(":");
		StringBuffer labels = new StringBuffer();
		// Reads the labels the emulator shows; only "Second " may remain, so the second
		// setNewCommands must remove First.
		for (Object commandUI : display().getCurrentUI().getCommandsUI()) {
			labels.append(((CommandUI) commandUI).getCommand().getLabel()).append(' ');
		}
		assertEquals("Second ", labels.toString());
	}
}
