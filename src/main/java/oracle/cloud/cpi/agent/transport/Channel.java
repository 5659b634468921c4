/*
 * Contract shared by transport channels: lifecycle calls start, connect, stop and close, plus
 * sending and receiving by destination name; the inbound and sync bases reject the directions they
 * lack.
 */
package oracle.cloud.cpi.agent.transport;

import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;

public interface Channel {

    public void start() throws CpiException;

    public void connect() throws Exception;

    public void stop();

    public void close();

    public String send(byte[] data, String destinationName) throws CpiException;

    public CpiMessage receive(String destinationName) throws CpiException;

    public CpiMessage syncSend(CpiMessage packet, String destinationName) throws CpiException;


}
