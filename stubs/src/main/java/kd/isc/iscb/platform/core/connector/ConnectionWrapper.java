// Stand-in for the host platform (kd.isc.iscb): an open connection to a registered database.
package kd.isc.iscb.platform.core.connector;

public abstract class ConnectionWrapper implements AutoCloseable {

    public abstract Object getFactory();

    @Override
    public abstract void close();
}
