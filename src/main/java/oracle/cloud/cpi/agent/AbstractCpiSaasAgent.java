/*
 * Base lifecycle for a SaaS agent whose transporter is always a CpiSaasAgentTransporter. The
 * caller chooses the backend through the constructor flag, so CpiUtils is never consulted. The
 * constructor sets the id, creates the command bus with the agent and then a distributed executor
 * over the transporter. start() is synchronized and does nothing after the first call; shutdown()
 * clears the flag and stops the transporter.
 */
package oracle.cloud.cpi.agent;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommandBus;
import oracle.cloud.cpi.agent.framework.CpiCommandExecutor;
import oracle.cloud.cpi.agent.framework.CpiCommandExecutorListener;
import oracle.cloud.cpi.agent.framework.CpiTransporter;
import oracle.cloud.cpi.agent.transport.CpiSaasAgentTransporter;
import oracle.cloud.cpi.agent.transport.DistributedCpiCommandExecutorOmcs;

public abstract class AbstractCpiSaasAgent
  implements CpiCommandExecutor, CpiSaasAgent, CpiAgentLifecycle {

  private static final Logger LOGGER =
    Logger.getLogger(AbstractCpiSaasAgent.class.getName());

  protected final CpiCommandBus commandBus;
  protected final CpiTransporter transporter;

  protected final String id;
  protected boolean startFlag;

  /**
   * A null id is replaced by a random UUID. The same id serves as both transporter identifiers.
   */
  protected AbstractCpiSaasAgent(String id, boolean isAQBackend) {
    if (id == null) {
      this.id = UUID.randomUUID().toString();
    } else {
      this.id = id;
    }
    commandBus = new CpiCommandBus();
    commandBus.addCommandExecutor(this);
    // isAQBackend is passed to the transporter rather than read from CpiUtils.
    transporter = new CpiSaasAgentTransporter(this.id, this.id, isAQBackend);
    LOGGER.log(Level.INFO, "Created transport {0} with id {1} for agent {2}",
               new Object[] {transporter, this.id, this.id});
    commandBus.addCommandExecutor(new DistributedCpiCommandExecutorOmcs(transporter));
  }

  public String getId() {
    return id;
  }

  public synchronized void start() {
    // Because start() is synchronized, two concurrent calls cannot both reach listen(); the second
    // one logs and returns.
    if (this.startFlag) {
      LOGGER.log(Level.INFO, "Already agent {0} started.", this.id);
      return;
    }
    LOGGER.log(Level.INFO, "Starting agent {0}.", this.id);
    // The flag is set before listen() is called.
    startFlag = true;
    ((CpiSaasAgentTransporter) transporter).listen();
  }

  public void shutdown() {
    LOGGER.log(Level.INFO, "Stopping agent {0}.", this.id);
    startFlag = false;
    ((CpiSaasAgentTransporter) transporter).stop();
  }

  /**
   * Listeners are not stored, so this call has no effect.
   */
  public void addListener(CpiCommandExecutorListener listener) {

  }

  /**
   * This returns startFlag, which start() sets and shutdown() clears.
   */
  public final boolean isStarted() {
    return startFlag;
  }
}
