package oracle.cloud.cpi.omcs.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

import oracle.cloud.cpi.common.core.CpiMessageType;
import oracle.cloud.cpi.omcs.api.OmcsCpiMessage;

/**
 * A received or created JMS message, with the JMS message id as its id.
 */
public class JmsOmcsCpiMessage implements OmcsCpiMessage<Message> {

    private static final long serialVersionUID = 2960380616616216520L;

    private String id;
    private Map headers = new HashMap();
    private transient Message message;
    private CpiMessageType messageType;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    @Override
    public Message getData() {
        return message;
    }

    @Override
    public void setData(Message data) {
        this.message = data;
    }

    @Override
    public Map getHeaders() {
        return headers;
    }

    @Override
    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    @Override
    public CpiMessageType getMessageType() {
        return messageType;
    }

    @Override
    public void setMessageType(CpiMessageType messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return "JmsOmcsCpiMessage[" + id + "]";
    }
}
