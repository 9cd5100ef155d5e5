/*
 * Drives a Bluetooth remote-control client as a state machine: each step sets the status field and
 * calls updateMidlet, which shows the screen for that status. The flow runs from reading stored
 * settings to the start menu, device search and opening a serial connection. It then requests the
 * application list (QAP), an application's actions (QAC) and sends chosen actions (QAA).
 * receiveMessage routes the replies RAP, RAC and RAT/RAA by status. Exit sends QAS and closes the
 * connection before the midlet destroys itself.
 */
package de.seldadex.mobcon;

import de.seldadex.btcom.connection.IConnectionListener;
import de.seldadex.btcom.connection.SerialConnection;
import de.seldadex.btcom.device.ISelectBTConnectionListener;
import de.seldadex.btcom.device.SelectBTConnectionScreen;
import de.seldadex.btcom.rms.SettingStorage;
import de.seldadex.btcom.tools.ILogger;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

/**
 * Mobile Control Midlet.
 */
public class MobileControlMidlet extends MIDlet implements ISelectBTConnectionListener, IConnectionListener, CommandListener {

	/**
	 * Numeric codes for the state machine; updateMidlet maps each to a screen.
	 */
	private final int STATUS_INITIAL=0;
	private final int STATUS_READ_SETTINGS=1;
	private final int STATUS_SEARCH_URL=2;
	private final int STATUS_WRITE_SETTINGS=3;
	private final int STATUS_OPEN_SERIAL_CONNECTION=4;
	private final int STATUS_CLOSE_SERIAL_CONNECTION=5;
	private final int STATUS_CLOSE_APPLICATION=6;
	private final int STATUS_REQUEST_APPS=7;
	private final int STATUS_SELECT_APP=8;
	private final int STATUS_REQUEST_CONFIG=9;
	private final int STATUS_CONTROLLING=10;
	private final int STATUS_SEND_SHUTDOWN=11;
	
	private int status=STATUS_INITIAL;
	
	private final Command cmdBack=new Command("back",Command.BACK,0);
	private final Command cmdBreak=new Command("break",Command.BACK,0);
	private final Command cmdExit=new Command("Exit",Command.EXIT,0);
	private final Command cmdAbout=new Command("About",Command.SCREEN,0);
	/**
	 * One list screen serves the start menu, the application list and the action list; Back and
	 * About are toggled for each of them.
	 */
	private final MobileControlList listDisplay=new MobileControlList(null,new Command[] { cmdExit, cmdBack, cmdAbout },this);
	private final SelectBTConnectionScreen connectScreen=new SelectBTConnectionScreen();
	/**
	 * Indefinite running gauge shared by every progress screen; only its label changes.
	 */
	private final Gauge progressbar=new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
	// keeps only the most recently added command on the progress form
	private Form gaugeForm=new Form("wait") {
        private Command lastCommand;
        public void addCommand(Command cmdToAdd) {
            if (lastCommand != null) removeCommand(lastCommand);
            lastCommand = cmdToAdd;
            super.addCommand(cmdToAdd);
        }
    };

	private String url="";
	private String deviceName="";
	private boolean connected=false;
	/**
	 * Non-null from openConnection until connectionClosed or a connection error clears it;
	 * connected becomes true only in connectionOpened.
	 */
	private SerialConnection connection;
	
	/**
	 * Logger that discards everything, handed to the serial connection.
	 */
	private ILogger nullLogger=new ILogger() {
		public void log(String message) {
		}
	};

	/**
	 * Name of the application picked from the list, appended to the QAC, QAA and QAT requests.
	 */
	private String currentApplication;

	/**
	 * The same separator is used in both directions: it separates fields in requests and
	 * terminates each list element in replies.
	 */
	private static final char DELIMITER_SEND=(char)1;
	private static final char DELIMITER_RECEIVE=(char)1;
	
	public MobileControlMidlet() {
		gaugeForm.append(progressbar);
	}

    protected synchronized void startApp() throws MIDletStateChangeException {
    	setStatus(STATUS_INITIAL);
		// The menu is drawn first; readSettings then shows its progress screen and redraws the
		// menu, now offering Connect to when a stored URL exists.
		updateMidlet();
		readSettings();
	}

