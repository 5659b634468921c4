/* Stand-in for the Oracle Messaging Cloud Service client's destination (oracle.cloud.messaging.client), written from
   this project's callers, which cast JMS destinations to it only to read a name for their logs. */
package oracle.cloud.messaging.client;

import javax.jms.Destination;
import javax.jms.JMSException;

public interface OracleCloudDestination extends Destination {

    String getName() throws JMSException;

    boolean isTemporary();
}
