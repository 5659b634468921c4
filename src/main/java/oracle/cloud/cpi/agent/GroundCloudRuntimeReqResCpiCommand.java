package oracle.cloud.cpi.agent;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMSource;

import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.util.CpiXmlUtils;
import oracle.tip.adapter.api.callout.redirect.CloudRedirectionCallout;
import oracle.tip.adapter.api.record.RecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.api.record.XMLRecordFactory;
import oracle.tip.adapter.fw.common.CloudRedirectionCalloutFactory;
import oracle.tip.adapter.fw.record.RecordElementImpl;
import oracle.tip.adapter.fw.record.XMLRecordFactoryImpl;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

/**
 * This class handles synchronous invocation. 
 * Inspects the header properties to determine next steps.
 * For synchronous invocation, convert the input message to a record and pass to the java callout service.
 * Use the java service to re-direct the request to the ground cloud adapter. 
 * 
 * Input : ACTIVATION_ID or COMPOSITE_NAME and ENDPOINT_NAME header properties
 * Input : Message
 * 
 * Design time processing
 * 1. None
 * 
 * Runtime processing
 * 1. Get the ground cloud activation using the activation id or the lookup key <composite name>-<endpoint name>
 * 2. Re-direct to ground cloud adapter and wait for the response record.
 * Output : The response record as String, or the error that occurred.
 *  
 */
public class GroundCloudRuntimeReqResCpiCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = 1828270321680102482L;
    private static final Logger LOGGER = Logger.getLogger(GroundCloudRuntimeReqResCpiCommand.class.getName());
    
    /**
     * Header that flags the payload type. When it is absent, the payload is treated as an XML
     * record.
     */
    private static final String HDR_PROP_XMLRECORD_BOOL = "XMLRECORD";
    /**
     * Header that supplies the record primary key. When it is absent, tracking.conversationId is
     * used.
     */
    private static final String PRIMARY_KEY = "endpoint.pk";

    public GroundCloudRuntimeReqResCpiCommand() {
        super(UUID.randomUUID().toString());
        setType(CpiCommandType.GROUND_CLOUD_RUNTIME_SYNC); 
    }

    @Override
    public void execute() {
        LOGGER.log(Level.INFO," {0} Command Executed...", "GroundCloudSyncReqResCpiCommand");
        if (isResponse()) {
            LOGGER.log( Level.INFO, " Processing {0} response...", "GroundCloudSyncReqResCpiCommand");
        }
        else {
            LOGGER.log( Level.INFO," Processing {0} request...", "GroundCloudSyncReqResCpiCommand");
            doRequest();
            setResponse(true);
        }
    }

    /**
     * Unlike the asynchronous command, the payload is set directly to the response String, to
     * null, or to the exception. It is not wrapped in a JcaCpiMessage.
     */
    private void doRequest() {
        try {
            JcaCpiMessage message = (JcaCpiMessage) getPayload();
            // Inspect the message header.
            String compName = (String) message.getHeaders().get("COMPOSITE_NAME");
            String endpointName = (String) message.getHeaders().get("ENDPOINT_NAME");
            String activationId = (String) message.getHeaders().get("ACTIVATION_ID");
            String primaryKey = (String) message.getHeaders().get(PRIMARY_KEY);
            long nativeSize = 0;
            if (message.getHeaders().get("NATIVE_SIZE")!=null ) {
                // NATIVE_SIZE is optional but must be a Long when present. A value of 0 or less
                // leaves the record size unset.
                nativeSize = (Long) message.getHeaders().get("NATIVE_SIZE");
            }
            //Lookup the CloudRedirectionCallout.
            CloudRedirectionCallout cloudRedirector = null;
            // ACTIVATION_ID takes precedence. Otherwise the key is "<composite>-<endpoint>", and a
            // missing name appears as "null" in the key.
            if(activationId != null) {
                cloudRedirector = CloudRedirectionCalloutFactory.INSTANCE.getCloudRedirectionCallout(activationId);
            }else {
                cloudRedirector = CloudRedirectionCalloutFactory.INSTANCE.getCloudRedirectionCallout(compName + "-" + endpointName);
            }
           
            //Identify message type from JCA CPI Message header. 
            Boolean isXMLRecord = Boolean.TRUE;
            
            //verify if listener was set. If null, return an exception.
            if (cloudRedirector.getMessageListener() == null) {
                // Checked before the payload is parsed. This is reported as a CpiException, which
                // is logged at INFO rather than SEVERE.
                throw new CpiException("Cloud re-director listener not yet ready to receive messages. This message would be displayed when the Managed Server is starting. The flow may have been deactivated or not properly activated.");
            }
            
            if(message.getHeaders().containsKey(HDR_PROP_XMLRECORD_BOOL)) {
                isXMLRecord = (Boolean) message.getHeaders().get(HDR_PROP_XMLRECORD_BOOL);
            }
            
            // Only an explicit FALSE in the XMLRECORD header rejects the message.
            if(!isXMLRecord) {
                throw new Exception("Non XMLRecord is not supported.");
            }

            //Create a XMLRecord from Message payload.
            
            if (LOGGER.isLoggable(Level.FINE))
                LOGGER.log(Level.FINE, "Request record as String --- " + (String) message.getData());
            
            // The data must be an XML string. Its root element is cast to the Oracle parser's
            // XMLElement.
            Document doc = CpiXmlUtils.convertStringToDocument((String)message.getData());
            XMLElement element = (XMLElement) doc.getDocumentElement();
            XMLRecordFactory recordFactory = new XMLRecordFactoryImpl();
            
            XMLRecord inRecord = recordFactory.createXMLRecord();
            RecordElement payload = new RecordElementImpl();
            payload.setData(new DOMSource(element));
            inRecord.setPayloadRecordElement(payload);
            if(nativeSize > 0) {
                inRecord.setSize(nativeSize);
            }
            
            if(primaryKey != null){
                inRecord.setPrimaryKey(primaryKey);
            }else {
                inRecord.setPrimaryKey((String)message.getHeaders().get("tracking.conversationId"));
            }
            
            //Send XMLRecord through the sync callout API
            XMLRecord outRecord = (XMLRecord)cloudRedirector.request(inRecord, null);
            // A null response record produces a null payload, not an error.
            if(outRecord != null) {
                // The response payload's DOM element is converted back to an XML string for the
                // reply.
                String recAsString = CpiXmlUtils.convertDocumentToString(outRecord.getPayloadRecordElement().getDataAsDOMElement());
                if (LOGGER.isLoggable(Level.FINE))
                    LOGGER.log(Level.FINE, "Response record as String --- " + recAsString);
                setPayload(recAsString);
            } else {
                setPayload(null);
            }
        }
        catch (CpiException cpex) {
            LOGGER.log(Level.INFO, cpex.getMessage());
            setPayload(cpex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error in performing synchronous request response invocation", ex);
            setPayload(ex);
        }
    }
}
