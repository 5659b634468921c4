/*
 * Answers a request, carried as a Properties payload, for data about custom adapter plugins known
 * to the AdapterRegistrationService: either the list of registered plugin IDs or, for one plugin,
 * its rewritten configuration plus a small jar built from it. doRequest reads the cmd property and
 * gets the service through a connectivity context, which is reused from
 * ConnectivityServiceContextHolder or created and stored there. For a plugin lookup it finds the
 * plugin jar from its deployment URL, rewrites the configuration, and copies that configuration
 * and the plugin's resource bundle files into a temporary jar whose bytes are returned. The
 * result, or any exception raised on the way, becomes the command's payload.
 */
package oracle.cloud.cpi.agent;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.EndpointLocation;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.services.AdapterRegistrationService;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.util.NLSUtil;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

/**
 *
 * This class is responsible for registering the custom adapter plugins in 
 * multiple invoke async agent for new application..
 */
public class RegisterCustomAdapterCommand extends AbstractCpiCommand {
    
    private static final long serialVersionUID = -2179607987474032486L;
    
    private static final Logger LOGGER =
                Logger.getLogger(RegisterCustomAdapterCommand.class.getName());
    
    /**
     * Each instance gets a random UUID as its command id and is typed as REGISTER_CUSTOM_ADAPTER.
     */
    public RegisterCustomAdapterCommand()  {
        super(UUID.randomUUID().toString());
        setType(CpiCommandType.REGISTER_CUSTOM_ADAPTER);
    }
    
    @Override
    public void execute() {
        LOGGER.log(Level.INFO, "[{0}] Command Executed",
                                           "RegisterCustomAdapterCommand".intern());
        // A command whose response flag is already set is only logged; otherwise the request runs
        // and the flag is set, so the same object then carries the result as its response.
        if (isResponse()) {
            LOGGER.log(Level.INFO, "Processing [{0}] command response",
                "RegisterCustomAdapterCommand".intern());
        } else {
            LOGGER.log(Level.INFO, "Processing [{0}] command request", 
                "RegisterCustomAdapterCommand".intern());
            doRequest();
            setResponse(true);
        }
    }
    
    /**
     * This method initializes the Connectivity Service Context.
     * @return 
     */
    private ConnectivityServiceContext initializeServiceContext() {
        ConnectivityServiceContext serviceContext = 
                    ConnectivityServiceContextHolder.getContext();
        // Only a context missing from the holder is built, with no arguments but the in-memory DAO
        // factory, and stored so later calls on this thread of control reuse it.
        if (serviceContext == null) {
            serviceContext =
                    new ConnectivityServiceContext(
                            null, null,
                            CloudConnectivityDAOFactory.DEFAULT_IN_MEMORY_FACTORY);
            // Dynamic deployment is turned off only for a context created here; an existing
            // context keeps its own setting.
            serviceContext.setContextObject("sdk.enableDynamicDeployment", false);
            serviceContext.setContextObject("CONVERT_NLS_TOKEN", Boolean.TRUE);
            ConnectivityServiceContextHolder.setContext(serviceContext);
        } else {
            // NLS token conversion is switched on in both branches, so a reused context behaves
            // the same as a new one for the NLSUtil call in updatePluginConfig.
            serviceContext.setContextObject("CONVERT_NLS_TOKEN", Boolean.TRUE);
        }
        return serviceContext;
    }
    
    /**
     * This method is responsible for retrieving the connectivity adapter reg
     * ID service for Register Custom adapter command.
     * @return AdapterRegistrationService
     * @throws Exception 
     */
    private AdapterRegistrationService getAdapterRegistrationService() throws Exception {
        // A new factory is built per call on top of the shared context, so each lookup sees the
        // same registration state held by that context.
        ConnectivityServiceContext serviceContext = initializeServiceContext();
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
        return factory.getAdapterRegistrationService();
    }
    
