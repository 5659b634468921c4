package oracle.cloud.cpi.common.core;

import java.util.HashMap;

/**
 * Creates CPI messages.
 */
public class CpiMessageFactory {

    public static CpiMessageFactory createCpiMessageFactory() {
        return new CpiMessageFactory();
    }

    /**
     * @return a new, empty JCA message
     */
    public JcaCpiMessage createJcaCpiMessage() {
        return new JcaCpiMessageImpl();
    }

    /**
     * Views a message as a JCA message: a JCA message is returned as it is, any other gets its headers, data
     * and type copied into a new JCA message.
     */
    public JcaCpiMessage createJcaCpiMessage(CpiMessage<?> message) {
        if (message instanceof JcaCpiMessage) {
            return (JcaCpiMessage) message;
        }
        JcaCpiMessage jcaMessage = createJcaCpiMessage();
        jcaMessage.setHeaders(new HashMap(message.getHeaders()));
        jcaMessage.setData(message.getData());
        jcaMessage.setMessageType(message.getMessageType());
        return jcaMessage;
    }
}
