/* Stand-in for the OIC connectivity SDK's persistence failure (oracle.cloud.connectivity.persistence.PersistenceException), written from this project's callers. */
package oracle.cloud.connectivity.persistence;

public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }
}
