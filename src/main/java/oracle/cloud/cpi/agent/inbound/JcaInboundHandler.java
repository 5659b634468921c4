/*
 * Binds one on-premise inbound JCA endpoint to the cloud agent and manages that endpoint's life
 * cycle. activate finds the endpoint's .wsdl and .jca artifacts and builds a JCA binding service
 * in production or development runtime mode. It then registers a JcaGroundCloudListener on the
 * service and keeps the service in a map keyed by this handler's unique key. The listener turns
 * each inbound NormalizedMessage into a JcaCpiMessage with routing headers and hands it to the
 * agent, one-way through post or request-response through request, and converts any reply back
 * into a NormalizedMessage. Failures are rethrown as JCABindingException, marked retryable for
 * certain causes, and repeated agent errors can make the endpoint deactivate itself; rejected
 * messages can be written to a directory.
 */
package oracle.cloud.cpi.agent.inbound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.cpi.agent.CpiAgent;
import oracle.cloud.cpi.agent.CpiAgentFactory;
import oracle.cloud.cpi.agent.CpiAgentImpl;
import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.store.FileAgentStore;
import oracle.cloud.cpi.agent.store.StoreUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageFactory;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigDocument;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigType;
import oracle.integration.platform.blocks.adapter.fw.metadata.ConnectionFactoryType;
import oracle.tip.adapter.api.record.BaseRecord;
import oracle.tip.adapter.api.record.NativeRecord;
import oracle.tip.adapter.api.record.NativeRecordElement;
import oracle.tip.adapter.api.record.ObjectRecord;
import oracle.tip.adapter.api.record.RecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.api.record.XMLRecordFactory;
import oracle.tip.adapter.fw.record.NativeRecordElementImpl;
import oracle.tip.adapter.fw.record.NativeRecordImpl;
import oracle.tip.adapter.fw.record.RecordElementImpl;
import oracle.tip.adapter.fw.record.XMLRecordFactoryImpl;
import oracle.tip.adapter.sa.api.JCABindingEndpointContext;
import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.api.JCABindingFactory;
import oracle.tip.adapter.sa.api.JCABindingInterface;
import oracle.tip.adapter.sa.api.JCABindingListener;
import oracle.tip.adapter.sa.api.JCABindingService;
import oracle.tip.adapter.sa.api.NormalizedMessage;
import oracle.tip.adapter.sa.impl.JCABindingFactoryImpl;
import oracle.tip.adapter.sa.impl.JCABindingInterfaceImpl;
import oracle.tip.adapter.sa.impl.inbound.JCABindingActivationException;
import oracle.xml.jaxp.JXDocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class JcaInboundHandler {
    private static final Logger LOGGER = Logger.getLogger(JcaInboundHandler.class.getName());
    /**
     * Property key under which the agent's payload size threshold is passed to the binding
     * endpoint in createEndpointProperties.
     */
    private static String PAYLOAD_SIZE_THRESHOLD = "payloadSizeThreshold";
    /**
     * Only ever written under uniqueKey, so it holds at most this handler's one service; activate
     * treats a present entry as already active, and deactivate removes it.
     */
    private Hashtable<String, JCABindingService> activatedServices = new Hashtable<String, JCABindingService>();
    private String compositeName = null;
    private String endpointName = null;
    private ActivationObject activationObject = null;
    /**
     * Counts consecutive failed deliveries for this endpoint; canDeactivate increments it, while a
     * successful post, a successful request or any activate call that returns normally resets it
     * to zero. The listener reaches it through the enclosing instance.
     */
    private final AtomicInteger retryCount = new AtomicInteger();
    private String uniqueKey = null;
    /**
     * Static, so the async deactivation setting is read once and then shared by every handler in
     * the JVM; it stays null until the first CpiException reaches canDeactivate.
     */
    private static String isAsyncDeactivation = null;

    public JcaInboundHandler(ActivationObject activationObject) {
        this.activationObject = activationObject;
        // The key identifies this endpoint both in toString and as the map key for its service.
        this.uniqueKey = StoreUtils.getUniqueKey(activationObject);
    }

    public String toString() {
        return this.uniqueKey;
    }

    /**
     * Serializes a DOM node to XML text with a default identity Transformer; any failure,
     * including creating the transformer, is rethrown as ResourceException.
     */
    private String convertDocumentToString(Node doc) throws ResourceException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return result.getWriter().toString();
        } catch(Exception e) {
            throw new ResourceException(e);
        }
    }

    /**
     * Records that are not XMLRecord get XMLRECORD=false in the message headers before their
     * payload is extracted, so the receiver can tell a byte or object payload from an XML string;
     * XML records get no such header.
     */
    private Object extractPayload(Record rec, Map hdrMap) throws ResourceException {
        if (!XMLRecord.class.isInstance(rec))
            hdrMap.put("XMLRECORD", Boolean.FALSE);
        return extractPayload(rec);
    }

    /**
     * The payload form depends on the record type: an XMLRecord becomes its element serialized as
     * a String, a NativeRecord its raw byte array, and anything else is cast to ObjectRecord and
     * yields its object payload.
     */
    private Object extractPayload(Record rec) throws ResourceException {
        if (rec instanceof XMLRecord) {
            return convertDocumentToString(((XMLRecord) rec).getPayloadRecordElement().getDataAsDOMElement());
        } else if (rec instanceof NativeRecord) {
            return ((NativeRecord) rec).getNativePayloadRecordElement().getBytes();
        } else {
            return ((ObjectRecord) rec).getObjectPayloadRecordElement().getObjectPayload();
        }
    }

    /**
     * A native message gives a NativeRecord carrying both the byte array and the stream, and a DOM
     * message gives an XMLRecord wrapping the payload element in a DOMSource. A message that is
     * neither yields null.
     */
    private Record getInputRecord(NormalizedMessage message) throws Exception {
        XMLRecordFactory recordFactory = new XMLRecordFactoryImpl();
        Object record = null;
        if (message.isNative()) {
            NativeRecord nativeRecord = new NativeRecordImpl();
            NativeRecordElement nativeRecordElement = new NativeRecordElementImpl();
            nativeRecordElement.setBytes(message.getNativePayloadAsByteArray());
            nativeRecordElement.setInputStream(message.getNativePayload());            
            nativeRecord.setNativePayloadRecordElement(nativeRecordElement);
            record = nativeRecord;
            LOGGER.log(Level.INFO, "Native payload received ...");
        } else if (message.isDOM()) {
            record = recordFactory.createXMLRecord();
            RecordElement payload = new RecordElementImpl();
            payload.setData(new DOMSource(message.getPayload()));
            ((XMLRecord) record).setPayloadRecordElement(payload);   
            LOGGER.log(Level.INFO, "DOM payload received ...");
        }
        return (Record) record;
    }

    private Map extractHeaders(Record rec) {
        return ((BaseRecord) rec).getHeaderProperties();
    }

    private CpiMessage getJcaCpiMessage() throws ResourceException {
        return CpiMessageFactory.createCpiMessageFactory().createJcaCpiMessage();
    }

    private CpiAgent getAgentInstance() throws ResourceException {
        return CpiAgentFactory.INSTANCE.createCpiAgent();
    }

    /**
     * Returns early for an endpoint already in the map, resetting only retryCount. Any failure is
     * logged and rethrown as a JCABindingActivationException built from a copied cause chain.
     */
    public void activate() throws Exception {
        try {
            if(activatedServices.containsKey(uniqueKey)) {
                LOGGER.log(Level.INFO, "Endpoint already activated exiting ...");
                retryCount.set(0);
                return;
            }
            LOGGER.log(Level.INFO, "Endpoint activation called ...");
            
            // Artifacts are listed from this activation's location in the file store; a null or
            // empty listing leads to the missing-artifact error below.
            Path inboundArtifactsLocation = FileAgentStore.getArtifactsLocation(activationObject);
            List<Path> allArtifacts = FileActivationObject.listAllArtifacts(inboundArtifactsLocation);
            String wsdlUri = null;
            String jcaUri = null;
            
            // When several files share an extension, the last one listed wins for jcaUri or
            // wsdlUri.
            if (allArtifacts != null && !allArtifacts.isEmpty()) {
                for (Path p : allArtifacts) {
                    if (p.toString().endsWith(".jca")) {
                        jcaUri = p.toUri().toString();
                    } else if (p.toString().endsWith(".wsdl")) {
                        wsdlUri = p.toUri().toString();
                    }
                }
            }
            
            // Both artifacts are required; the specific reason is only logged, while the thrown
            // exception carries a generic text.
            if (wsdlUri == null || jcaUri == null) {
                LOGGER.log(Level.SEVERE, "Endpoint activation failed. Endpoint artifacts(wsdl or jca) are not available on premise.");
                throw new JCABindingActivationException("Endpoint activation failed. Please contact Oracle support if the problem persists.");
            }
            
            JCABindingFactory jcaFactory = JCABindingFactoryImpl.newInstance(wsdlUri, jcaUri);
            
            // Managed mode chooses production rather than development runtime mode below;
            // isManagedMode derives it from the connection factory location in the .jca file.
            boolean isManagedMode = isManagedMode(jcaUri);
            JCABindingInterface jcaInterface = jcaFactory.getJCABindingInterface();
            String interfaceName = ((JCABindingInterfaceImpl)jcaInterface).getPortTypeName();
            // Only the first operation of the port type is bound; any further operations get no
            // service.
            String operationName = jcaInterface.getJCABindingOperations()[0];
            
            if (isManagedMode) {
                jcaInterface.setRuntimeMode(JCABindingInterface.JcaRuntimeMode.MODE_PRODUCTION);
            } else {
                jcaInterface.setRuntimeMode(JCABindingInterface.JcaRuntimeMode.MODE_DEVELOPMENT);
            }
            
            JCABindingEndpointContext context = jcaFactory.createJCABindingEndpointContext();
            context.setEndpointProperties(createEndpointProperties(interfaceName, operationName));
            JCABindingService service = jcaInterface.createJCABindingService(operationName, context);
            // The listener is registered before create and activate, and the service is stored
            // only once both calls return, so a failed activation leaves no map entry and a later
            // activate call starts over.
            service.registerServiceListenerWithRejectionHandler(new JcaGroundCloudListener(this.activationObject));
            service.create();
            service.activate();
            activatedServices.put(uniqueKey, service);
            retryCount.set(0);
            LOGGER.log(Level.INFO, "Endpoint activation successful ...");            
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            throw createJCABindingActivationException(e);
        }
    }
    
    /**
     * Rebuilds the cause chain of e out of plain java.lang.Exception objects that keep each
     * message and stack trace, then wraps the holder in a JCABindingActivationException, so the
     * chain holds only JDK exception types. For example, an e with no cause gives holder caused by
     * Exception with e's message and stack.
     */
    private Exception createJCABindingActivationException(Exception e) {
        Exception stackHolder = new Exception();
        Throwable child = null;
        Exception parent = stackHolder;
            Throwable current = e;
        // Follows getCause links until a throwable has no cause; that throwable is copied as the
        // innermost cause and the loop stops.
        while(current != null) {
            child = current.getCause();
            if(child == null) {
                Exception childException = new Exception(current.getMessage());
                childException.setStackTrace(current.getStackTrace());
                parent.initCause(childException);
                break;
            }
            
            Exception childCopy = new Exception(child.getMessage());
            childCopy.setStackTrace(child.getStackTrace());
            parent.initCause(childCopy);
            parent = childCopy;
            current = child;    
            }
            return new JCABindingActivationException(stackHolder);
    }

    /**
     * Deactivates and closes the stored service, then drops it from the map; if either call
     * throws, the entry remains and the exception propagates. Does nothing when no service is
     * stored.
     */
    public void deactivate() throws Exception {
        JCABindingService service = activatedServices.get(uniqueKey);
        if(service != null) {
            LOGGER.log(Level.INFO, "Endpoint deactivated ...");
            service.deactivate();
            service.close();
            activatedServices.remove(uniqueKey);
        }
    }
    
    /**
     * Only deactivates, without closing or removing the services, so activateAllEndpoints can
     * later resume them; a failure on one service is logged and the loop goes on.
     */
    public void deactivateAllEndpoints() {
        Enumeration<JCABindingService> services = activatedServices.elements();
        while (services.hasMoreElements()) {
            JCABindingService service = services.nextElement();            
            if(service != null) {
                try {
                    service.deactivate();
                } catch(Exception e) {
                    LOGGER.log(Level.SEVERE, "Deactivation failed for - " + this.toString(), e);
                }
            }
        }
    }

    /**
     * Counterpart of deactivateAllEndpoints: reactivates each stored service, logging and skipping
     * any that fail.
     */
    public void activateAllEndpoints() {
        Enumeration<JCABindingService> services = activatedServices.elements();
        while (services.hasMoreElements()) {
            JCABindingService service = services.nextElement();            
            if(service != null) {
                try {
                    service.activate();
                } catch(Exception e) {
                    LOGGER.log(Level.SEVERE, "Activation failed for - " + this.toString(), e);
                }
            }
        }
    }

    /**
     * Empties the map and then drops it; afterwards activate, deactivate and both *AllEndpoints
     * methods would dereference null, so this must be the last call on the handler.
     */
    public void cleanup() {
        activatedServices.clear(); 
        activatedServices = null;
    }

    protected Properties createEndpointProperties(String interfaceName,String operationName){
        Properties endpointProperties = new Properties();
        // The millisecond suffix distinguishes the ids of successive activations of the same
        // interface and operation, as in PortType:op:<millis>.
        String someUniqueEndpointId = interfaceName + ":" + operationName+":"+System.currentTimeMillis();
        endpointProperties.put("endpoint.guid", someUniqueEndpointId);
        // Adapter retries are enabled for all errors with a count of Integer.MAX_VALUE
        // (2147483647) and an interval given as the string 15.
        endpointProperties.put("jca.retry.all", "true");
        endpointProperties.put("jca.retry.count", String.valueOf(Integer.MAX_VALUE));
        endpointProperties.put("jca.retry.interval", "15");
        String payloadSizeThreshold = this.getPayloadSizeThreshold();
        endpointProperties.put(PAYLOAD_SIZE_THRESHOLD, payloadSizeThreshold);
        return endpointProperties;
    }

    private String getAgentHome() {
        return CpiUtils.getAgentHome();
    }

    private String getDataHome() {
        return CpiUtils.getAgentDataHome();
    }

    private String getPayloadSizeThreshold() {
        return CpiUtils.getPayloadSizeThreshold();
    }
    
    /**
     * Defaults to managed (true), which a null or empty connection factory location or any parse
     * error leaves in place. The location cloud/CloudAdapter, matched ignoring case, forces
     * non-managed; any other location is managed only if JNDI can resolve it.
     */
    private boolean isManagedMode(String jcaFile){
        boolean flag = true;
        AdapterConfigDocument doc = null;
        
        try {
            // The artifact path arrives as a file URI string, so it is converted through URI to a
            // URL for the parser.
            doc = AdapterConfigDocument.Factory.parse(new URI(jcaFile).toURL());
            AdapterConfigType adapterConfig = doc.getAdapterConfig();
            ConnectionFactoryType connectionFactory = adapterConfig.getConnectionFactory();
            String jndi = connectionFactory.getLocation();
            if (jndi != null && !jndi.isEmpty()) {
                if (jndi.equalsIgnoreCase("cloud/CloudAdapter")) {
                    flag = false;
                } else {
                    flag = isAvailableFromContext(jndi);
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "File parsing encountered error {0}. Enabling managed mode for jca invocation...", e.getMessage());
        }
        
        return flag;
    }
    
    /**
     * A connection factory counts as available when a JNDI lookup on a new InitialContext
     * succeeds; any lookup or context error yields false. The context is closed whenever it was
     * created, with close failures ignored.
     */
    private boolean isAvailableFromContext(String jndi) {
        boolean flag = true;
        InitialContext context = null;
        
        try {
            context = new InitialContext();
            context.lookup(jndi);
        } catch(Exception e) {
            flag = false;
            LOGGER.log(Level.INFO, "Unable to locate connection factory in current context {0}. Enabling non-managed mode for jca invocation...", e.getMessage());
        } finally {
            if(context != null) {
                try {
                    context.close();
                } catch(Exception e) {
                    //ignore
                }
            }
        }
        
        return flag;
    }

    /**
     * Receives messages from the bound JCA service and forwards them to the cloud agent; it uses
     * the enclosing handler's retryCount, deactivate and record helpers, so each listener belongs
     * to one handler.
     */
    public class JcaGroundCloudListener implements JCABindingListener {        
        private ActivationObject activationObject;
            
        JcaGroundCloudListener(ActivationObject activationObject) {
            this.activationObject = activationObject;
        }

        /**
         * One-way delivery: an Exception returned by the agent is thrown like any other failure,
         * and only a normal return resets the failure count. Every failure ends in
         * handleException, which always throws.
         */
        @Override
        public void post(NormalizedMessage message) throws JCABindingException {            
            try {
                LOGGER.log(Level.INFO, "Endpoint Listener post (async request) method called ...");
                Object returnObject = executeMessage(message, "post");
                
                if(returnObject instanceof Exception) {
                    throw (Exception)returnObject;
                }
                else
                {
                    retryCount.set(0);
                }                
                LOGGER.log(Level.INFO, "Endpoint Listener Post method execution completed ...");                
            } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception during post method execution");                    
                    handleException(e);
            }
        }

        /**
         * Parses the agent's string response into a DOM with comments dropped; DOCTYPE
         * declarations are refused where the parser supports that feature, otherwise entity
         * references are at least not expanded.
         */
        private Document convertStringToDocument(String xmlStr) throws Exception {

            DocumentBuilderFactory factory = new JXDocumentBuilderFactory();
            factory.setIgnoringComments(true);
            // Refuse DOCTYPE declarations where the parser supports it
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                factory.setExpandEntityReferences(false);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xmlStr)));
        }

        /**
         * Builds the outgoing JcaCpiMessage from routing headers, then every property of the
         * inbound message, which overwrites any header of the same name, then the payload. A
         * method of post, ignoring case, calls the agent's post, and any other value calls
         * request. The agent's return value, which may be an Exception, is passed back unchanged.
         */
        private Object executeMessage(NormalizedMessage message, String method) throws Exception{
            Object retValue = null;
            JcaCpiMessage jcaCpiMessageObj = (JcaCpiMessage) getJcaCpiMessage();
            Map hdrMap = jcaCpiMessageObj.getHeaders();

            String fullEndpointId = this.activationObject.getEndpointId();

            if (fullEndpointId != null) {
                // The endpoint id must contain a '|' separator: comp|endpoint gives
                // COMPOSITE_NAME=comp and ENDPOINT_NAME=endpoint, and text after a second '|' is
                // ignored.
                String[] names= fullEndpointId.split(Pattern.quote("|"));
                hdrMap.put("COMPOSITE_NAME", names[0]);
                hdrMap.put("ENDPOINT_NAME",names[1]);
            }
            // The activation id is added even when the endpoint id is null.
            hdrMap.put("ACTIVATION_ID", this.activationObject.getActivationId());
            // add the message properties to the headers too         
            hdrMap.putAll(message.getProperties());                            
            Record inRecord = getInputRecord(message);
            Object payloadObj = extractPayload(inRecord, hdrMap);
            jcaCpiMessageObj.setData(payloadObj);
            CpiAgent cpiAgent = getAgentInstance();
            //Invoke on CPIAgent and return the response
            if(method.equalsIgnoreCase("post"))
                retValue = ((CpiAgentImpl)cpiAgent).post(jcaCpiMessageObj);
            else
                retValue = ((CpiAgentImpl)cpiAgent).request(jcaCpiMessageObj);
            return retValue;
        }
        /**
         * Same serialization as the enclosing handler's helper, but failures propagate unwrapped;
         * request uses it only to log XML responses.
         */
        public String convertDocumentToString(Node doc) throws Exception {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                StreamResult result = new StreamResult(new StringWriter());
                DOMSource source = new DOMSource(doc);
                transformer.transform(source, result);
                return result.getWriter().toString();
        }

        /**
         * Request-response delivery, where the reply's type picks the payload: a String is parsed
         * into a DOM element, a NativeRecord supplies its stream, an XMLRecord its DOM element,
         * and a returned Exception is thrown. Any other value, including null, returns the message
         * with no payload set.
         */
        @Override
        public NormalizedMessage request(NormalizedMessage message) throws JCABindingException {
            JCABindingFactory jcaFactory = null;
            NormalizedMessage nm = null;
            
            try {
                LOGGER.log(Level.INFO, "Endpoint Listener request (sync req-res) method called ...");                
                jcaFactory = JCABindingFactoryImpl.newInstance();
                nm = jcaFactory.createNormalizedMessage();
                Object retValue = executeMessage(message, "request");
                
                if (retValue instanceof String) {
                    LOGGER.log(Level.INFO, "Response record as String " + retValue);
                    Document doc = convertStringToDocument((String) retValue);
                    nm.setPayload(doc.getDocumentElement());
                } else if (retValue instanceof NativeRecord) {
                    LOGGER.log(Level.INFO, "Response record as NativeRecord" + retValue);
                    // The response's input stream itself is handed to the message, not a copy of
                    // its bytes.
                    nm.setNativePayload(((NativeRecord) retValue).getNativePayloadRecordElement().getInputStream());
                } else if (retValue instanceof XMLRecord) {
                    LOGGER.log(Level.INFO, "Response record as XML" + retValue);
                    LOGGER.log(Level.INFO, "Response record as String --- " + convertDocumentToString(((XMLRecord) retValue).getPayloadRecordElement().getDataAsDOMElement()));
                    nm.setPayload(((XMLRecord) retValue).getPayloadRecordElement().getDataAsDOMElement());
                } else if (retValue instanceof Exception) {
                    LOGGER.log(Level.INFO, "Response record as Exception" + retValue);
                    throw (Exception)retValue;
                }
                
                // Reached whenever no exception was thrown, including for a null or unrecognized
                // response, so those also reset the failure count.
                retryCount.set(0);
                LOGGER.log(Level.INFO, "Object returned is --- " + retValue);
                
                if (retValue != null) {
                    LOGGER.log(Level.INFO, "Object type of returned is --- " + retValue.getClass().toString());
                }
                
                LOGGER.log(Level.INFO, "Endpoint Listener request method execution completed ...");
            } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception during request method execution");
                    handleException(e);
            }
            return nm;
        }
        
        /**
         * Errors other than CpiException are only logged, while a CpiException goes through
         * canDeactivate, which may sleep and, after enough consecutive failures, deactivate the
         * endpoint. Either way the error is rethrown as a JCABindingException, flagged retryable
         * when its cause chain holds a recognized messaging error.
         */
        private void handleException(Exception e) throws JCABindingException {
            if(!isCpiException(e)) {
                LOGGER.log(Level.SEVERE, "Exception during execution", e);
            } else if(canDeactivate(e)) {
                performDeactivation();
            }
            
            JCABindingException jce =  new JCABindingException(e);
            if (checkForMessagingRetriableException(jce)) {
                LOGGER.log(Level.INFO, "Exception encountered, marking it as a re-triable exception", e);
                jce.setIsRetryable(true);
            }
            
            throw jce;
        }
        
        /**
         * With async deactivation on, it sleeps the calling thread 30 seconds and never
         * deactivates. Otherwise the first ten consecutive failures each sleep 30 seconds and
         * return false: old counts 0 to 9 pass the check, so the eleventh failure in a row returns
         * true without sleeping. Errors while reading the setting fall through to the count check.
         */
        private boolean canDeactivate(Exception e) {            
            try {
                // read the async deactivation setting once
                if (isAsyncDeactivation == null) {
                    // The lock is this listener instance, so it only serializes first reads made
                    // through the same listener.
                    synchronized (this) {
                        isAsyncDeactivation = CpiUtils.isAsyncDeactivation();
                    }
                }
                
                // Boolean.valueOf yields true only for the text true, ignoring case; a null
                // setting counts as false.
                if (Boolean.valueOf(isAsyncDeactivation)) {
                    sleepLocalPollerThread(30000);
                    return false;
                }
            }
            catch(Exception e1){
            }
            
            // getAndIncrement compares the old value, so the counter keeps growing after the limit
            // until a success resets it.
            if(retryCount.getAndIncrement() < 10) {
                LOGGER.log(Level.INFO, "Exception during message processing. Integration might be deactivated at ICS side. Retry attempt "+ retryCount, e);
                sleepLocalPollerThread(30000);
                return false;
            }
            
            return true;
        }
        
        /**
         * An interrupt ends the sleep early, and catching it leaves the thread's interrupted
         * status cleared.
         */
        private void sleepLocalPollerThread(long time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e1) {
                // intentional ignore
            }
        }

        private boolean isCpiException(Exception e) {
            return (e instanceof CpiException);
        }  
        
        /**
         * Calls the enclosing handler's deactivate, which deactivates, closes and unregisters the
         * service; a failure there is only logged so that handleException still throws the
         * original error.
         */
        private void performDeactivation() {
            try {
                LOGGER.log(Level.INFO, "Deactivating the endpoint");
                deactivate();
            } catch(Exception e1) {
                LOGGER.log(Level.INFO, "Exception during deactivation of the endpoint", e1);
            }            
        }
        
    /**
     * Walks the cause chain starting at e's cause and returns true at the first throwable whose
     * class name contains OmcsException or AQRetriableException. Since handleException passes a
     * JCABindingException wrapping the original error, that error is checked first; wrapper to X
     * to AQRetriableException gives true.
     */
    private boolean checkForMessagingRetriableException(Exception e) {
        Throwable causeException = null;

        // Get the first cause of the top level exception
        causeException = e.getCause();

        while (causeException != null) {

            if (causeException.getClass().getName().contains("OmcsException") ||
                causeException.getClass().getName().contains("AQRetriableException")) {
                return true;
            } else {
                // Get the next Throwable in the exception chain
                causeException = causeException.getCause();
            }
        }
        return false;
    }

        /**
         * Initialization callback; it only logs.
         */
        public void onInit() throws JCABindingException {
            LOGGER.log(Level.INFO, "JCAInboundHandler OnInit invoked");            
        }
        
        /**
         * Fatal errors are only logged; the service stays in the handler's map.
         */
        public void onFatalError(Throwable exception) {
            LOGGER.log(Level.SEVERE, "onFatalError invoked", exception);
        }

        /**
         * Native rejections are never stored here; throwing hands the rejection back to the
         * adapter.
         */
        public void onReject(InputStream nativeInstance, Throwable reason) {
            LOGGER.log(Level.SEVERE, "onReject invoked", reason);
            throw new RuntimeException("onReject called, throwing back the exception for adapter handling", reason);
        }

        /**
         * Writes a rejected message to disk only when its handleRejection property is exactly true
         * and rejectionDir is non-blank; otherwise it throws so the adapter handles the rejection.
         * The file is named rejectionFileName_<random UUID>, or just the UUID when no name is set,
         * so repeated rejections get distinct files. Any write failure surfaces as a
         * RuntimeException.
         */
        public void onReject(NormalizedMessage message, Throwable reason) {
            LOGGER.log(Level.SEVERE, "onReject invoked", reason);
            String rejDirStr = (String)message.getProperty("rejectionDir");
            String handleRejection = (String)message.getProperty("handleRejection");
            if("true".equals(handleRejection) && rejDirStr != null && !rejDirStr.trim().equals("")){
                try{
                File rejectionDir = null;

                try {
                    rejectionDir = new File(rejDirStr);
                    // The result of mkdirs is not checked; the writability test below rejects a
                    // directory that is missing or not writable.
                    if(!rejectionDir.exists())
                        rejectionDir.mkdirs();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in creating Rejection Directory");
                }
                //Permission check
                if(Files.isWritable(rejectionDir.toPath()) == false){
                    LOGGER.log(Level.SEVERE, "Rejection Directory does not have write access.");
                    throw new RuntimeException("Rejection Directory does not have write access.");
                }
                String fileName = (String)message.getProperty("rejectionFileName");

                if(fileName != null)
                    fileName = fileName + "_" + generateGUID();
                else
                    fileName = generateGUID();

                // A message that is neither native nor DOM is written nowhere, and the method
                // returns normally.
                if (message.isNative()) {
                    storeRejectedMessage(rejDirStr, fileName, message.getNativePayload());
                }
                else if (message.isDOM()) {
                    // The whole owner document of the payload element is serialized, not only the
                    // element itself.
                    Document document = message.getPayload().getOwnerDocument();
                    DOMSource source = new DOMSource(document);
                    TransformerFactory tFactory = TransformerFactory.newInstance() ;
                    Transformer transformer = tFactory.newTransformer() ;
                    File file = new File(rejDirStr + File.separator + fileName);
                    file.createNewFile();
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                        StreamResult result = new StreamResult(outputStream); 
                        transformer.transform(source,result);
                    } finally {
                        try {outputStream.close(); } catch(Exception e) {}
                    }
                }
            }catch(RuntimeException e){
                // The permission failure above is rethrown as is, while checked errors from file
                // creation or transformation are wrapped below.
                LOGGER.log(Level.SEVERE, "Runtime Exception in writing the rejected message. Root cause " + e.getLocalizedMessage());
                throw e;
            }catch (Exception e){
                LOGGER.log(Level.SEVERE, "Exception in writing the rejected message. Root cause " + e.getLocalizedMessage());
                throw new RuntimeException("Exception in writing the rejected message", e);
            }
            }else
            throw new RuntimeException("onReject called, throwing back the exception for adapter handling", reason);
        }

        private String generateGUID() {
            return UUID.randomUUID().toString();
        }

        /**
         * Copies the stream into dir/fileName in 4096-byte chunks until read returns a count of
         * zero or less; createNewFile does not fail on an existing file, and the input stream is
         * left open for the caller.
         */
        private void storeRejectedMessage(String dir, String fileName, InputStream is) throws IOException {
            OutputStream outputStream = null;
            try {
                File file = new File(dir + File.separator + fileName);
                file.createNewFile();
                outputStream = new FileOutputStream(file);
                int len;
                byte[] buf = new byte[4096];
                while ((len = is.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                }
            }
        }

    }             
}
