/*
 * Stand-in for the dispatch server's "taxiCall" hub, so that the app can be tried and tested on
 * this machine (see README). It speaks the line protocol of the SignalR client replacement in
 * stubs/signalr, keeps the requests in memory and plays the drivers' side through commands typed
 * on its console, each sent to the connection that made that request.
 */
package hubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TaxiCallServer {

    /** The port of HubConnectionFactory.SERVER_URL. */
    public static final int PORT = 8085;

    private static final String USAGE = "commands: accept GUID NOME;CELULAR;MODELO;PLACA;PREFIXO"
            + " | location GUID LATITUDE LONGITUDE | complete GUID";

    private final ServerSocket mServerSocket;
    private final Set<Socket> mSockets = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> mRequests = new ConcurrentHashMap<>();
    /** The connection that made each request, by guid. */
    private final Map<String, Writer> mRequesters = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        TaxiCallServer server = new TaxiCallServer(PORT);
        System.out.println("Hub \"taxiCall\" on 127.0.0.1:" + PORT + "; " + USAGE);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            System.out.println(server.command(line));
        }
        server.stop();
    }

    public TaxiCallServer(int port) throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        start(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = mServerSocket.accept();
                        mSockets.add(socket);
                        start(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException closed) {
                    // stop() closed the server socket.
                }
            }
        });
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops listening and closes every connection. */
    public void stop() throws IOException {
        mServerSocket.close();
        for (Socket socket : mSockets) {
            socket.close();
        }
    }

    /** The request held under guid, as the app sent it; null once cancelled or finished. */
    public JsonObject getRequest(String guid) {
        return mRequests.get(guid);
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject call = JsonParser.parseString(line).getAsJsonObject();
                String method = call.get("M").getAsString();
                JsonArray args = call.getAsJsonArray("A");
                JsonObject answer = new JsonObject();
                answer.add("I", call.get("I"));
                if (method.equals("addTaxiRequest")) {
                    String guid = UUID.randomUUID().toString();
                    JsonObject request = args.get(0).getAsJsonObject();
                    mRequests.put(guid, request);
                    mRequesters.put(guid, out);
                    System.out.println(String.format("request %s: %s, %s, %s, payment %s, scheduled %s %s, at %s, %s",
                            guid, request.get("nome"), request.get("telefone"), request.get("endereco"),
                            request.get("pagamento"), request.get("agendada"), request.get("dataAgendamento"),
                            request.get("latitude"), request.get("longitude")));
                    answer.addProperty("R", guid);
                } else if ((method.equals("cancelTaxiRequest") || method.equals("finishTaxiRequest"))
                        && mRequests.remove(args.get(0).getAsString()) != null) {
                    System.out.println(method + " " + args.get(0).getAsString());
                    answer.add("R", JsonNull.INSTANCE);
                } else {
                    answer.addProperty("E", "No such method or request: " + method + " " + args);
                }
                send(out, answer);
            }
        } catch (IOException closed) {
            // The app or stop() closed the connection.
        } finally {
            mSockets.remove(socket);
        }
    }

    private static void send(Writer out, JsonObject message) throws IOException {
        synchronized (out) {
            out.write(message + "\n");
            out.flush();
        }
    }

    /**
     * Plays a driver: "accept GUID NOME;CELULAR;MODELO;PLACA;PREFIXO" sends "requestAccepted" with
     * that driver, "location GUID LATITUDE LONGITUDE" sends "updateLocation", "complete GUID"
     * sends "requestCompleted". Returns what it did, or the usage.
     */
    public String command(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        Writer out = parts.length > 1 ? mRequesters.get(parts[1]) : null;
        if (out == null) {
            return "unknown request; " + USAGE;
        }
        JsonObject event = new JsonObject();
        event.addProperty("H", "taxiCall");
        JsonArray args = new JsonArray();
        try {
            if (parts[0].equals("accept")) {
                String[] fields = parts[2].split(";");
                JsonObject driver = new JsonObject();
                driver.addProperty("Nome", fields[0]);
                driver.addProperty("Celular", fields[1]);
                driver.addProperty("ModeloVeiculo", fields[2]);
                driver.addProperty("Placa", fields[3]);
                driver.addProperty("NumeroPrefixo", fields[4]);
                event.addProperty("M", "requestAccepted");
                args.add(driver);
            } else if (parts[0].equals("location")) {
                String[] position = parts[2].split("\\s+");
                JsonObject location = new JsonObject();
                location.addProperty("Latitude", Double.parseDouble(position[0]));
                location.addProperty("Longitude", Double.parseDouble(position[1]));
                event.addProperty("M", "updateLocation");
                args.add(location);
            } else if (parts[0].equals("complete")) {
                event.addProperty("M", "requestCompleted");
            } else {
                return USAGE;
            }
            event.add("A", args);
            send(out, event);
            return "sent " + event;
        } catch (RuntimeException | IOException e) {
            return e + "; " + USAGE;
        }
    }
}
