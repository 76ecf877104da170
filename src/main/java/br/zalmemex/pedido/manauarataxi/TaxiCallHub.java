/*
 * Lazily creates one shared wrapper around the "taxiCall" hub connection from
 * HubConnectionFactory. Once the connection future completes, it subscribes to updateLocation,
 * requestAccepted and requestCompleted and forwards each to the single registered listener,
 * dropping messages while none is set. The send methods invoke hub methods on the factory's
 * current hub proxy. They hand each outcome to the caller's success and error callbacks.
 */
package br.zalmemex.pedido.manauarataxi;

import br.zalmemex.pedido.manauarataxi.model.Driver;
import br.zalmemex.pedido.manauarataxi.model.LocationUpdate;
import br.zalmemex.pedido.manauarataxi.model.TaxiRequest;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

public class TaxiCallHub {

    private static TaxiCallHub mInstance;
    /**
     * Only one listener at a time; setting a new one replaces the old, and null silences every
     * push.
     */
    private OnTaxiHubUpdate mListener;

    private TaxiCallHub() {
        // Connecting starts in the constructor, so the first getInstance call begins the
        // connection.
        SignalRFuture<Void> futureConnection = HubConnectionFactory.getInstance().connect("taxiCall");
        configureConnection(futureConnection);
    }

    /**
     * synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized TaxiCallHub getInstance() {
        if (mInstance == null) {
            mInstance = new TaxiCallHub();
        }

        return mInstance;
    }

    public void setOnLocationUpdateListener(OnTaxiHubUpdate listener) {
        this.mListener = listener;
    }

    public void configureConnection(SignalRFuture<Void> futureConnection) {
        // The subscriptions are registered inside the done callback, so they take effect only
        // after the connection succeeds.
        futureConnection.done(new Action<Void>() {
            @Override
            public void run(Void aVoid) throws Exception {
                HubProxy hubProxy = HubConnectionFactory.getInstance().getHub();

                hubProxy.on("updateLocation", new SubscriptionHandler1<LocationUpdate>() {
                    @Override
                    public void run(LocationUpdate msg) {
                        if (mListener != null) {
                            mListener.onLocationUpdate(msg);
                        }
                    }
                }, LocationUpdate.class);

                hubProxy.on("requestAccepted", new SubscriptionHandler1<Driver>() {
                    @Override
                    public void run(Driver msg) {
                        if (mListener != null) {
                            mListener.onTaxiRequestAccepted(msg);
                        }
                    }
                }, Driver.class);

                hubProxy.on("requestCompleted", new SubscriptionHandler() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onTaxiRequestCompleted();
                        }
                    }
                });
            }
        });
    }

    /**
     * The hub's String result reaches handler; ConfirmRequestActivity saves it as the request
     * guid.
     */
    public void sendTaxiRequest(TaxiRequest taxiRequest, final Action<String> handler, final ErrorCallback errorHandler) {
        HubProxy hubProxy = HubConnectionFactory.getInstance().getHub();
        SignalRFuture<String> future = hubProxy.invoke(String.class, "addTaxiRequest", taxiRequest);
        future.done(handler).onError(errorHandler);
    }

    public void sendCancelRequest(String taxiRequestGuid, Action<Void> action, ErrorCallback errorHandler) {
        HubProxy hubProxy = HubConnectionFactory.getInstance().getHub();
        // action runs only on success, and failures go to errorHandler.
        hubProxy.invoke("cancelTaxiRequest", taxiRequestGuid).done(action).onError(errorHandler);
    }

    public void sendFinishRequest(String taxiRequestGuid, Action<Void> action, ErrorCallback errorHandler) {
        HubProxy hubProxy = HubConnectionFactory.getInstance().getHub();
        // action runs only on success, and failures go to errorHandler.
        hubProxy.invoke("finishTaxiRequest", taxiRequestGuid).done(action).onError(errorHandler);
    }

    /**
     * Each callback matches one of the three hub subscriptions set up in configureConnection.
     */
    public interface OnTaxiHubUpdate {
        void onLocationUpdate(LocationUpdate update);

        void onTaxiRequestAccepted(Driver msg);

        void onTaxiRequestCompleted();
    }
}
