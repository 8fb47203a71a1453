/*
 * Holds a logger and a network-type provider that subclasses build through the two abstract
 * factory methods.
 */
package zalverel.http2;

public abstract class ClientServices {

    public StringResultCallback logger;
    public NetworkTypeProvider networkTypeProvider;

    public abstract StringResultCallback createLogger();

    public abstract NetworkTypeProvider createNetworkTypeProvider();

}
