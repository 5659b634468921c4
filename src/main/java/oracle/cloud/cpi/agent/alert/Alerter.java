package oracle.cloud.cpi.agent.alert;

/**
 * Raises alerts about conditions that need an administrator's attention.
 */
public interface Alerter {

    void alert(AlertRecord record);
}