	private synchronized void updateMidlet() {
		switch (getStatus()) {
		case STATUS_INITIAL:
			// In the initial status an open connection is closed first; connectionClosed then
			// returns here with connection null and draws the menu.
			if (connection!=null) {
				closeConnection();
			} else displayMenue();
			break;
		case STATUS_READ_SETTINGS:
			displayProgressBar("Read Settings",cmdBreak);
			break;
		case STATUS_SEARCH_URL:
			displaySearchUrl();
			break;
		case STATUS_WRITE_SETTINGS:
			displayProgressBar("Write Settings",cmdBreak);
			break;
		case STATUS_OPEN_SERIAL_CONNECTION:
			displayProgressBar("Open connection",cmdExit);
			break;
		case STATUS_CLOSE_APPLICATION:
		case STATUS_CLOSE_SERIAL_CONNECTION:
			displayProgressBar("Close connection",cmdExit);
			break;
		case STATUS_REQUEST_APPS:
			displayProgressBar("Request Applications",cmdBreak);
			break;
		case STATUS_SELECT_APP:
			// Null keeps the entries already in the list, so redrawing after an alert needs no
			// data.
			displaySelectAppList(null);
			break;
		case STATUS_REQUEST_CONFIG:
			displayProgressBar("Request Actions",cmdBreak);
			break;
		case STATUS_CONTROLLING:
			displaySelectActionList(null);
			break;
		case STATUS_SEND_SHUTDOWN:
			displayProgressBar("Send Shutdown",cmdExit);
			break;
		default:
			break;
		}
	}

	private void displaySelectActionList(Vector actions) {
		setStatus(STATUS_CONTROLLING);
		// Only fresh data from a RAC reply replaces the entries and asks for the title; redraws
		// with null keep both.
		if (actions!=null) {
			listDisplay.setNewDisplayEntries(actions);
			requestAppTitle();
		}
		listDisplay.addCommand(cmdBack);
		listDisplay.removeCommand(cmdAbout);
		listDisplay.setTitle("Actions");
		Display.getDisplay(this).setCurrent(listDisplay);
	}

	private void displaySelectAppList(Vector apps) {
		setStatus(STATUS_SELECT_APP);
		if (apps!=null) {
			listDisplay.setNewDisplayEntries(apps);
			listDisplay.setTicker(null);
		}
		listDisplay.setTitle("Apps");
		listDisplay.addCommand(cmdBack);
		listDisplay.removeCommand(cmdAbout);
		Display.getDisplay(this).setCurrent(listDisplay);
	}

	private void displayProgressBar(String title, Command cmd) {
		progressbar.setLabel(title);
		// gaugeForm keeps a single command, so the given one replaces the previous one.
		if (cmd!=null) {
			gaugeForm.addCommand(cmd);
			gaugeForm.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(gaugeForm);
	}

	private void displayMenue() {
		Vector displayEntries=new Vector();
		displayEntries.addElement("Search Device");
		if (connection!=null) {
			// Index 1 holds either the close or the connect entry; commandAction maps index 0 to
			// device search and index 1 to startConnection.
			displayEntries.addElement(new StringBuffer("Close ").append(deviceName).toString());
		} else if (url!=null && url.trim().length()>0) {
			displayEntries.addElement(new StringBuffer("Connect to ").append(deviceName).toString());
		}
		listDisplay.setNewDisplayEntries(displayEntries);
		if (displayEntries.size()>1) listDisplay.setSelectedIndex(1, true);
		listDisplay.setTicker(null);
		listDisplay.removeCommand(cmdBack);
		listDisplay.addCommand(cmdAbout);
		listDisplay.setTitle("MobCon");
		Display.getDisplay(this).setCurrent(listDisplay);
	}

	private synchronized void startConnection() {
		if (connection!=null) {
			showError("another connection still open");
		} else openConnection();
	}

	private synchronized void readSettings() {
		setStatus(STATUS_READ_SETTINGS);
		updateMidlet();
		SettingStorage storage=new SettingStorage();
		try {
			storage.read();
			url=storage.getUrl();
			deviceName=storage.getDeviceName();
		} catch (RecordStoreException e) {
		}
		setStatus(STATUS_INITIAL);
		updateMidlet();
	}

	private synchronized void writeSettings() {
		// Status stays at STATUS_WRITE_SETTINGS afterwards; urlDiscovered moves on through
		// startConnection right away.
		setStatus(STATUS_WRITE_SETTINGS);
		updateMidlet();
		SettingStorage storage=new SettingStorage();
		try {
			storage.setUrl(url);
			storage.setDeviceName(deviceName);
			storage.write();
		} catch (RecordStoreException e) {
		}
	}

	protected void pauseApp() {
		
	}

	protected synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Sends the shutdown request; sendMessage drops it if no connection is open.
		sendShutDown();
	}

	public synchronized void urlDiscovered(String url, String name) {
		this.url=url;
		deviceName=name;
		// Settings are written before connecting, so the chosen device is stored even if
		// connecting fails.
		writeSettings();
		startConnection();
	}

	public synchronized void errorOccuredDuringConnectionSearch(String message) {
		setStatus(STATUS_INITIAL);
		connected=false;
		updateMidlet();
		showError(message);
	}

