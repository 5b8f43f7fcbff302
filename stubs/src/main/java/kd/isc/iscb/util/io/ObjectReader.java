// Stand-in for the host platform (kd.isc.iscb): reads objects one by one, null at the end.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> {

    T read();
}
