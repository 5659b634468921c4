/*
 * Polls a remote queue over REST in a loop and turns each dequeued payload into a CpiMessage. Each
 * message goes to a per-message command executor wired to the command bus, then is sent back as a
 * one-way reply correlated by its message ID. The constructor builds a Basic authorization value
 * once into static fields. Because run casts to CpiAgentAQTransporter for both dequeue and reply,
 * setTransporter must supply one before run starts. The wait interval adapts to traffic, and
 * errors pause the loop rather than end it.
 */
package oracle.cloud.cpi.agent.transport;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommandBus;
import oracle.cloud.cpi.agent.framework.CpiTransporter;
import oracle.cloud.cpi.agent.framework.CpiTransporterListener;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageType;

@Deprecated
public class AQActivationConsumer implements Runnable
{
  private static final Logger LOGGER = Logger.getLogger(AQActivationConsumer.class.getName());
  private CpiTransporterListener listener;
  CpiTransporter transporter;
  private final String aqResourceURI = CpiUtils.getSaasAgentAQUri() + "/dequeue";
  private static String authString = null;
  private static String authStringEnc = null;
  private CpiCommandBus cpiCommandBus;

  public AQActivationConsumer(CpiCommandBus cpiCommandBus)
  {
    this.cpiCommandBus = cpiCommandBus;
    init();
  }

  @Override
  public void run()
  {
    // Wait interval in milliseconds, sent as a header on each dequeue and kept between 250 and
    // 4000.
    long pollingFrequency = 1000;
    long min_pollingFrequency = 250;
    long max_pollingFrequency = 4000;
    while (!Thread.currentThread().isInterrupted()) {
      ClientResponse response = null;
      try {


        response =
            ((CpiAgentAQTransporter)this.transporter).getRestDequeueResource().request("*/*").header("Authorization",
                                                                                                                      "Basic " +
                                                                                                                      authStringEnc).header("queueName",
                                                                                                                                            "CPI_AC_Q").header("waitInterval",
                                                                                                                                                               Long.valueOf(pollingFrequency)).header("namespace",
                                                                                                                                                                                                      CpiUtils.getNamespace()).get(ClientResponse.class);
        LOGGER.log(Level.FINE, "Response : " + response.getStatus());
        // A non-200 status pauses the loop for five seconds before the next poll and leaves the
        // wait interval unchanged.
        if (response.getStatus() != 200) {
          LOGGER.log(Level.SEVERE, "Error response code " + response.getStatus());
          Thread.sleep(5000L);
        } else {
          byte[] cpiMessage = response.getEntity(byte[].class);
          // A null body leaves the interval as it is; only a body that fails to load as a message
          // doubles it.
          if (cpiMessage != null) {
            CpiMessage reqCpiMsg = AbstractCpiMessage.load(cpiMessage);
            // Wait less while messages arrive, back off while the queue is empty
            if (reqCpiMsg != null) {
              // Example: 1000 halves to 500, then to 250, and stays at 250. On the empty path
              // below, 1000 doubles to 2000, then to 4000, and stays there.
              pollingFrequency = Math.max(min_pollingFrequency, pollingFrequency / 2L);
              LOGGER.log(Level.INFO, "AQ Message received with ID {0}", reqCpiMsg.getHeaders().get("MessageId"));
              try {
                // A new executor is built for every message and given the command bus as its
                // listener before delivery.
                DistributedCpiCommandExecutorOmcs listener = new DistributedCpiCommandExecutorOmcs(this.transporter);
                listener.addListener(this.cpiCommandBus);
                listener.received(reqCpiMsg, this.transporter);
              } catch (Exception e) {
                // On failure the message is marked ERROR, carries the exception in its headers,
                // and still goes back as the reply below.
                reqCpiMsg.setMessageType(CpiMessageType.ERROR);
                reqCpiMsg.getHeaders().put("ERROR", e);
                reqCpiMsg.setHeaders(reqCpiMsg.getHeaders());
                LOGGER.log(Level.SEVERE, "Receive failed - " + e.getMessage(), e);
              }
                // Retargets the same message object to the reply queue and sets CorrMsgId to the
                // original MessageId, so the reply can be matched to its request.
                reqCpiMsg.getHeaders().put("queueName", "CPI_AC_RQ");
                reqCpiMsg.getHeaders().put("CorrMsgId", (String) reqCpiMsg.getHeaders().get("MessageId"));
                reqCpiMsg.getHeaders().put("namespace", CpiUtils.getNamespace());
                ((CpiAgentAQTransporter)this.transporter).sendOneWayPacket(reqCpiMsg, false);
            } else {
                pollingFrequency = Math.min(max_pollingFrequency, pollingFrequency * 2L);
            }


          }


        }

      } catch (InterruptedException exp) {
        // Restoring the flag makes the while condition fail, which ends the loop.
        Thread.currentThread().interrupt();
      } catch (Exception exp) {

        // Any other failure, including a transporter not yet set, is logged and followed by a
        // thirty-second pause.
        LOGGER.log(Level.INFO, exp.getMessage());
              try {
                Thread.sleep(30000L);
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
              }

      } finally 
      {
        safeCloseClientResponse(response);
      }

    }
  }

  private void safeCloseClientResponse(ClientResponse response) {
    if (response != null) {
        response.close();
      }

  }

  private void safeCloseClient(Client client) {
          if (client != null) {
            client.destroy();
          }

  }

  public void setTransporter(CpiTransporter transporter) {
    this.transporter = transporter;
  }

  private void init() {
    try {
      // Joins username and password with a colon and Base64-encodes the result for the Basic
      // header. A failure here is only logged and leaves the encoded value null.
      authString = CpiUtils.getAgentAppIdCredentials().get("username") + ":" + CpiUtils.getAgentAppIdCredentials().get("password");
      authStringEnc = Base64.getEncoder().encodeToString(authString.getBytes());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, e.getMessage());
    }
  }
}