	private synchronized void showError(String msg) {
		Alert alert=new Alert("Error",msg,null,AlertType.ERROR);
		alert.setCommandListener(this);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(alert);
	}

	private synchronized void showInfo(String msg) {
		Alert alert=new Alert("Info",msg,null,AlertType.INFO);
		alert.setCommandListener(this);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(alert);
	}

	private synchronized void selectNewDevice() {
		setStatus(STATUS_SEARCH_URL);
		updateMidlet();
		try {
			// The search screen's results are handled by the listener methods urlDiscovered,
			// searchAborted and errorOccuredDuringConnectionSearch.
			this.connectScreen.startUrlSelection(this,null,true);
		} catch (IOException e) {
			setStatus(STATUS_INITIAL);
			updateMidlet();
			showError(new StringBuffer("Device selection failed (").append(e.toString()).append(")").toString());
		}
	}
	
	private void displaySearchUrl() {
		Display.getDisplay(this).setCurrent(connectScreen);
	}

	public synchronized void connectionClosed() {
		connected=false;
		connection=null;
		// During exit the closed connection is the last step, so the midlet is destroyed instead
		// of returning to the menu.
		if (getStatus()==STATUS_CLOSE_APPLICATION) {
			notifyDestroyed();
		} else {
			setStatus(STATUS_INITIAL);
			updateMidlet();
		}
	}

	private synchronized void openConnection() {
		setStatus(STATUS_OPEN_SERIAL_CONNECTION);
		updateMidlet();
		// The flow continues in connectionOpened, which requests the application list, or in
		// errorOccuredDuringConnection.
		connection=new SerialConnection(this,nullLogger, url, ServiceRecord.NOAUTHENTICATE_NOENCRYPT);
	}

	public synchronized void connectionOpened() {
		connected=true;
		requestApplications();
	}

	private synchronized void requestApplications() {
		setStatus(STATUS_REQUEST_APPS);
		updateMidlet();
		sendMessage("QAP");
	}

	private synchronized void requestAppTitle() {
		if (getStatus()==STATUS_CONTROLLING) sendMessage(new StringBuffer("QAT").append(DELIMITER_SEND).append(currentApplication).toString());
	}

	public synchronized void errorOccuredDuringConnection(String message) {
		connected=false;
		connection=null;
		if (getStatus()==STATUS_CLOSE_APPLICATION) {
			notifyDestroyed();
		} else {
			setStatus(STATUS_INITIAL);
			updateMidlet();
			showError(message);
		}
	}

	/**
	 * Only a sent shutdown needs a follow-up: once QAS has gone out in either shutdown status, the
	 * connection is closed.
	 */
	public synchronized void messageSendSucceeded(int msgId) {
		if (getStatus()==STATUS_CLOSE_APPLICATION) {
			closeConnection();
		} else if (getStatus()==STATUS_SEND_SHUTDOWN) {
			closeConnection();
		}
	}

	public synchronized void receiveMessage(String message) {
		// Replies are accepted only in the status that expects them; for example, an RAP arriving
		// while controlling is ignored.
		if (getStatus()==STATUS_CONTROLLING && (message.startsWith("RAT") || message.startsWith("RAA"))) {
			receiveNewTitle(message);
		} else if (getStatus()==STATUS_REQUEST_APPS && message.startsWith("RAP")) {
			receiveApplications(message);
		} else if (getStatus()==STATUS_REQUEST_CONFIG && message.startsWith("RAC")) {
			receiveConfiguration(message);
		}
	}

	private void receiveNewTitle(String message) {
		if (message.length()>3) {
			// The three-letter reply code is stripped and the rest becomes the list's ticker.
			listDisplay.setTicker(new Ticker(message.substring(3)));
		}
	}

	private synchronized void receiveConfiguration(String message) {
		if (message.length()>3) {
			Vector actions=getStrings(message.substring(3), DELIMITER_RECEIVE);
			displaySelectActionList(actions);
		}
	}

	// collects every element that is terminated by the delimiter
	private static Vector getStrings(String string, char delimiter) {
		// Example with D as the delimiter and the text xDyD: delimPos 0 finds D at 1 and adds x,
		// delimPos 2 finds D at 3 and adds y, and delimPos 4 finds none and returns [x, y]. Text
		// after the last delimiter is never added.
		Vector result=new Vector();
		int delimPos=0;
		while (delimPos>=0) {
			int nextDelimPos=string.indexOf(delimiter,delimPos);
			if (nextDelimPos<0) return result;
			String element=string.substring(delimPos,nextDelimPos);
			result.addElement(element);
			delimPos=nextDelimPos+1;
		}
		return result;
	}

