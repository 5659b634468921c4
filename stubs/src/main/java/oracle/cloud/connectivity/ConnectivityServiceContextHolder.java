/* Stand-in for the OIC connectivity SDK's context holder (oracle.cloud.connectivity.ConnectivityServiceContextHolder), written from this project's callers. */
package oracle.cloud.connectivity;

/** One JVM-wide current context. */
public final class ConnectivityServiceContextHolder {

    private static volatile ConnectivityServiceContext context;

    private ConnectivityServiceContextHolder() {
    }

    public static ConnectivityServiceContext getContext() {
        return context;
    }

    public static void setContext(ConnectivityServiceContext newContext) {
        context = newContext;
    }
}
