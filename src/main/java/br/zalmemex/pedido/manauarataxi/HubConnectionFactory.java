/*
 * Keeps one shared factory per process that opens a HubConnection to SERVER_URL and remembers the
 * proxy of the named hub. getHub gives null until connect has been called. Each connect builds a
 * new connection and replaces the proxy, so getHub always returns the proxy of the latest call.
 */
package br.zalmemex.pedido.manauarataxi;

import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

/**
 * Makes the process's connection to the dispatch server and keeps the proxy of its hub.
 */
public class HubConnectionFactory {

    /**
     * The dispatch server's address: this machine, where the hub stand-in of stubs/ listens.
     */
    public static final String SERVER_URL = "tcp://127.0.0.1:8085";

    private static HubConnectionFactory mInstance;
    private HubProxy mHub;

    public static synchronized HubConnectionFactory getInstance() {
        if (mInstance == null) {
            mInstance = new HubConnectionFactory();
        }

        return mInstance;
    }

    /**
     * The returned future ends once the connection is open.
     */
    public SignalRFuture<Void> connect(String hubName) {
        HubConnection connection = new HubConnection(SERVER_URL);
        mHub = connection.createHubProxy(hubName);
        return connection.start();
    }

    public HubProxy getHub() {
        return mHub;
    }
}
