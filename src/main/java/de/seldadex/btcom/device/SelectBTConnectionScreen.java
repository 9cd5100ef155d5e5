/*
 * Runs a two-stage Bluetooth discovery on a List screen and hands the chosen service's connection
 * URL to a listener. startUrlSelection resets state and starts a device inquiry; deviceDiscovered
 * collects devices and inquiryCompleted lists them. Choosing a device starts a service search for
 * one UUID; servicesDiscovered collects records and serviceSearchCompleted either picks the first
 * record or lists them. The devices and services vectors are shared between the discovery
 * callbacks and commandAction, which maps the selected list index straight to a vector element, so
 * the list must always show the vector in the same order.
 */
package de.seldadex.btcom.device;

import de.seldadex.btcom.tools.ILogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Discover bluetooth services and select one. This is just a Screen. The search
 * runs in the background of your midlet. You have to handle GUI changes, e.g.
 * to display ErrorStrings if there was an error or finish selection
 * notifications.
 * 
 * Call startUrlSelection() to start the selection screen.
 */
public class SelectBTConnectionScreen extends List implements
    CommandListener, DiscoveryListener {

    /**
     * Receives the URL, errors, abort and log requests; it is only assigned in startUrlSelection.
     */
    private ISelectBTConnectionListener listener;

    // -------------------------
    // Commands
    // -------------------------
    private final Command searchCommand;
    private final Command okCommand;
    private final Command viewLogCommand;
    private final Command backCommand;

    // ------------------------------
    private static final UUID SERIAL_PORT_UUID = new UUID(0x1101);
    private UUID uuid;
    /**
     * When true, the first found service is reported at once instead of being listed for the user.
     */
    private boolean autoService;

    /**
     * General inquiry access code: discovers every device in general discoverable mode.
     */
    private final int INQUIRY_ACCESS_TYPE = DiscoveryAgent.GIAC;

    /**
     * RemoteDevice objects in discovery order; element i is list entry i while devices are shown.
     */
    private Vector devices = new Vector();

    /**
     * ServiceRecord objects in discovery order; element i is list entry i while services are
     * shown.
     */
    private Vector services = new Vector();

    /**
     * updateDisplay treats any value other than MODE_DEVICES as the services view.
     */
    private final int MODE_DEVICES = 1;
    private final int MODE_SERVICES = 2;
    private int mode = MODE_DEVICES;
    /**
     * May be null; log() skips logging and the ViewLog command is removed in that case.
     */
    private ILogger logger;

    /**
     * Same as the UUID overload, searching for the serial port service.
     */
    public void startUrlSelection(
            final ISelectBTConnectionListener connectionListener,
            final ILogger logReceiver, final boolean autoConnectToService)
            throws IOException {
        startUrlSelection(connectionListener, logReceiver, SERIAL_PORT_UUID,
                autoConnectToService);
    }

    /**
     * The commands are created here but none is added; each phase adds or removes the ones it
     * needs.
     */
    public SelectBTConnectionScreen() {
        super("BT Connection", List.IMPLICIT);
        setFitPolicy(TEXT_WRAP_ON);

        // Used as the select command on the device list, so choosing a device starts its service
        // search.
        searchCommand = new Command("Connect", Command.SCREEN, 0);
        okCommand = new Command("Select", Command.SCREEN, 0);
        backCommand = new Command("Back", Command.BACK, 0);
        viewLogCommand = new Command("ViewLog", Command.SCREEN, 1);
        setCommandListener(this);
    }

    /**
     * Resets both vectors so results from an earlier selection never mix with this one, then
     * starts the inquiry. The IOException from starting the inquiry reaches the caller.
     */
    public void startUrlSelection(
            final ISelectBTConnectionListener listener,
            final ILogger logReceiver, final UUID uuid,
            final boolean autoConnectToService) throws IOException {
        this.listener = listener;
        logger = logReceiver;
        if (logger == null) {
            removeCommand(viewLogCommand);
        } else {
            addCommand(viewLogCommand);
        }
        this.uuid = uuid;
        autoService = autoConnectToService;
        devices = new Vector();
        services = new Vector();
        mode = MODE_DEVICES;
        searchForDevices();

    }

    /**
     * Clears the list and withdraws the select, OK and Back commands so nothing can be chosen
     * while the vectors are still filling. startInquiry returns at once; results arrive through
     * deviceDiscovered and inquiryCompleted on this object.
     */
    private void searchForDevices() throws IOException {
        deleteAll();
        setTicker(new Ticker("Searching for devices"));
        removeCommand(okCommand);
        removeCommand(backCommand);
        setSelectCommand(null);

        try {
            final LocalDevice localDevice = LocalDevice.getLocalDevice();
            // The local device is made not discoverable before the inquiry starts.
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

            final DiscoveryAgent discoveryAgent = localDevice
                    .getDiscoveryAgent();

            discoveryAgent.startInquiry(INQUIRY_ACCESS_TYPE, this);

        } catch (final IOException e) {
            final String msg = "Error searching for devices ("
                    + e.toString() + ")";
            log(msg);
            // Rethrown after logging so startUrlSelection's caller sees the failure.
            throw e;
        }

    }

    /**
     * Both index lookups rely on updateDisplay having appended one list entry per vector element
     * in order. searchCommand is only set when the device vector is non-empty, so an index from
     * the device list points into it.
     */
    public void commandAction(final Command command,
            final Displayable displayable) {
        if (command == searchCommand) {
            final int index = getSelectedIndex();
            final RemoteDevice device = (RemoteDevice) devices
                    .elementAt(index);
            searchForService(device);
        } else if (command == okCommand) {
            final int index = getSelectedIndex();
            final ServiceRecord service = (ServiceRecord) services
                    .elementAt(index);
            notifyListenerAboutSelectedService(service);
        } else if (command == viewLogCommand) {
            listener.viewLogScreen();
        } else if (command == backCommand) {
            log("aborting device/service selection");
            listener.searchAborted();
        }

    }

    /**
     * Logging is a no-op when no logger was given.
     */
    private void log(final String string) {
        if (logger != null) {
            logger.log(string);
        }
    }

    /**
     * @param service
     */
    private void notifyListenerAboutSelectedService(
            final ServiceRecord service) {

        // authenticate: false; encryption: false; authorize: false
        final int security = ServiceRecord.NOAUTHENTICATE_NOENCRYPT;
        // The URL asks for no authentication and no encryption, and false lets the local device
        // take either master or slave role.
        final String url = service.getConnectionURL(security, false);
        final String name = getDeviceName(service.getHostDevice());
        listener.urlDiscovered(url, name);

    }

    /**
     * Called from commandAction, so a BluetoothStateException is reported to the listener instead
     * of being thrown. The list is cleared and selection disabled until serviceSearchCompleted
     * redraws it.
     */
    private void searchForService(final RemoteDevice device) {
        deleteAll();

        setSelectCommand(null);
        removeCommand(backCommand);
        final String deviceName = getDeviceName(device);
        setTicker(new Ticker("Search for services on device "
                + deviceName));

        // Only service records that contain this single UUID are returned.
        final UUID[] uuids = new UUID[1];

        uuids[0] = uuid;

        try {
            // A null attribute set requests just the default attributes, which include what
            // getConnectionURL needs.
            final int[] attrSet = null;
            final DiscoveryAgent discoveryAgent = LocalDevice
                    .getLocalDevice().getDiscoveryAgent();

            discoveryAgent.searchServices(attrSet, uuids, device, this);
        } catch (final BluetoothStateException e) {
            final String msg = "Error, could not perform service search: '"
                    + e + e.toString() + "\n";
            log(msg);
            showError(msg);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.bluetooth.DiscoveryListener#deviceDiscovered(javax.bluetooth
     * .RemoteDevice, javax.bluetooth.DeviceClass)
     */
    public void deviceDiscovered(
            final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
        log("--- DEVICE DISCOVERED ---");
        log("Device class = " + deviceClass);
        final String address = remoteDevice.getBluetoothAddress();
        log("Device address = " + address);
        // No duplicate check; the device is appended as reported.
        devices.addElement(remoteDevice);
    }

    /**
     * @param device
     * @return the friendly name of the device, or its address if the name
     *         could not be retrieved
     */
    private String getDeviceName(final RemoteDevice device) {
        // The address is the fallback label. getFriendlyName(true) queries the remote device
        // instead of a cached name, so each call can take radio time.
        final String address = device.getBluetoothAddress();
        String deviceName = address;
        try {
            deviceName = device.getFriendlyName(true);
        } catch (final IOException e) {
            final String msg = "Could not retrieve friendly name of Device "
                    + address + "\n Error: " + e.toString();
            log(msg);
        }
        return deviceName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.bluetooth.DiscoveryListener#servicesDiscovered(int,
     * javax.bluetooth.ServiceRecord[])
     */
    public void servicesDiscovered(
            final int transactionID, final ServiceRecord[] serviceRecords) {
        log("\n --- SERVICES DISCOVERED ---");
        // This callback can fire several times for one search, so records accumulate in the vector
        // across calls.
        for (int i = 0; i < serviceRecords.length; i++) {
            final ServiceRecord record = serviceRecords[i];
            final RemoteDevice device = record.getHostDevice();
            final String deviceName = getDeviceName(device);
            final String serviceName = record.toString();
            log("(" + i + ")Service for Device " + deviceName + " = "
                    + serviceName);
            services.addElement(record);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.bluetooth.DiscoveryListener#serviceSearchCompleted(int, int)
     */
    public void serviceSearchCompleted(final int transactionID,
            final int responseCode) {
        log("\n--- SERVICE COMPLETED ---");
        String str = "";
        switch (responseCode) {
        case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
            str = "SERVICE_SEARCH_COMPLETED";
            log("Response = " + str);
            // With autoService, for example two matching serial port records give the first one to
            // the listener and the second is ignored.
            if (autoService) {
                final ServiceRecord service = (ServiceRecord) services
                        .elementAt(0);
                notifyListenerAboutSelectedService(service);
            } else {
                changeModeToDisplayServices();
            }
            break;
        // Each non-success code is passed to the listener as its constant name; an unlisted code
        // only logs the header.
        case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
            str = "SERVICE_SEARCH_TERMINATED";
            log("Response = " + str);
            showError(str);
            break;
        case DiscoveryListener.SERVICE_SEARCH_ERROR:
            str = "SERVICE_SEARCH_ERROR";
            log("Response = " + str);
            showError(str);
            break;
        case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
            str = "SERVICE_SEARCH_NO_RECORDS";
            log("Response = " + str);
            showError(str);
            break;
        case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
            str = "SERVICE_SEARCH_DEVICE_NOT_REACHABLE";
            log("Response = " + str);
            showError(str);
            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.bluetooth.DiscoveryListener#inquiryCompleted(int)
     */
    public void inquiryCompleted(final int discType) {
        log("--- INQUIRY COMPLETED ---");
        String str = "";
        // An unlisted discType leaves str empty, so the log reads, for example, "discType = 9 = ".
        switch (discType) {
        case DiscoveryListener.INQUIRY_COMPLETED:
            str = "INQUIRY_COMPLETED";
            break;
        case DiscoveryListener.INQUIRY_TERMINATED:
            str = "INQUIRY_TERMINATED";
            break;
        case DiscoveryListener.INQUIRY_ERROR:
            str = "INQUIRY_ERROR";
            break;
        }
        log("discType = " + discType + " = " + str);
        // The device list is shown whatever the completion code: an INQUIRY_TERMINATED with two
        // devices still lists both. Only an empty result is an error.
        if (devices.isEmpty()) {
            showError("No Devices found (" + str + ")");
        } else {
            updateDisplay(MODE_DEVICES);
        }

    }

    /**
     * @param msg
     */
    private void showError(final String msg) {
        // The screen itself shows nothing; the listener decides how to present the error.
        listener.errorOccuredDuringConnectionSearch(msg);
    }

    private void changeModeToDisplayServices() {
        updateDisplay(MODE_SERVICES);

    }

    /**
     * @param mode
     *            MODE_DEVICES shows the found devices, any other value the
     *            found services
     */
    private void updateDisplay(final int mode) {
        // Rebuilds the whole list from the vector so list index and vector index match. The select
        // command decides what choosing an item does: searchCommand in device mode, okCommand in
        // service mode; Back is offered in both.
        this.mode = mode;
        deleteAll();
        if (mode == MODE_DEVICES) {
            setTitle("Devices");
            final Enumeration deviceList = devices.elements();
            while (deviceList.hasMoreElements()) {
                final RemoteDevice device = (RemoteDevice) deviceList
                        .nextElement();
                // One friendly-name query per device, so redrawing a long device list can be slow.
                final String deviceName = getDeviceName(device);
                append(deviceName, null);
            }
            setTicker(null);
            setSelectCommand(searchCommand);
            addCommand(backCommand);
            // MODE_SERVICES
        } else {
            setTitle("Services");
            setTicker(null);
            final Enumeration serviceList = services.elements();
            while (serviceList.hasMoreElements()) {
                final ServiceRecord service = (ServiceRecord) serviceList
                        .nextElement();
                // The record's toString text is the only label shown for a service.
                append(service.toString(), null);
            }
            setSelectCommand(okCommand);
            addCommand(backCommand);
        }
    }
}
