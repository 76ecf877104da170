/*
 * Stand-in for the SignalR Java client, which no registry serves: a small working replacement
 * with only the members that this app calls (see README).
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * A connection to a hub server over one socket to the url's host and port, one JSON object a line.
 * An invocation goes out as {"I": id, "H": hub, "M": method, "A": [args]} and is answered by
 * {"I": id, "R": result} or {"I": id, "E": message}; the server sends events as
 * {"H": hub, "M": event, "A": [args]}. Answers, events and the start's callbacks run on the
 * connection's own thread.
 */
public class HubConnection {

    static final Gson GSON = new Gson();

    private final String mHost;
    private final int mPort;
    private final Map<String, HubProxy> mProxies = new ConcurrentHashMap<>();
    private final Map<String, Invocation<?>> mInvocations = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger();
    /** The start of the connection that is open or opening; null while none is. */
    private SignalRFuture<Void> mStart;
    private Writer mWriter;

    /**
     * Only the url's host and port are kept, and the scheme and path are ignored. This differs
     * from the real client, which sends HTTP requests to the url.
     */
    public HubConnection(String url) {
        URI uri = URI.create(url);
        mHost = uri.getHost();
        mPort = uri.getPort();
    }

    public HubProxy createHubProxy(String hubName) {
        HubProxy proxy = new HubProxy(this, hubName);
        mProxies.put(hubName, proxy);
        return proxy;
    }

    /**
     * Opens the connection unless it is open or opening. The returned future ends when it is open,
     * or with the error that kept it from opening.
     */
    public synchronized SignalRFuture<Void> start() {
        if (mStart == null) {
            final SignalRFuture<Void> start = new SignalRFuture<>();
            mStart = start;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(start);
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
        return mStart;
    }

    /**
     * Waits behind the opening connection, or opens it first, then sends the invocation.
     */
    <E> SignalRFuture<E> invoke(final String hubName, final Class<E> resultClass, final String method, final Object[] args) {
        final SignalRFuture<E> result = new SignalRFuture<>();
        start().done(new Action<Void>() {
            @Override
            public void run(Void aVoid) {
                String id = String.valueOf(mNextId.incrementAndGet());
                JsonObject message = new JsonObject();
                message.addProperty("I", id);
                message.addProperty("H", hubName);
                message.addProperty("M", method);
                message.add("A", GSON.toJsonTree(args));
                mInvocations.put(id, new Invocation<>(resultClass, result));
                try {
                    send(message);
                } catch (IOException e) {
                    mInvocations.remove(id);
                    result.triggerError(e);
                }
            }
        }).onError(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                result.triggerError(error);
            }
        });
        return result;
    }

    private synchronized void send(JsonObject message) throws IOException {
        if (mWriter == null) {
            throw new IOException("The connection is closed");
        }
        mWriter.write(message + "\n");
        mWriter.flush();
    }

    private void receive(SignalRFuture<Void> start) {
        Socket socket = null;
        IOException error;
        try {
            socket = new Socket(mHost, mPort);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            synchronized (this) {
                mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            }
            start.setResult(null);
            String line;
            while ((line = reader.readLine()) != null) {
                handle(JsonParser.parseString(line).getAsJsonObject());
            }
            error = new IOException("The server closed the connection");
        } catch (IOException e) {
            error = e;
        }
        synchronized (this) {
            mStart = null;
            mWriter = null;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        start.triggerError(error);
        for (String id : mInvocations.keySet()) {
            Invocation<?> invocation = mInvocations.remove(id);
            if (invocation != null) {
                invocation.mResult.triggerError(error);
            }
        }
    }

    private void handle(JsonObject message) {
        if (message.has("I")) {
            Invocation<?> invocation = mInvocations.remove(message.get("I").getAsString());
            if (invocation != null) {
                invocation.answer(message);
            }
        } else {
            HubProxy proxy = mProxies.get(message.get("H").getAsString());
            if (proxy != null) {
                proxy.dispatch(message.get("M").getAsString(), message.getAsJsonArray("A"));
            }
        }
    }

    private static class Invocation<E> {
        private final Class<E> mResultClass;
        private final SignalRFuture<E> mResult;

        Invocation(Class<E> resultClass, SignalRFuture<E> result) {
            mResultClass = resultClass;
            mResult = result;
        }

        void answer(JsonObject message) {
            if (message.has("E")) {
                mResult.triggerError(new Exception(message.get("E").getAsString()));
            } else {
                mResult.setResult(GSON.fromJson(message.get("R"), mResultClass));
            }
        }
    }
}
