package de.seldadex.btcom.connection;

/**
 * All classes using the ServerConnectionHandler must support this interface
 */
public interface IServerConnectionHandlerListener {
    void handleOpen(); // connection successfully opened
    void handleOpenError(String message); // opening connection failed
    /**
     * SerialConnection turns these bytes into a String using the platform default charset.
     */
    void handleReceivedMessage(byte[] message); // data packet received
    void handleQueuedMessageWasSent(Integer id); // previously queued message was send
    void handleClose(); // connection closed (no errors)
    void handleErrorClose(String error); // connection closed because of error
}
