package oracle.cloud.cpi.omcs.api;

import javax.jms.Message;

import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * A CPI message carrying a messaging service (JMS) message.
 */
public interface OmcsCpiMessage<T extends Message> extends CpiMessage<T> {

    void setId(String id);

    T getMessage();
}
