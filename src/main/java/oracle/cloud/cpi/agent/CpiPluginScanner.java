/*
 * Collects the adapter plugin configurations found by AdapterRegistrationService and packs them
 * into one byte array for registration. Scanning happens once, in the constructor: each
 * AdapterPluginConfig is marshalled to XML with JAXB and its bytes kept in a list.
 * getAdapterPluginConfigs then writes that whole list with Java serialization, returning null when
 * nothing was collected or writing fails.
 */
package oracle.cloud.cpi.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.cloud.connectivity.services.AdapterRegistrationService;
import oracle.cloud.connectivity.services.AdapterRegistrationServiceImpl;
import oracle.cloud.connectivity.services.ApplicationTypesService;
import oracle.cloud.connectivity.services.ApplicationTypesServiceImpl;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

public class CpiPluginScanner {
   
    private static final Logger LOGGER = Logger.getLogger(CpiPluginScanner.class.getName()); 
     
    /**
     * One XML byte array per config that marshalled successfully, in scan order.
     */
    private ArrayList<byte[]> data = new ArrayList<>();
    
    public CpiPluginScanner() {
        // Each new scanner scans again; results are not shared between instances.
        scanAdapterPluginConfigs();
    }    

    private void scanAdapterPluginConfigs() {
        try {
            ApplicationTypesService service = new ApplicationTypesServiceImpl();
            AdapterRegistrationService reg = new AdapterRegistrationServiceImpl(service);
            // A ConnectivityServiceException here ends the whole scan with the list still empty.
            List<AdapterPluginConfig> configs = reg.scanAdapters();
            String adapterName = "";
            for (AdapterPluginConfig config : configs) {
                adapterName = config.getAdapterName();
                LOGGER.info("Plugin DisplayName = "
                    + config.getDisplayName());
                ByteArrayOutputStream os = null;
                try {
                    os = new ByteArrayOutputStream();
                    JAXBContext context =
                        JAXBContext.newInstance(AdapterPluginConfig.class);
                    Marshaller m = context.createMarshaller();
                    m.marshal(config, os);
                    // A config that fails to marshal is logged and skipped, and the remaining ones
                    // are still processed.
                    process(os);
                } catch (JAXBException ex) {
                    Logger.getLogger(CpiPluginScanner.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException ex) {
                            Logger.getLogger(CpiPluginScanner.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        } catch (ConnectivityServiceException ex) {
            Logger.getLogger(CpiPluginScanner.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void process(ByteArrayOutputStream stream){
        data.add(stream.toByteArray());
    }
    
    public byte[] getAdapterPluginConfigs() {
        // An empty list yields null, which the caller treats as nothing to register.
        if (!data.isEmpty()) {
            ObjectOutputStream objOstream=null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                objOstream = new ObjectOutputStream(baos);
                // The result is an ArrayList of byte arrays, so the receiver must deserialize it
                // as such and then unmarshal each entry as XML.
                objOstream.writeObject(data);
                byte[] bArray = baos.toByteArray();                
                // The finally block still closes the object stream before this value is returned.
                return bArray;
                
            } catch (IOException ex) {
                Logger.getLogger(CpiPluginScanner.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                try {
                    objOstream.close();
                } catch (IOException ex) {
                    Logger.getLogger(CpiPluginScanner.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return null;     
    }
}