	private synchronized void receiveApplications(String message) {
		if (message.length()>3) {
			Vector apps=getStrings(message.substring(3), DELIMITER_RECEIVE);
			displaySelectAppList(apps);
		}
	}

	private synchronized void sendMessage(String msg) {
		// Messages are dropped until connectionOpened has run; updateMidlet runs either way, so
		// the screen matches the status the caller set.
		if (connection!=null && connected) {
			connection.sendMessage(msg);
		}
		updateMidlet();
	}

	private void closeConnection() {
		// Exiting with no connection left ends the midlet at once.
		if (connection==null && getStatus()==STATUS_CLOSE_APPLICATION) {
			notifyDestroyed();
			return;
		}
		if (connection!=null) {
			// The exit status is kept so connectionClosed knows to destroy the midlet.
			if (getStatus()!=STATUS_CLOSE_APPLICATION) {
				setStatus(STATUS_CLOSE_SERIAL_CONNECTION);
			}
			connected=false;
			updateMidlet();
			connection.close();
		}
	}

	public synchronized void searchAborted() {
		setStatus(STATUS_INITIAL);
		connected=false;
		updateMidlet();
	}

	public synchronized void commandAction(Command command, Displayable screen) {
		// Once exiting, every command is ignored until the midlet is destroyed.
		if (getStatus()==STATUS_CLOSE_APPLICATION) {
			return;
		}
		// Dismissing an alert redraws the screen for the current status.
		if (command==Alert.DISMISS_COMMAND) {
			updateMidlet();
		} else if (command==cmdBack || command==cmdBreak) {
			// Back steps one level up: from actions to the application list, from the application
			// list to a shutdown that closes the connection, and otherwise to the start menu.
			if (getStatus()==STATUS_REQUEST_CONFIG || getStatus()==STATUS_CONTROLLING) {
				requestApplications();
			} else if (getStatus()==STATUS_SELECT_APP) {
				sendShutDown();
			} else {
				setStatus(STATUS_INITIAL);
				updateMidlet();
			}
		} else if (command==cmdExit) {
			closeApp();
		} else if (command==cmdAbout) {
			showAbout(); 
		} else if (getStatus()==STATUS_SELECT_APP) {
			currentApplication=listDisplay.getString(listDisplay.getSelectedIndex());
			applicationSelected();
		} else if (getStatus()==STATUS_CONTROLLING) {
			String action=listDisplay.getString(listDisplay.getSelectedIndex());
			actionSelected(action);
		} else if (getStatus()==STATUS_INITIAL){
			int index=listDisplay.getSelectedIndex();
			switch (index) {
			case 0:
				selectNewDevice();
				break;
			case 1:
				startConnection();
				break;
			default:
				break;
			}
		}
	}

	private void showAbout() {
		showInfo("MobCon\nMobile Control created in 2005 by Jane Doe & John Roe.\nsee http://mobcon.example/mobilecontrol");
	}

	private void sendShutDown() {
		// During exit the status stays STATUS_CLOSE_APPLICATION; messageSendSucceeded closes the
		// connection in both statuses.
		if (getStatus()!=STATUS_CLOSE_APPLICATION) setStatus(STATUS_SEND_SHUTDOWN);
		updateMidlet();
		sendMessage("QAS");		
	}

	private synchronized void actionSelected(String action) {
		setStatus(STATUS_CONTROLLING);
		// Unlike QAC and QAT, the action text follows the code directly, with the delimiter placed
		// before the application name.
		String msg=new StringBuffer("QAA").append(action).append(DELIMITER_SEND).append(currentApplication).toString();
		sendMessage(msg);
	}

	private synchronized void applicationSelected() {
		// receiveMessage accepts the RAC reply only in this status.
		setStatus(STATUS_REQUEST_CONFIG);
		String msg=new StringBuffer("QAC").append(DELIMITER_SEND).append(currentApplication).toString();
		sendMessage(msg);
	}

	private synchronized void closeApp() {
		setStatus(STATUS_CLOSE_APPLICATION);
		// With a connection, QAS is sent first, and the chain messageSendSucceeded,
		// closeConnection, connectionClosed ends in notifyDestroyed.
		if (connection!=null) {
			sendShutDown();
		} else notifyDestroyed();
	}
	
	private int getStatus() {
		return status;
	}

	private synchronized void setStatus(int newStatus) {
		// Once the status is STATUS_CLOSE_APPLICATION, later changes are ignored, so no callback
		// can pull the midlet out of shutdown.
		if (getStatus()!=STATUS_CLOSE_APPLICATION) status=newStatus;
	}

	public void viewLogScreen() {
		
	}
}
