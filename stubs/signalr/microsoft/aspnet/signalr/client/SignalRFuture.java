/*
 * Stand-in for the SignalR Java client, which no registry serves: a small working replacement
 * with only the members that this app calls (see README).
 */
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation that ends later. Done actions get its result and error callbacks its
 * failure, on the thread that ends it, or at once when it has already ended. An exception thrown by
 * a done action goes to the error callbacks too.
 */
public class SignalRFuture<V> {

    private boolean mEnded;
    private V mResult;
    private Throwable mError;
    private final List<Action<V>> mActions = new ArrayList<>();
    private final List<ErrorCallback> mErrorCallbacks = new ArrayList<>();

    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (!mEnded) {
                mActions.add(action);
                return this;
            }
        }
        if (mError == null) {
            run(action);
        }
        return this;
    }

    public SignalRFuture<V> onError(ErrorCallback errorCallback) {
        synchronized (this) {
            if (!mEnded) {
                mErrorCallbacks.add(errorCallback);
                return this;
            }
        }
        if (mError != null) {
            errorCallback.onError(mError);
        }
        return this;
    }

    public void setResult(V result) {
        List<Action<V>> actions;
        synchronized (this) {
            if (mEnded) {
                return;
            }
            mEnded = true;
            mResult = result;
            actions = new ArrayList<>(mActions);
        }
        for (Action<V> action : actions) {
            run(action);
        }
    }

    public void triggerError(Throwable error) {
        synchronized (this) {
            if (mEnded) {
                return;
            }
            mEnded = true;
            mError = error;
        }
        reportError(error);
    }

    private void run(Action<V> action) {
        try {
            action.run(mResult);
        } catch (Exception e) {
            reportError(e);
        }
    }

    private void reportError(Throwable error) {
        List<ErrorCallback> errorCallbacks;
        synchronized (this) {
            errorCallbacks = new ArrayList<>(mErrorCallbacks);
        }
        for (ErrorCallback errorCallback : errorCallbacks) {
            errorCallback.onError(error);
        }
    }
}
