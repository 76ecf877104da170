/*
 * Stand-in for the SignalR Java client, which no registry serves: a small working replacement
 * with only the members that this app calls (see README).
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * Calls one hub's methods through its connection and hands the hub's events to the handlers
 * registered with on, which stay through reconnections.
 */
public class HubProxy {

    private final HubConnection mConnection;
    private final String mHubName;
    private final Map<String, List<SubscriptionHandler1<JsonArray>>> mSubscriptions = new ConcurrentHashMap<>();

    HubProxy(HubConnection connection, String hubName) {
        mConnection = connection;
        mHubName = hubName;
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return invoke(Void.class, method, args);
    }

    public <E> SignalRFuture<E> invoke(Class<E> resultClass, String method, Object... args) {
        return mConnection.invoke(mHubName, resultClass, method, args);
    }

    public void on(String eventName, final SubscriptionHandler handler) {
        subscribe(eventName, new SubscriptionHandler1<JsonArray>() {
            @Override
            public void run(JsonArray args) {
                handler.run();
            }
        });
    }

    public <E1> void on(String eventName, final SubscriptionHandler1<E1> handler, final Class<E1> parameter) {
        subscribe(eventName, new SubscriptionHandler1<JsonArray>() {
            @Override
            public void run(JsonArray args) {
                handler.run(HubConnection.GSON.fromJson(args.get(0), parameter));
            }
        });
    }

    private synchronized void subscribe(String eventName, SubscriptionHandler1<JsonArray> handler) {
        if (!mSubscriptions.containsKey(eventName)) {
            mSubscriptions.put(eventName, new CopyOnWriteArrayList<SubscriptionHandler1<JsonArray>>());
        }
        mSubscriptions.get(eventName).add(handler);
    }

    void dispatch(String eventName, JsonArray args) {
        List<SubscriptionHandler1<JsonArray>> handlers = mSubscriptions.get(eventName);
        if (handlers != null) {
            for (SubscriptionHandler1<JsonArray> handler : handlers) {
                handler.run(args);
            }
        }
    }
}
