/*
 * Stand-in for the SignalR Java client, which no registry serves: a small working replacement
 * with only the members that this app calls (see README).
 */
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {

    /**
     * The socket transport of this replacement needs nothing from the platform, so this only
     * accepts the component.
     */
    public static void loadPlatformComponent(AndroidPlatformComponent component) {
    }
}
