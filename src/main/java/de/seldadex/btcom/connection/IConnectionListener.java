package de.seldadex.btcom.connection;

/**
 * Interface for listeners to open bluetooth connections. This is a simplified
 * version of the IServerConnectionHandlerListener Interface
 *
 */
public interface IConnectionListener {

    public void errorOccuredDuringConnection(String string);

    public void connectionOpened();

    public void connectionClosed();

    /**
     * messageId is the value SerialConnection.sendMessage returned for that message.
     */
    public void messageSendSucceeded(int messageId);

    public void receiveMessage(String receive);

}
