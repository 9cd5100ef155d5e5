package de.seldadex.btcom.connection;

import de.seldadex.btcom.tools.ILogger;

/**
 * This class represents a serial bluetooth connection. Use
 * ConnectionListeners to receive notifications when messages were send or
 * received.
 */
public class SerialConnection implements
IServerConnectionHandlerListener {

	/**
	 * All handler callbacks are forwarded here, with errors and failed closes merged into
	 * errorOccuredDuringConnection.
	 */
	private final IConnectionListener conListener;
	private final ILogger logger;
	private ServerConnectionHandler handler;
	/**
	 * Ids start at 1 and go up by one per sendMessage call, even when queueing fails.
	 */
	private int sendMessageId = 1;

	/**
	 * Create a connection to the device specified with the url.
	 * 
	 * @param conListener
	 * @param logger
	 * @param url
	 * @param serviceRecordAuthenticationEncryption
	 */
	public SerialConnection(final IConnectionListener conListener,
			final ILogger logger, final String url,
			final int serviceRecordAuthenticationEncryption) {

		this.conListener = conListener;
		this.logger = logger;

		// The listener and logger are assigned first because the handler gets this object and may
		// call back once started.
		logger.log("Create new connection handler: url = " + url);
		handler = new ServerConnectionHandler(this, url, serviceRecordAuthenticationEncryption, logger);
		logger.log("Start new connection handler");

		handler.start();
	}

	/**
	 * Send a string message to the connected device. This method is
	 * asynchronous. After the string was send successfully
	 * the connected listener will be notified with the result.
	 * 
	 * @param sendData
	 * @return Integer, id of this message. It can be used to identify the
	 *         message in the notify method of IConnectionListeners
	 */
	public Integer sendMessage(final String sendData) {

		// The id is used up before queueing, so a failed send leaves a gap in the ids listeners
		// see.
		final Integer id = new Integer(sendMessageId++);
		try {
			// getBytes uses the platform default charset, the same one handleReceivedMessage
			// decodes with.
			handler.queueMessageForSending(id, sendData.getBytes());
			logger.log("Queued a send message request (" + id + ")");
			logger.log(sendData);
		} catch (final IllegalArgumentException e) {
			final String errorMessage = "IllegalArgumentException while trying to send a message: " + e.toString();
			logger.log(errorMessage);
			// The caller still gets the id back and has to rely on this callback to know the send
			// failed.
			conListener.errorOccuredDuringConnection(errorMessage);
		}
		return id;
	}

	// ---------------------------------------------------------------
	// Implementation of the IServerConnectionHandlerListener methods
	// ---------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.seldadex.btcom.connection.IServerConnectionHandlerListener#handleOpen()
	 */
	public void handleOpen() {
		logger.log("Open connection");
		conListener.connectionOpened();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.seldadex.btcom.connection.IServerConnectionHandlerListener#handleOpenError
	 * (java.lang.String)
	 */
	public void handleOpenError(final String errorMessage) {
		// Open and close errors share one listener callback; only the prefix tells them apart.
		conListener
				.errorOccuredDuringConnection("Open failed: "
						+ errorMessage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.seldadex.btcom.connection.IServerConnectionHandlerListener#handleReceivedMessage
	 * (byte[])
	 */
	public void handleReceivedMessage(final byte[] messageBytes) {
		final String receive = new String(messageBytes);
		logger.log("Receive Message: " + receive);
		conListener.receiveMessage(receive);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.seldadex.btcom.connection.IServerConnectionHandlerListener#handleQueuedMessageWasSent
	 * (java.lang.Integer)
	 */
	public void handleQueuedMessageWasSent(final Integer id) {
		logger.log("Message (" + id + ") was send");
		conListener.messageSendSucceeded(id.intValue());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.seldadex.btcom.connection.IServerConnectionHandlerListener#handleClose()
	 */
	public void handleClose() {
		logger.log("Close connection");
		conListener.connectionClosed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.seldadex.btcom.connection.IServerConnectionHandlerListener#handleErrorClose
	 * (java.lang.String)
	 */
	public void handleErrorClose(final String error) {
		// A close with an error reaches the listener as an error only, not through
		// connectionClosed.
		conListener.errorOccuredDuringConnection("Close failed: "
				+ error);
	}

	/**
	 * Close the connection
	 */
	public void close() {
		handler.close();
	}

}
