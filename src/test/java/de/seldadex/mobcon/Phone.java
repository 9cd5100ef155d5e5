package de.seldadex.mobcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

import de.seldadex.btcom.rms.SettingStorage;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.intel.bluetooth.rmi.Server;

/**
 * Runs MobCon in MicroEmulator headless in this JVM, on BlueCove's emulated Bluetooth, and the PC
 * stand-in of stubs/ in a JVM of its own; drives the MIDlet as a user does.
 */
public class Phone {

	public static final String STAND_IN_NAME = "MobCon PC";
	public static final String STAND_IN_URL = "btspp://0B1000000100:1;authenticate=false;encrypt=false;master=false";

	private static Process standIn;
	private static final List<String> standInLines = new Vector<String>();
	public static MIDlet midlet;

	static {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		// MicroEmulator's file record store lives under user.home
		System.setProperty("user.home", new File("target/phone-home").getAbsolutePath());
		Server.start(null);
	}

	public static void startStandIn() throws Exception {
		standInLines.clear();
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
				"-Dbluecove.deviceAddress=0B1000000100", "stubs/PcStandIn.java", "stubs/applications.txt")
				.redirectErrorStream(true).start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		new Thread() {
			public void run() {
				try {
					for (String line; (line = reader.readLine()) != null;) {
						standInLines.add(line);
					}
				} catch (IOException e) {
				}
			}
		}.start();
		awaitStandIn("Ready: " + STAND_IN_NAME + " 0B1000000100");
	}

	public static void stopStandIn() throws Exception {
		standIn.destroy();
		standIn.waitFor();
	}

	/** Waits until the stand-in has printed this line since MobCon was last started. */
	public static void awaitStandIn(String line) throws InterruptedException {
		awaitItem(standInLines, line);
	}

	public static boolean standInPrinted(String line) {
		return standInLines.contains(line);
	}

	/** Waits until the list, which others add to, holds this item. */
	public static void awaitItem(List<String> list, String item) throws InterruptedException {
		for (int i = 0; i < 300 && !list.contains(item); i++) {
			Thread.sleep(50);
		}
		assertTrue(list.toString(), list.contains(item));
	}

	/**
	 * Starts MobCon; with a device name, the settings hold the stand-in under that name as a
	 * search would have stored it, else they hold no device.
	 */
	public static void start(String deviceName) throws Exception {
		if (midlet == null) {
			// MicroEmulator's record stores are there once it has started a MIDlet
			restart();
		}
		stop();
		SettingStorage storage = new SettingStorage();
		storage.setUrl(deviceName == null ? "" : STAND_IN_URL);
		storage.setDeviceName(deviceName == null ? "" : deviceName);
		storage.write();
		restart();
	}

	/** Starts MobCon with the settings as they are, and waits for its menu. */
	public static void restart() throws InterruptedException {
		standInLines.clear();
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", MobileControlMidlet.class.getName() });
		midlet = MIDletBridge.getCurrentMIDlet();
		awaitScreenStart("MobCon: ");
	}

	/** Ends MobCon if it still runs. */
	public static void stop() throws Exception {
		if (running()) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
	}

	public static boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * The screen as text: "title: entry, entry" for a list, with " | ticker" when it has one;
	 * "title: text" for an alert; "wait: label" for the progress form.
	 */
	public static String screen() {
		Displayable current = display().getCurrent();
		if (current == null) {
			return "nothing";
		}
		StringBuffer text = new StringBuffer(String.valueOf(current.getTitle())).append(":");
		if (current instanceof javax.microedition.lcdui.List) {
			javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current;
			for (int i = 0; i < list.size(); i++) {
				text.append(i == 0 ? " " : ", ").append(list.getString(i));
			}
		} else if (current instanceof Alert) {
			text.append(" ").append(((Alert) current).getString());
		} else if (current instanceof Form) {
			text.append(" ").append(((Gauge) ((Form) current).get(0)).getLabel());
		}
		if (current.getTicker() != null) {
			text.append(" | ").append(current.getTicker().getString());
		}
		return text.toString();
	}

	/** Waits until the screen shows this text. */
	public static void awaitScreen(String expected) throws InterruptedException {
		for (int i = 0; i < 300 && !expected.equals(screen()); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, screen());
	}

	/** Waits until the screen starts with this text. */
	public static void awaitScreenStart(String expected) throws InterruptedException {
		for (int i = 0; i < 300 && !screen().startsWith(expected); i++) {
			Thread.sleep(50);
		}
		assertTrue(screen(), screen().startsWith(expected));
	}

	/** Moves the list's selection to this entry and presses the select key. */
	public static void choose(String entry) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) display().getCurrent();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
			}
		}
		display().keyPressed(-5);
		display().keyReleased(-5);
	}

	/** Presses the soft key of the command with this label on the current screen. */
	public static void command(String label) {
		Displayable current = display().getCurrent();
		List<String> labels = new ArrayList<String>();
		for (Object commandUI : display().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) commandUI).getCommand();
			if (command.getLabel().equals(label)) {
				display().commandAction(command, current);
				return;
			}
			labels.add(command.getLabel());
		}
		throw new AssertionError("no command " + label + " on " + screen() + " but " + labels);
	}
}
