package de.seldadex.btcom.device;

/**
 * Listener to handle events of the SelectBTConnectionScreen.
 * 
 */
public interface ISelectBTConnectionListener {

    /**
     * deviceName is the friendly name, or the address if the name lookup failed.
     */
    public void urlDiscovered(String url, String deviceName);

    public void errorOccuredDuringConnectionSearch(String error);

    public void searchAborted();

    public void viewLogScreen();
}
