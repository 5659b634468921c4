/* Stand-in for the integrations the OIC server runs behind the agent's inbound endpoints: every message that reaches
   the cloud redirection callout is kept as a file under <oic.stub.home>/integration, and a request is answered with
   <reply> holding the request's document. */
package stubs.oic;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import oracle.cloud.cpi.common.util.CpiXmlUtils;
import oracle.tip.adapter.api.callout.redirect.CloudRedirectionListener;
import oracle.tip.adapter.api.record.RecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.fw.record.RecordElementImpl;
import oracle.tip.adapter.fw.record.XMLRecordFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * keep() saves each payload as time-counter.xml, where the shared counter keeps names apart within
 * one millisecond, and returns that payload element; onRequest deep-copies it into a new
 * document's reply element and returns that as the answer record's payload.
 */
class IntegrationListener implements CloudRedirectionListener {

    private static final Logger LOGGER = Logger.getLogger(IntegrationListener.class.getName());

    private final AtomicLong count = new AtomicLong();

    @Override
    public void onMessage(XMLRecord record) throws Exception {
        keep(record);
    }

    @Override
    public XMLRecord onRequest(XMLRecord record) throws Exception {
        Element request = keep(record);
        Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        reply.appendChild(reply.createElement("reply")).appendChild(reply.importNode(request, true));
        XMLRecord answer = new XMLRecordFactoryImpl().createXMLRecord();
        RecordElement payload = new RecordElementImpl();
        payload.setData(new DOMSource(reply.getDocumentElement()));
        answer.setPayloadRecordElement(payload);
        return answer;
    }

    private Element keep(XMLRecord record) throws Exception {
        Element payload = record.getPayloadRecordElement().getDataAsDOMElement();
        Path dir = Files.createDirectories(Paths.get(System.getProperty("oic.stub.home", "target/oic-stub"), "integration"));
        Path file = dir.resolve(System.currentTimeMillis() + "-" + count.incrementAndGet() + ".xml");
        Files.write(file, CpiXmlUtils.convertDocumentToString(payload).getBytes(StandardCharsets.UTF_8));
        LOGGER.log(Level.INFO, "Integration received {0}", file);
        return payload;
    }
}