    /**
     * This method is responsible for executing the custom adapter command.
     * It will be used to get all custom adapter plugins, plugin xml and 
     * all adapter required content.
     */
    private void doRequest() {
        Object result = null;
        Map<String, Object> responseMap = new HashMap<String, Object>();
        try {
            // A payload that is not a Properties object fails this cast, and the exception is
            // reported through the catch block like any other failure.
            Properties props = (Properties) getPayload();
            CpiUtils.filterPropertiesMap(props);
            LOGGER.log(Level.FINER,
                    "Properties used for Register Custom Adapter Command creation {0}",
                    props);
            String command = (String) props.get("cmd");
            if (!CommonUtils.isNull(command)) {
                // The cmd value is matched ignoring case; a value that matches neither branch
                // leaves result null, so the payload becomes null.
                if (command.equalsIgnoreCase("getAllPlugins")) {
                    AdapterRegistrationService arService = getAdapterRegistrationService();
                    List<String> pluginIDs = arService.getRegisteredPluginIDs();
                    result = pluginIDs;
                } else if (command.equalsIgnoreCase("getAdapterPluginConfig")) {
                    AdapterRegistrationService arService = getAdapterRegistrationService();
                    String pluginId = (String) props.get("pluginID");
                    if (!CommonUtils.isNull(pluginId)) {
                        // The ID is lowercased for both the config lookup and the deployment-path
                        // map, while error messages keep the caller's spelling.
                        String adapterPluginId = pluginId.toLowerCase();
                        AdapterPluginConfig adapterPluginConfig = 
                            arService.findAdapterPluginConfig(adapterPluginId);
                        String exceptionMsg = 
                            MessageFormat.format("Unable to find adapter with pluginId {0}. " +
                            "Please make sure connectivity agent is restarted after plugin jar " +
                            "is placed in agenthome/thirdparty/adapters folder.",pluginId);
                        // The message is built before the check but only thrown when no config is
                        // registered for the lowercased ID.
                        if(adapterPluginConfig == null) {
                          throw new Exception(exceptionMsg);  
                        }
                        String deploymentPath = arService.getAdapterDeploymentPaths().get(adapterPluginId);
                        // The deployment path is a URL to the plugin's cloud-adapter.xml inside
                        // its jar; see getPluginJarPath for how the jar file is derived from it.
                        Path pluginJarPath = getPluginJarPath(deploymentPath);
                        String pluginJarName = getPluginJarName(pluginJarPath);
                        // The config must be updated before it is serialized, so the returned XML
                        // and the copy written into the jar carry the proxy factory, the proxy UI
                        // provider and the on-premise endpoint location.
                        updatePluginConfig(adapterPluginConfig);
                        String pluginConfigAsString = adapterPluginConfig.toContentString();
                        String pluginBundlePath = getPluginBundlePath(adapterPluginConfig);
                        // The jar name doubles as the temporary file name and as the
                        // cloudAdapterName returned to the caller.
                        byte[] pluginContent = getCustomAdapterContent(pluginConfigAsString,
                            pluginJarPath, pluginJarName, pluginBundlePath);
                        responseMap.put("adapterConfig", pluginConfigAsString);
                        responseMap.put("adapterContent", pluginContent);
                        responseMap.put("cloudAdapterName", pluginJarName);
                        result = responseMap;
                    } else {
                        throw new Exception("pluginId cannot be null or empty");
                    }
                }
            } else {
                throw new Exception("command cannot be null or empty");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} remote call execution failed with exception {1}",
                new Object[] {
                "RegisterCustomAdapterCommand", ex.getMessage()
                });
            Logger.getLogger(RegisterCustomAdapterCommand.class.getName()).log(Level.SEVERE,
                null, ex);
            result = ex;
        }
        LOGGER.log(Level.INFO, "Response received from {0} remote call execution",
            new Object[] {
            "RegisterCustomAdapterCommand"
            });
        LOGGER.log(Level.FINEST, "Response from {0} remote call execution {1}",
            new Object[] {
            "RegisterCustomAdapterCommand", result
            });
        setPayload(result);
    }
    
    /**
     *  This method is responsible for updating the plugin configuration.
     * @param adapterPluginConfig
     */
    private void updatePluginConfig(AdapterPluginConfig adapterPluginConfig){
        // Converts NLS tokens in place, then overwrites the factory and UI provider classes with
        // the fixed proxy implementations and limits endpoints to on-premise.
        NLSUtil.convertNLSTokens(adapterPluginConfig);
        adapterPluginConfig.setAdapterFactoryClassName("oracle.cloud.adapter.custom.connector.designtime.ProxyServiceAdapterFactory");
        adapterPluginConfig.setWebUIProviderClass("oracle.cloud.adapter.custom.connector.ui.ProxyServiceAdapterUIProvider");
        adapterPluginConfig.setSupportedEndpointsLocation(EndpointLocation.ON_PREMISE);
    }
    
    /**
     * This method is responsible for preparing the custom adapter jar
     * content on the filesystem and returning the same to agent client
     * for deployment to cloud.
     * @param adapterPluginConfigAsString
     * @param pluginJarPath
     * @param pluginJarName
     * @param bundleFilePath
     * @return byte[]
     * @throws Exception
     */
    private byte[] getCustomAdapterContent(final String adapterPluginConfigAsString, Path pluginJarPath, String pluginJarName,
        String bundleFilePath) throws Exception {
        // The temporary jar takes the plugin jar's file name, so a stale file from an earlier run
        // is deleted first and the zip file system below starts empty.
        Path shellJarPath = new File(CommonUtils.getICSTmpDir("") + File.separator + pluginJarName).toPath();
        Files.deleteIfExists(shellJarPath);
        String jarPrefix = "jar:";
        String filePrefix = "file:";

        // A zip file system needs a jar: URI; a path such as /tmp/x.jar yields file:/tmp/x.jar,
        // which becomes jar:file:/tmp/x.jar.
        String shellJarPathAsString = shellJarPath.normalize().toUri().toURL().toString();
        if (shellJarPathAsString.startsWith(filePrefix)) {
            shellJarPathAsString = jarPrefix.concat(shellJarPathAsString);
        } else {
            shellJarPathAsString = jarPrefix.concat(filePrefix).concat(shellJarPathAsString);
        }

        URI uri = URI.create(shellJarPathAsString);
        Map<String, String> env = new HashMap<String, String>();
        env.put("create", "true");
        // With create set to true the zip provider creates the jar file if it does not exist.
        final FileSystem shellJar = FileSystems.newFileSystem(uri, env);
        FileSystem pluginJar = null;
        try {
            // The plugin jar is opened read-side as its own zip file system and walked from its
            // single root.
            pluginJar = FileSystems.newFileSystem(pluginJarPath, null);
            Path root = pluginJar.getRootDirectories().iterator().next();
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

                    String fileName = file.getFileName().toString();
                    String filePath = file.toAbsolutePath().toString();

                    // Paths are absolute inside the plugin jar, such as
                    // /META-INF/cloud-adapter.xml, and reusing that string in the shell jar keeps
                    // the same layout.
                    if (fileName.equals("cloud-adapter.xml")) {
                        Path pathInZipfile = shellJar.getPath(filePath);
                        Files.createDirectories(pathInZipfile.getParent());
                        Files.write(pathInZipfile, adapterPluginConfigAsString.getBytes());
                    } else if (bundleFilePath != null &&
                                    fileName.endsWith(".properties") &&
                                    filePath.contains(bundleFilePath)) {
                        // For a bundle path com/acme/Msgs, entries such as
                        // /com/acme/Msgs_fr.properties match and are copied; all other entries are
                        // skipped.
                        Path pathInZipfile = shellJar.getPath(filePath);
                        Files.createDirectories(pathInZipfile.getParent());
                        Files.copy(file, pathInZipfile, StandardCopyOption.REPLACE_EXISTING);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } finally {
            // The shell jar is closed here as well, because the zip provider writes its entries to
            // disk on close; the bytes are read only after this block.
            if (pluginJar != null) {
                pluginJar.close();
            }
            if (shellJar != null) {
                shellJar.close();
            }
        }

        byte [] shellJarContent = Files.readAllBytes(shellJarPath);
        // The temporary jar is removed once read, so only the returned byte array remains.
        Files.deleteIfExists(shellJarPath);
        return shellJarContent;
    }
       
    /**
     * This method is responsible for fetching the 
     * plugin bundle path from the plugin jar for
     * resource bundles.
     * @param adapterPluginConfig
     * @return String
     */
    private String getPluginBundlePath(AdapterPluginConfig adapterPluginConfig) {
        String bundleFilePath = null;
        // A null or empty resource bundle name yields null, which makes getCustomAdapterContent
        // copy no properties files.
        if (adapterPluginConfig.getResourceBundle() != null) {
            String resBundle = adapterPluginConfig.getResourceBundle();
            if (!CommonUtils.isNull(resBundle)) {
                // Dots become slashes, so com.acme.Msgs turns into com/acme/Msgs for matching
                // entry paths.
                bundleFilePath = resBundle.replaceAll("[.]", "/");
            }
        }
        return bundleFilePath;
    }
    
    /**
     * This method is responsible for fetching the 
     * plugin or adapter jar path from file system.
     * @param deploymentPath
     * @return Path
     * @throws Exception
     */
    private Path getPluginJarPath(String deploymentPath) throws Exception {
        URL pluginURL = new URL(deploymentPath);
        String pluginUrlString = pluginURL.toURI().toString();
        // For jar:file:/opt/p.jar!/META-INF/cloud-adapter.xml, cutting two characters before the
        // entry name drops the "!/" and leaves jar:file:/opt/p.jar; a URL without that entry makes
        // substring throw.
        String pluginJarString = pluginUrlString.substring(
            0, pluginUrlString.indexOf("META-INF/cloud-adapter.xml") - 2);
        // Dropping everything through the first colon removes the jar: scheme, leaving
        // file:/opt/p.jar for the File constructor.
        pluginJarString = pluginJarString.substring(
            pluginJarString.indexOf(":") + 1);
        File pluginJarFile = new File(URI.create(pluginJarString));
        return pluginJarFile.toPath();
    }
    
    /**
     * This method is responsible for returning the plugin
     * jar name.
     * @param pluginJarPath
     * @return String
     */
    private String getPluginJarName(Path pluginJarPath) {
        String pluginJarPathStr = pluginJarPath.toString();
        // Takes the text after the last separator, so /opt/p.jar gives p.jar.
        return pluginJarPathStr.substring(pluginJarPathStr.lastIndexOf(
                File.separator) + 1);
    }
}
