package de.seldadex.btcom.connection;

import de.seldadex.btcom.tools.ILogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Opens a stream connection in its own thread and exchanges messages over it. Each message
 * travels as one packet: its length (an int), then its bytes. This thread writes the queued
 * messages in queue order; a second thread reads the packets received. Listener callbacks are
 * made without holding a lock of this class, so a listener may call back into it.
 */
public class ServerConnectionHandler extends Thread {

	private final IServerConnectionHandlerListener listener;
	private final String url;
	private final ILogger logger;
	/**
	 * Id and message of each queued message, one after the other.
	 */
	private final Vector queue = new Vector();
	private StreamConnection connection;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	private boolean closing = false;
	private boolean closeReported = false;

	/**
	 * The url already carries its authenticate and encrypt options, so security is not used
	 * further.
	 */
	public ServerConnectionHandler(final IServerConnectionHandlerListener listener,
			final String url, final int security, final ILogger logger) {
		this.listener = listener;
		this.url = url;
		this.logger = logger;
	}

	public void run() {
		try {
			logger.log("Open " + url);
			connection = (StreamConnection) Connector.open(url);
			outputStream = connection.openDataOutputStream();
			inputStream = connection.openDataInputStream();
		} catch (final IOException e) {
			logger.log("Open failed: " + e.toString());
			listener.handleOpenError(e.toString());
			return;
		}
		listener.handleOpen();
		new Thread() {
			public void run() {
				receive();
			}
		}.start();
		String error = null;
		try {
			while (true) {
				final Integer id;
				final byte[] message;
				synchronized (this) {
					while (queue.isEmpty() && !closing) {
						wait();
					}
					if (closing) break;
					id = (Integer) queue.elementAt(0);
					message = (byte[]) queue.elementAt(1);
					queue.removeElementAt(1);
					queue.removeElementAt(0);
				}
				outputStream.writeInt(message.length);
				outputStream.write(message);
				outputStream.flush();
				logger.log("Message (" + id + ") written");
				listener.handleQueuedMessageWasSent(id);
			}
		} catch (final IOException e) {
			error = e.toString();
		} catch (final InterruptedException e) {
			error = e.toString();
		}
		finish(error);
	}

	private void receive() {
		try {
			while (true) {
				final byte[] message = new byte[inputStream.readInt()];
				inputStream.readFully(message);
				logger.log("Packet of " + message.length + " bytes received");
				listener.handleReceivedMessage(message);
			}
		} catch (final IOException e) {
			// After close() the writing thread reports the end of the connection.
			synchronized (this) {
				if (closing) return;
			}
			finish(e.toString());
		}
	}

	/**
	 * Closes the connection and reports its end once; error is null for a close without error.
	 */
	private void finish(final String error) {
		synchronized (this) {
			if (closeReported) return;
			closeReported = true;
			closing = true;
			notify();
		}
		try {
			// The connection ends only when its streams are closed too.
			inputStream.close();
			outputStream.close();
			connection.close();
		} catch (final IOException e) {
			logger.log("Closing failed: " + e.toString());
		}
		if (error == null) {
			logger.log("Connection closed");
			listener.handleClose();
		} else {
			logger.log("Connection broken: " + error);
			listener.handleErrorClose(error);
		}
	}

	/**
	 * Queues a message; a closed connection takes none.
	 */
	public synchronized void queueMessageForSending(final Integer id, final byte[] message) {
		if (closing) throw new IllegalArgumentException("connection closed");
		queue.addElement(id);
		queue.addElement(message);
		notify();
	}

	/**
	 * Returns at once; the handler's thread closes the connection and calls handleClose.
	 */
	public synchronized void close() {
		closing = true;
		notify();
	}

}
