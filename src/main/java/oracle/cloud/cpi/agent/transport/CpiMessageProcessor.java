/*
 * Turns a received OmcsCpiMessage back into a CpiMessage. It reads the body bytes of the wrapped
 * JMS BytesMessage and passes them, with the CPI_COMPRESS_FLAG property, to CpiUtils.uncompress.
 * It then loads the result and stores the JMS reply-to destination under the RESPONSE_QUEUE
 * header. JMS and IO failures are rethrown as CpiException.
 */
package oracle.cloud.cpi.agent.transport;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;

import oracle.cloud.cpi.agent.transport.util.CpiOmcsUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.omcs.api.OmcsCpiMessage;

public class CpiMessageProcessor {
  private static final Logger LOGGER = Logger.getLogger(CpiMessageProcessor.class.getName());

  private final CpiMessage cpiMessage;

  public CpiMessageProcessor(CpiMessage cpiMessage) {
    this.cpiMessage = cpiMessage;
  }

  public CpiMessage processMessage() throws CpiException {
    CpiMessage outMessage = null;
    try {
      // The cast expects an OmcsCpiMessage; any other CpiMessage type throws ClassCastException,
      // which this method does not wrap.
      OmcsCpiMessage inMessage = (OmcsCpiMessage) cpiMessage;
      //It should be a bytes message we sent out, so add the reply to header and get the payload
      if ((inMessage != null) && (inMessage.getMessage() != null)) {
        // The body is read as raw bytes, so it must be a BytesMessage; other JMS message types
        // fail this cast.
        BytesMessage recdMsg = (BytesMessage) inMessage.getMessage();
        String jmsMsgId = recdMsg.getJMSMessageID();
        Destination replyDestination = recdMsg.getJMSReplyTo();
        LOGGER.log(Level.FINEST, "Processing message {0} for destination {1}", new Object[]{jmsMsgId, CpiOmcsUtils.getDestinationName(replyDestination)});

        // Deserialize the message
        byte[] content = new byte[(int) recdMsg.getBodyLength()];
        recdMsg.readBytes(content);

        // Inflate the message
        content = CpiUtils.uncompress(content, recdMsg.getBooleanProperty("CPI_COMPRESS_FLAG"));
        outMessage = AbstractCpiMessage.load(content);
        // Keeps the sender's reply-to destination with the message so a reply can be routed back
        // to it.
        outMessage.getHeaders().put("RESPONSE_QUEUE", replyDestination);
      }
      // Stays null when the input or its JMS message is null.
      return outMessage;
    } catch (JMSException e) {
      throw new CpiException(e);
    } catch (IOException e) {
      throw new CpiException("Unable to decompress the message", e);
    }
  }
}
