// Stand-in for the video matrix switcher that the app controls, a device that is not rebuilt here.
// It plays the switcher on this machine: it keeps its own routes, beeper, network settings, names
// and saved scenes, and answers the app's commands in the device's reply forms.
// Start: java stubs/device/Switcher.java [port] [device name]; the name's model keyword
// (44, 0404, 88, 1616, 3232, 3636, 7272, 144) sets the number of ports.
package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Switcher {

    /** Every command line received, blanks trimmed, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final String name;
    private final int[] routes;
    private final int[][] scenes = new int[16][];
    private final String[] inNames;
    private final String[] outNames;
    /** The scene names it reports; a test may give fewer than 16. */
    public String[] sceneNames = new String[16];
    private String beep = "1";
    private String ip = "127.0.0.1";
    private String mask = "255.0.0.0";
    private String gateway = "127.0.0.1";
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4001;
        Switcher switcher = new Switcher(args.length > 1 ? args[1] : "HDMI88");
        System.out.println("Stand-in for the video matrix switcher, not the real device.");
        System.out.println("Device " + switcher.name + " with " + switcher.routes.length + " inputs and outputs, on port " + port);
        switcher.serve(new ServerSocket(port));
    }

    public Switcher(String name) {
        this.name = name;
        int ports = portsOf(name);
        routes = new int[ports];
        inNames = new String[ports];
        outNames = new String[ports];
        for (int i = 0; i < ports; i++) {
            routes[i] = i + 1;
            inNames[i] = "IN" + (i + 1);
            outNames[i] = "OUT" + (i + 1);
        }
        for (int i = 0; i < 16; i++) {
            sceneNames[i] = "SCENE" + (i + 1);
        }
    }

    private static int portsOf(String name) {
        String[] keywords = {"144", "88", "1616", "3232", "3636", "7272", "44", "0404"};
        int[] ports = {144, 8, 16, 32, 36, 72, 4, 4};
        for (int i = 0; i < keywords.length; i++) {
            if (name.contains(keywords[i])) {
                return ports[i];
            }
        }
        return 8;
    }

    /** Serves each connection on its own thread until the server socket is closed. */
    public void serve(ServerSocket server) {
        try {
            while (true) {
                Socket socket = server.accept();
                clients.add(socket);
                new Thread(() -> talk(socket)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Ends every connection. */
    public void close() throws IOException {
        for (Socket socket : clients) {
            socket.close();
        }
    }

    private void talk(Socket socket) {
        System.out.println("app connected from " + socket.getRemoteSocketAddress());
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                System.out.println("<- " + line);
                received.add(line);
                String reply = answer(line);
                if (reply != null) {
                    System.out.println("-> " + reply);
                    out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // connection ended
        }
        System.out.println("app disconnected");
    }

    /** Applies one command to the device's state and gives its reply, or null for none. */
    synchronized String answer(String line) {
        try {
            if (line.startsWith("@")) {
                return answerInfo(line);
            }
            String[] words = line.split("\\s+");
            String value = line.substring(words[0].length()).trim();
            switch (words[0]) {
                case "PING":
                    return "PING " + name;
                case "GetSW":
                    return sws();
                case "SW":
                    for (int i = 2; i < words.length; i++) {
                        routes[Integer.parseInt(words[i]) - 1] = port(words[1]);
                    }
                    return sws();
                case "SWALL":
                    Arrays.fill(routes, port(words[1]));
                    return sws();
                case "SWOTO":
                    for (int i = 0; i < routes.length; i++) {
                        routes[i] = i + 1;
                    }
                    return sws();
                case "SceneSave":
                    scenes[Integer.parseInt(words[1]) - 1] = routes.clone();
                    return null;
                case "SceneCall":
                    int[] scene = scenes[Integer.parseInt(words[1]) - 1];
                    if (scene != null) {
                        System.arraycopy(scene, 0, routes, 0, routes.length);
                    }
                    return sws();
                case "GetBeepEn":
                    return "BeepEn " + beep;
                case "SetBeepEn":
                    beep = value;
                    return "BeepEn " + beep;
                case "GetIP":
                    return "IP " + ip;
                case "GetIPMask":
                    return "IPMask " + mask;
                case "GetIPGateWay":
                    return "IPGateWay " + gateway;
                case "SetIP":
                    ip = value;
                    return null;
                case "SetIPMask":
                    mask = value;
                    return null;
                case "SetIPGateWay":
                    gateway = value;
                    return null;
                case "SetServiceType":
                case "SetServiceNum":
                case "SetEDID":
                case "SetSenceLoopEN":
                case "SetSenceLoopDis":
                    return null;
                default:
                    System.out.println("   (unknown command)");
                    return null;
            }
        } catch (RuntimeException e) {
            System.out.println("   (ignored: " + e + ")");
            return null;
        }
    }

    private String answerInfo(String line) {
        if (line.equals("@WEB-INFO:in_name=0")) {
            return "~WEB-INFO:{\"in_name\":" + jsonArray(inNames) + "}";
        }
        if (line.equals("@WEB-INFO:out_name=0")) {
            return "~WEB-INFO:{\"out_name\":" + jsonArray(outNames) + "}";
        }
        if (line.equals("@WEB-INFO:scene=0")) {
            StringBuilder data = new StringBuilder("{\"s_port\":[");
            for (int i = 0; i < sceneNames.length; i++) {
                data.append(i > 0 ? "," : "").append("{\"name\":").append(quote(sceneNames[i])).append("}");
            }
            return "~WEB-INFO:{\"head\":\"scene\",\"data\":" + quote(data + "]}") + "}";
        }
        String[] names = line.startsWith("@PIN-NAME:") ? inNames
                : line.startsWith("@POUT-NAME:") ? outNames
                : line.startsWith("@SCENE-NAME:") ? sceneNames : null;
        if (names == null) {
            System.out.println("   (unknown command)");
            return null;
        }
        String rest = line.substring(line.indexOf(':') + 1);
        int space = rest.indexOf(' ');
        names[Integer.parseInt(rest.substring(0, space)) - 1] = rest.substring(space + 1);
        return null;
    }

    private int port(String number) {
        int port = Integer.parseInt(number);
        if (port < 1 || port > routes.length) {
            throw new IllegalArgumentException("no input " + number);
        }
        return port;
    }

    private String sws() {
        StringBuilder reply = new StringBuilder("SWS");
        for (int input : routes) {
            reply.append(' ').append(input);
        }
        return reply.toString();
    }

    private static String jsonArray(String[] names) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < names.length; i++) {
            json.append(i > 0 ? "," : "").append(quote(names[i]));
        }
        return json.append(']').toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
