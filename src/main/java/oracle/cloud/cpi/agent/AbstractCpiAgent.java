/*
 * Base lifecycle for an agent that receives commands over a transporter. The constructor fixes the
 * agent id, then builds a command bus holding the agent itself and a distributed executor that
 * wraps the transporter. The transporter type depends on what CpiUtils.isAQBackend() answers at
 * construction time. start() and shutdown() ask that question again and cast the transporter to
 * match, so the answer must not change over the agent's life.
 */
package oracle.cloud.cpi.agent;

import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.audit.AuditEvent;
import oracle.cloud.cpi.agent.audit.AuditType;
import oracle.cloud.cpi.agent.audit.JDKLoggerAuditor;
import oracle.cloud.cpi.agent.framework.CpiCommandBus;
import oracle.cloud.cpi.agent.framework.CpiCommandExecutor;
import oracle.cloud.cpi.agent.framework.CpiCommandExecutorListener;
import oracle.cloud.cpi.agent.framework.CpiTransporter;
import oracle.cloud.cpi.agent.transport.CpiAgentAQTransporter;
import oracle.cloud.cpi.agent.transport.CpiAgentTransporter;
import oracle.cloud.cpi.agent.transport.DistributedCpiCommandExecutorOmcs;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * Abstract class to implement the agent life cycle.
 */
public abstract class AbstractCpiAgent
  implements CpiCommandExecutor, CpiAgent, CpiAgentLifecycle {

  private static final Logger LOGGER =
    Logger.getLogger(AbstractCpiAgent.class.getName());
  private static final JDKLoggerAuditor AUDITOR = JDKLoggerAuditor.getInstance();

  protected final CpiCommandBus commandBus;
  protected final CpiTransporter transporter;

  protected final String id;
  protected boolean startFlag;

  protected AbstractCpiAgent() {
    // A null id makes the other constructor generate a random UUID.
    this(null);
  }

  protected AbstractCpiAgent(String id) {
    if (id == null) {
      // The same id is later passed as both identifiers of the transporter.
      this.id = UUID.randomUUID().toString();
    } else {
      this.id = id;
    }
    commandBus = new CpiCommandBus();
    // The agent is placed on the bus before the transporter exists; the distributed executor is
    // added only at the end of the constructor.
    commandBus.addCommandExecutor(this);
    if (!CpiUtils.isAQBackend()) {
      // Both constructor arguments are this.id, so the transporter's two identifiers are always
      // equal.
      transporter = new CpiAgentTransporter(this.id, this.id);
    } else {
      transporter = new CpiAgentAQTransporter(this.id, this.id, commandBus);
    }
    LOGGER.log(Level.INFO, "Created transport {0} with id {1} for agent {2}",
               new Object[] {transporter, this.id, this.id});
    // The distributed executor needs the finished transporter, so it must be registered after the
    // backend branch above.
    commandBus.addCommandExecutor(new DistributedCpiCommandExecutorOmcs(transporter));
  }

  public void start() {
    LOGGER.log(Level.INFO, "Starting agent {0}.", this.id);
      // Both audit events are emitted before listening begins, so they are logged even if listen()
      // fails.
      AUDITOR.audit(AuditEvent.toAuditEvent("Starting agent instance", AuditType.START,
        Collections.singletonMap("Agent Instance Id", this.id)));
      AUDITOR.audit(AuditEvent.toEnvironmentAuditEvent(Collections.emptyMap()));
      // The cast here must match the branch the constructor took, or it throws ClassCastException.
      if (CpiUtils.isAQBackend()) {
          LOGGER.log(Level.INFO, "Starting AQ Transporter");
          ((CpiAgentAQTransporter) transporter).listen();
      } else {
          LOGGER.log(Level.INFO, "Starting OMCS Transporter");
          ((CpiAgentTransporter) transporter).listen();
      }
      // The flag is set only once listen() has returned without throwing.
      startFlag = true;
  }

  public void shutdown() {
    LOGGER.log(Level.INFO, "Stopping agent {0}.", this.id);
    AUDITOR.audit(AuditEvent.toAuditEvent("Stopping agent", AuditType.STOP,
      Collections.singletonMap("Agent Instance Id", this.id)));
    // The flag is cleared before the transporter is stopped, so a failing stop() still leaves the
    // agent reported as stopped.
    startFlag = false;
    if (!CpiUtils.isAQBackend()) {
      ((CpiAgentTransporter) transporter).stop();
    } else {
      ((CpiAgentAQTransporter) transporter).stop();
    }
  }

  /**
   * Listeners are not stored, so this call has no effect.
   */
  public void addListener(CpiCommandExecutorListener listener) {

  }

  public String getId() {
    return id;
  }
}
