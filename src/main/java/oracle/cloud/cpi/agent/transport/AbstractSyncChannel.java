/*
 * Base for synchronous request-response channels: it stores a flag through isSaasFlag and
 * setSaasFlag and rejects receiving and asynchronous sending with UnsupportedOperationException,
 * so subclasses only supply the synchronous send path.
 */
package oracle.cloud.cpi.agent.transport;

import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;

public abstract class AbstractSyncChannel extends AbstractChannel{
    private boolean saasFlag;

    @Override
    public boolean isSaasFlag() {
        return saasFlag;
    }

    @Override
    public void setSaasFlag(boolean saasFlag) {
        this.saasFlag = saasFlag;
    }


    @Override
    public CpiMessage receive() throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CpiMessage receive(String destinationName) throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String send(CpiMessage cpiMessage) throws CpiException {
        throw new UnsupportedOperationException();
    }

    /**
     * A subclass that supports a timeout must override this; the default throws whatever the
     * timeout value is.
     */
    public CpiMessage syncSend(CpiMessage packet, int timeout) throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String send(byte[] data, Object dest) throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String send(byte[] data, String destinationName) throws CpiException {
        throw new UnsupportedOperationException();
    }
}
