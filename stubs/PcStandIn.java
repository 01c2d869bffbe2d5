// Stand-in for the PC that the app controls (a device, not here): its listener on TCP 48588 and its
// network card's Wake-on-LAN on UDP port 9. It powers nothing: it prints what the PC would do.
// Run: java stubs/PcStandIn.java <address> <MAC> <name>, e.g. java stubs/PcStandIn.java 127.0.0.7 AA:BB:CC:DD:EE:01 PC7

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PcStandIn {

    public static void main(String[] args) throws Exception {
        String address = args[0];
        String mac = args[1];
        String name = args[2];
        InetAddress host = InetAddress.getByName(address);
        byte[] macBytes = new byte[6];
        String[] parts = mac.split("[:-]");
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }

        // The app sends Wake-on-LAN to the broadcast address of the PC's /24 subnet, so the card
        // listens there. Loopback does not broadcast: of several stand-ins on one /24, only one
        // receives each packet.
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address.substring(0, address.lastIndexOf('.')) + ".255", 9));
        Thread wake = new Thread(() -> receiveWakePackets(udp, macBytes, mac));
        wake.setDaemon(true);
        wake.start();

        try (ServerSocket server = new ServerSocket(48588, 50, host)) {
            System.out.println("PC " + address + " (" + mac + ") listens on TCP 48588 and UDP 9");
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    if ("info".equals(line)) {
                        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                        out.write(name + "," + mac + "\n");
                        out.flush();
                        System.out.println("info: answered " + name + "," + mac);
                    } else if ("shutdown".equals(line)) {
                        System.out.println("shutdown: the PC would shut down now");
                    } else if (line != null && line.startsWith("shutdown_delay:")) {
                        System.out.println("shutdown_delay: the PC would shut down in "
                                + line.substring("shutdown_delay:".length()) + " minutes");
                    } else {
                        System.out.println("unknown command: " + line);
                    }
                } catch (Exception e) {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }

    // A magic packet is 6 bytes 0xFF followed by 16 copies of the MAC.
    private static void receiveWakePackets(DatagramSocket udp, byte[] macBytes, String mac) {
        byte[] expected = new byte[6 + 16 * 6];
        Arrays.fill(expected, 0, 6, (byte) 0xFF);
        for (int i = 6; i < expected.length; i += 6) {
            System.arraycopy(macBytes, 0, expected, i, 6);
        }
        byte[] buffer = new byte[1024];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                // Only a datagram that is exactly the 102-byte magic packet counts here. A
                // Wake-on-LAN card instead finds the six 0xFF bytes and 16 MAC copies anywhere in
                // the frame, so a packet with extra bytes, such as a trailing password, would wake
                // a real card but is reported here as not a magic packet.
                if (Arrays.equals(data, expected)) {
                    System.out.println("wake: magic packet for " + mac + ", the PC would power on");
                } else {
                    System.out.println("wake: " + data.length + " bytes, not a magic packet for " + mac);
                }
            } catch (Exception e) {
                System.out.println("wake: receive failed: " + e);
                return;
            }
        }
    }
}
