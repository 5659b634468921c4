/*
 * Round-trips CPI messages through serialize and load. It checks that a command wrapped in a
 * header keeps its source, ID, type and payload, that data of a class the loader refuses fails,
 * and that no bytes load no message. It also covers compress and uncompress in CpiUtils and the
 * JCA view the factory builds over a message.
 */
package oracle.cloud.cpi.common.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.InvalidClassException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import oracle.cloud.cpi.agent.AbstractCpiCommand;
import oracle.cloud.cpi.agent.HealthCheckCpiCommand;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.agent.util.CpiUtils;

import org.junit.Test;

public class CpiMessageTest {

    @Test
    public void commandSurvivesSerialization() throws Exception {
        AbstractCpiCommand command = new HealthCheckCpiCommand();
        Properties props = new Properties();
        props.setProperty("AGENT_INSTANCE_ID", "agent-1");
        command.setPayload(props);
        CpiMessage message = new CpiMessageImpl();
        message.getHeaders().put("COMMAND", new RemoteCpiCommand("transporter-1", command));

        // The header holds a RemoteCpiCommand that wraps a HealthCheckCpiCommand, so both have to
        // survive serialization for the casts below to work.
        CpiMessage loaded = AbstractCpiMessage.load(AbstractCpiMessage.serialize(message));

        RemoteCpiCommand remote = (RemoteCpiCommand) loaded.getHeaders().get("COMMAND");
        AbstractCpiCommand copy = (AbstractCpiCommand) remote.getWrappedCommand();
        assertEquals(message.getId(), loaded.getId());
        assertEquals("transporter-1", remote.getSource());
        assertEquals(command.getId(), copy.getId());
        assertEquals(CpiCommandType.HEALTH, copy.getType());
        assertEquals(props, copy.getPayload());
    }

    @Test(expected = InvalidClassException.class)
    public void classMessagesDontCarryIsRefused() throws Exception {
        CpiMessage message = new CpiMessageImpl();
        message.setData(new Date());
        AbstractCpiMessage.load(AbstractCpiMessage.serialize(message));
    }

    @Test
    public void noBytesLoadNoMessage() throws Exception {
        // An empty array loads as null rather than throwing.
        assertNull(AbstractCpiMessage.load(new byte[0]));
    }

    @Test
    public void compressionRoundTripAndFlag() throws Exception {
        byte[] data = "a payload a payload a payload".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, CpiUtils.uncompress(CpiUtils.compress(data), true));
        // With the flag false, uncompress returns the very array it was given, unchanged.
        assertSame(data, CpiUtils.uncompress(data, false));
    }

    @Test
    public void jcaViewKeepsHeadersAndData() {
        CpiMessage<Object> message = new CpiMessageImpl();
        message.getHeaders().put(JcaCpiMessage.JCA_LOCATION, "file:/tmp/a.jca");
        message.setData("data");
        JcaCpiMessage jca = CpiMessageFactory.createCpiMessageFactory().createJcaCpiMessage(message);
        assertEquals("file:/tmp/a.jca", jca.getJcaLocation());
        assertEquals("data", jca.getData());
        // Passing a message that is already a JcaCpiMessage returns the same object rather than a
        // new view.
        assertSame(jca, CpiMessageFactory.createCpiMessageFactory().createJcaCpiMessage(jca));
    }
}
