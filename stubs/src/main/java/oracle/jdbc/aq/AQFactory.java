/* Stand-in for the Oracle JDBC driver's AQ factory (oracle.jdbc.aq.AQFactory), written from this project's callers. */
package oracle.jdbc.aq;

public final class AQFactory {

    private AQFactory() {
    }

    public static AQMessageProperties createAQMessageProperties() {
        return new AQMessageProperties();
    }

    public static AQMessage createAQMessage(AQMessageProperties properties) {
        return new AQMessage(properties);
    }
}
