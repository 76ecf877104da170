/*
 * Stand-in for the SignalR Java client, which no registry serves: a small working replacement
 * with only the members that this app calls (see README).
 */
package microsoft.aspnet.signalr.client;

public interface Action<E> {
    void run(E obj) throws Exception;
}
