/*
 * Base class for channels. It keeps a disabled flag and a SaaS flag, and leaves every send,
 * synchronous send and receive variant to subclasses. A new channel starts disabled until
 * setDisabled(false) is called.
 */
package oracle.cloud.cpi.agent.transport;

import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;

public abstract class AbstractChannel implements Channel {
  
  /**
   * Volatile, so a flag change made by one thread is seen by others without locking.
   */
  private volatile boolean isDisabled = true;
  private volatile boolean saasFlag;
  public AbstractChannel() {
  }
  public boolean isDisabled() {
    return isDisabled;
  }
  
  public void setDisabled(boolean isDisabled) {
    this.isDisabled = isDisabled;
  }
  
  public boolean isSaasFlag() {
    return saasFlag;
  }
  
  public void setSaasFlag(boolean saasFlag) {
    this.saasFlag = saasFlag;
  }

  public abstract CpiMessage syncSend(CpiMessage cpiMessage) throws CpiException;
  @Override
  public abstract CpiMessage syncSend(CpiMessage cpiMessage, String destinationName) throws CpiException;

  public abstract CpiMessage receive() throws CpiException;

  @Override
  public abstract CpiMessage receive(String destinationName) throws CpiException;

  /**
   * Overloads the String-destination send below. A call such as send(data, "x") picks the String
   * version, since it is the more specific match.
   */
  public abstract String send(byte[] data, Object dest) throws CpiException;

  public abstract String send(CpiMessage cpiMessage) throws CpiException;

  @Override
  public abstract String send(byte[] data, String destinationName) throws CpiException;
}
