/*
 * Shared names and defaults for the AQ transport: string keys for message properties and agent
 * headers, queue names, and integer wait intervals.
 */
package oracle.cloud.cpi.agent.transport.aq;

/**
 *
 * This class defines the constants used by the AQ transport.
 *
 */

public class AQConstants {

  /* AQ Message Properties Keys */
  public static final String CORRELATION_ID = "CorrMsgId";
  public static final String EXPIRATION = "Expiration";
  public static final String MESSAGE_ID = "MessageId";
  public static final String PRIORITY = "Priority";
  public static final String QUEUE_NAME = "queueName";
  public static final String EXCEPTION_QUEUE = "exceptionQueue";
  public static final String WAIT_INTERVAL = "waitInterval";
  public static final String RECEIVE_WAIT_INTERVAL = "receiveWaitInterval";
  /**
   * Integer wait defaults, one for each kind of call (design, activation, runtime, health, ping);
   * the VFS runtime value, 580, is larger than the default runtime value, 260.
   */
  public static final int DEFAULT_WAIT_INTERVAL = 120;
  public static final int DEFAULT_SYNC_DESIGN_WAIT_INTERVAL = 290;
  public static final int DEFAULT_SYNC_ACTIVATION_WAIT_INTERVAL = 140;
  public static final int DEFAULT_SYNC_RUNTIME_WAIT_INTERVAL = 260;
  public static final int VFS_SYNC_RUNTIME_WAIT_INTERVAL = 580;
  public static final int DEFAULT_SYNC_HEALTH_WAIT_INTERVAL = 15;
  public static final int DEFAULT_SYNC_PING_WAIT_INTERVAL = 140;
  /**
   * These are queue names, unlike the keys above, which name properties.
   */
  public static final String GROUND_RUNTIME_REQ_Q = "GROUND_RUNTIME_REQ_Q";
  public static final String GROUND_RUNTIME_RES_Q = "GROUND_RUNTIME_RES_Q";
  public static final String NAMESPACE = "namespace";
  public static final String AGENT_INSTANCE_ID = "agentInstanceId";

  /* Agent Headers */
  public static final String AGENT_TOKEN = "Agent-Token";

  /* Time the message waited in queue in ms */
  public static final String WAITTIMEINQUEUE = "WaitTimeInQueue";

  /**
   * Public constructor, although the class holds only static members.
   */
  public AQConstants() {
    super();
  }
}
