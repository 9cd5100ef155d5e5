/*
 * Stand-in for the PC side of MobCon, which is not part of this repository: it does not control
 * any application, it only answers the phone's requests from a data file and prints each action
 * it is asked to perform.
 *
 * It runs on BlueCove's emulated Bluetooth stack, offers a serial port service (UUID 0x1101) and
 * takes one connection after another. Messages travel as packets: their length (an int), then
 * their bytes. Start:
 *   java -cp bluecove.jar:bluecove-emu.jar -Dbluecove.stack=emulator
 *        -Dbluecove.emu.rmiRegistryHost=localhost [-Dbluecove.deviceAddress=...]
 *        stubs/PcStandIn.java stubs/applications.txt
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PcStandIn {

    private static final char DELIMITER = (char) 1;

    /** Application name to its line of the data file: name, window title, actions. */
    private final Map<String, String[]> applications = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        PcStandIn standIn = new PcStandIn();
        try (BufferedReader reader = new BufferedReader(new FileReader(args[0]))) {
            for (String line; (line = reader.readLine()) != null;) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    String[] fields = line.split("\\|");
                    standIn.applications.put(fields[0], fields);
                }
            }
        }
        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
                .open("btspp://localhost:1101;name=MobCon PC control");
        System.out.println("Ready: " + device.getFriendlyName() + " " + device.getBluetoothAddress());
        while (true) {
            StreamConnection connection = notifier.acceptAndOpen();
            System.out.println("Phone connected");
            try (DataInputStream in = connection.openDataInputStream();
                    DataOutputStream out = connection.openDataOutputStream()) {
                standIn.serve(in, out);
            } catch (IOException e) {
                System.out.println("Connection lost: " + e);
            }
            connection.close();
            System.out.println("Connection closed");
        }
    }

    /** Answers the requests of one connection until QAS. */
    private void serve(DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            byte[] packet = new byte[in.readInt()];
            in.readFully(packet);
            String request = new String(packet);
            String code = request.substring(0, 3);
            // QAC, QAT: code, delimiter, application; QAA: code, action, delimiter, application
            String[] fields = request.substring(3).split(String.valueOf(DELIMITER), -1);
            String[] application = fields.length > 1 ? applications.get(fields[1]) : null;
            StringBuilder answer = new StringBuilder("RA").append(code.charAt(2));
            if (code.equals("QAS")) {
                return;
            } else if (code.equals("QAP")) {
                for (String name : applications.keySet()) {
                    answer.append(name).append(DELIMITER);
                }
            } else if (application == null) {
                // an application the data file lacks gets the bare code
            } else if (code.equals("QAC")) {
                for (int i = 2; i < application.length; i++) {
                    answer.append(application[i]).append(DELIMITER);
                }
            } else if (code.equals("QAT")) {
                answer.append(application[1]);
            } else if (code.equals("QAA")
                    && Arrays.asList(application).subList(2, application.length).contains(fields[0])) {
                System.out.println("Performed " + fields[0] + " in " + application[0]);
                answer.append(application[1]).append(": ").append(fields[0]);
            }
            byte[] bytes = answer.toString().getBytes();
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }
}
