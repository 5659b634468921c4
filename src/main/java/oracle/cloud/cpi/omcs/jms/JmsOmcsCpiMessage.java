package oracle.cloud.cpi.omcs.jms;

import javax.jms.Message;

import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.omcs.api.OmcsCpiMessage;

/**
 * A received or created JMS message as data, with the JMS message id as its id.
 */
public class JmsOmcsCpiMessage extends AbstractCpiMessage<Message> implements OmcsCpiMessage<Message> {

    private static final long serialVersionUID = 2960380616616216520L;

    @Override
    public void setId(String id) {
        super.setId(id);
    }

    @Override
    public Message getMessage() {
        return getData();
    }

    public void setMessage(Message message) {
        setData(message);
    }
}
