package oracle.cloud.cpi.agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.AdapterRegistrationService;
import oracle.cloud.connectivity.services.AdapterRegistrationServiceImpl;
import oracle.cloud.connectivity.services.ApplicationTypesService;
import oracle.cloud.connectivity.services.ApplicationTypesServiceImpl;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

/**
 * 
 * This command is responsible for registering multiple 
 * custom connectors for new application request to invoke 
 * async agent.
 */
public class RegistrationCpiCommand extends AbstractCpiCommand {
  
  private static final long serialVersionUID = -2693111434005936522L;
  
  private static final Logger LOGGER = Logger.getLogger(RegistrationCpiCommand.class.getName());
  
  /**
   * Maps adapter name to the application type ID returned by registration. Only registrations that
   * succeed are added.
   */
  private HashMap appTypeIds = new HashMap();
  
  public RegistrationCpiCommand()  {
    super(UUID.randomUUID().toString());
    setType(CpiCommandType.DESIGN);
  }
  
  
  public Map getApplicationTypeIdMap(){
   return appTypeIds;
  }
  
  @Override
  public void execute() {

      LOGGER.log(Level.INFO, " {0} Command Executed...", new Object[] {"Registration"});
      
      if (isResponse()) {
          LOGGER.log(Level.INFO, " Processing {0} response...", new Object[] {"Registration"});
      } else {
          LOGGER.log(Level.INFO, " Processing {0} request...", new Object[] {"Registration"});
          doRequest();
          setResponse(true);
          // The payload is cleared after processing, so the registration results are kept only in
          // appTypeIds.
          setPayload(null);
      }
  }

 
  private void doRequest() {
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(new ByteArrayInputStream((byte[]) getPayload())) {
        // Only ArrayList and byte[] are resolved. Any other class in the stream fails with
        // InvalidClassException before it is instantiated.
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
          String name = desc.getName();
          if (!ArrayList.class.getName().equals(name)
              && !byte[].class.getName().equals(name)) {
            throw new InvalidClassException(name, "Unexpected class in registration payload");
          }
          return super.resolveClass(desc);
        }
      };
      // Each element is one cloud-adapter XML document. One that fails to parse comes back null
      // and is skipped, and the rest are still registered.
      for (byte[] configXml : (ArrayList<byte[]>) ois.readObject()){
          AdapterPluginConfig conf = convertToAdapterPluginConfig(configXml);
         if (conf != null){
            registerAdapterPlugin(conf);
         } 
      }
      
   
    } catch (IOException | ClassNotFoundException ex) {
      LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
    } finally {
      try {
        if (ois != null)
          ois.close();
      } catch (IOException ex) {
        LOGGER.log(Level.WARNING, ex.getMessage());
      }
    }
  }
  
  
  
    private void registerAdapterPlugin(AdapterPluginConfig config) {
    try {
      ApplicationTypesService applicationTypeService = new ApplicationTypesServiceImpl();
      AdapterRegistrationService regService =
        new AdapterRegistrationServiceImpl(applicationTypeService);
              
      config.setOnPremise(true);
      ApplicationType ptype = null;
        try {
        ptype =
                applicationTypeService.findApplicationTypeByName(config.getAdapterName());
        LOGGER.log(Level.INFO, "AppType with pluginid {0} already registered. onPremise = {1}",
                              new Object[] { config.getAdapterName(), ptype.isOnPremise() });
    } catch (PersistenceException ignore) { }
      // A type already registered as not on-premise is removed so that registerAdapter re-creates
      // it as on-premise. A removal failure is logged and registration is still attempted.
      if ((ptype != null) && !ptype.isOnPremise()) {
        try { 
          LOGGER.log(Level.INFO, "Updating already registered AppType {0} with onPremise value of {1}",
                               new Object[] { ptype, ptype.isOnPremise() });
          applicationTypeService.removeApplicationType(ptype.getName());
        } catch (Throwable ex) {
          LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
      }
      String applicationTypeId = regService.registerAdapter(config);
      appTypeIds.put(config.getAdapterName(), applicationTypeId);
    } catch (ConnectivityServiceException ex) {
      LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
    }

  }

  private AdapterPluginConfig convertToAdapterPluginConfig(byte[] configXml) {
    AdapterPluginConfig config = null;
    try {
        
      JAXBContext context = JAXBContext.newInstance(AdapterPluginConfig.class);
      Unmarshaller m = context.createUnmarshaller();
      ByteArrayInputStream bis = new ByteArrayInputStream(configXml);        
      // parse without DTDs or external entities
      XMLInputFactory xif = XMLInputFactory.newFactory();
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader xsr = xif.createXMLStreamReader(bis);
         // Unmarshalling from the restricted stream reader keeps those parser settings in force. A
         // parse error returns null.
         config = (AdapterPluginConfig)m.unmarshal(xsr);
         LOGGER.log(Level.INFO, "Plugin configuration unMarshall successful -- " + config);
    } catch (JAXBException | XMLStreamException ex) {
        LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
    } 
      return config;
  }
}
