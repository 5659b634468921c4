/* Stand-in for the OIC connectivity SDK's service failure (oracle.cloud.connectivity.services.ConnectivityServiceException), written from this project's callers. */
package oracle.cloud.connectivity.services;

public class ConnectivityServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectivityServiceException(String message) {
        super(message);
    }
}
