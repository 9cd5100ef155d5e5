package de.seldadex.btcom.connection;

import static de.seldadex.mobcon.Phone.*;
import static org.junit.Assert.assertEquals;

import de.seldadex.btcom.tools.ILogger;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class SerialConnectionTest implements IConnectionListener, ILogger {

	/**
	 * A Vector, so the connection's threads can add while the test thread polls it through
	 * awaitItem.
	 */
	private final List<String> events = new Vector<String>();

	public void errorOccuredDuringConnection(String error) {
		events.add("error " + error);
	}

	public void connectionOpened() {
		events.add("opened");
	}

	public void connectionClosed() {
		events.add("closed");
	}

	public void messageSendSucceeded(int messageId) {
		events.add("sent " + messageId);
	}

	public void receiveMessage(String receive) {
		events.add("received " + receive);
	}

	public void log(String text) {
	}

	@Test
	public void messagesGetIdsOneByOneAndAMessageNotTakenUsesUpItsId() throws Exception {
		startStandIn();
		try {
			start(null);
			SerialConnection connection = new SerialConnection(this, this, STAND_IN_URL, 0);
			awaitItem(events, "opened");
			assertEquals(1, connection.sendMessage("QAP").intValue());
			assertEquals(2, connection.sendMessage("QAT\1Text Editor").intValue());
			awaitItem(events, "sent 1");
			awaitItem(events, "sent 2");
			awaitItem(events, "received RAPMedia Player\1Slide Show\1Text Editor\1");
			awaitItem(events, "received RATText Editor - notes.txt");

			connection.close();
			awaitItem(events, "closed");
			// After close the message is refused, and the refusal must be the newest event, while
			// id 3 is still used up.
			assertEquals(3, connection.sendMessage("QAP").intValue());
			assertEquals("error IllegalArgumentException while trying to send a message: "
					+ "java.lang.IllegalArgumentException: connection closed", events.get(events.size() - 1));
			assertEquals(4, connection.sendMessage("QAP").intValue());
		} finally {
			stopStandIn();
		}
	}
}
