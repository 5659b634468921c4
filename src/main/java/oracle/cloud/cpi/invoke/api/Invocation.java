package oracle.cloud.cpi.invoke.api;

import java.io.ByteArrayInputStream;

import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;
import oracle.cloud.cpi.common.util.CpiXmlUtils;
import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.api.NormalizedMessage;
import oracle.tip.adapter.sa.impl.JCABindingFactoryImpl;

/**
 * Invokes the outbound JCA endpoint a message names. The message data is an XML string or native bytes; a failure
 * of the endpoint is thrown as an exception caused by the {@link JCABindingException}.
 */
public class Invocation {

    /**
     * @return the endpoint's answer as a JCA message with the request's headers
     */
    public Object executeReqRes(JcaCpiMessage message) throws Exception {
        NormalizedMessage answer;
        try {
            answer = JcaReferenceCache.INSTANCE.getJCABindingReference(message).request(toNormalizedMessage(message));
        } catch (JCABindingException e) {
            throw new CpiException("Outbound endpoint invocation failed", e);
        }
        JcaCpiMessage response = new JcaCpiMessageImpl();
        response.getHeaders().putAll(message.getHeaders());
        response.setData(answer.isDOM() ? CpiXmlUtils.convertDocumentToString(answer.getPayload())
                         : answer.getNativePayloadAsByteArray());
        return response;
    }

    /**
     * Sends the message to the endpoint, without answer.
     */
    public void execute(CpiMessage message) throws Exception {
        JcaCpiMessage jcaMessage = (JcaCpiMessage) message;
        try {
            JcaReferenceCache.INSTANCE.getJCABindingReference(jcaMessage).post(toNormalizedMessage(jcaMessage));
        } catch (JCABindingException e) {
            throw new CpiException("Outbound endpoint invocation failed", e);
        }
    }

    private static NormalizedMessage toNormalizedMessage(JcaCpiMessage message) throws Exception {
        NormalizedMessage nm = JCABindingFactoryImpl.newInstance().createNormalizedMessage();
        Object data = message.getData();
        if (data instanceof byte[]) {
            nm.setNativePayload(new ByteArrayInputStream((byte[]) data));
        } else {
            nm.setPayload(CpiXmlUtils.convertStringToDocument((String) data).getDocumentElement());
        }
        return nm;
    }
}
