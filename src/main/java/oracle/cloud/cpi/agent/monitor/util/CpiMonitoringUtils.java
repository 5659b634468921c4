/*
 * Gathers static helpers for agent monitoring: loading a properties file from a home directory or
 * the classpath, converting intervals between time units, filtering custom properties, and reading
 * or updating agent definitions and instances through the connectivity services. Each store access
 * builds a fresh ConnectivityServiceFactory over the default JPA DAO factory. It logs persistence
 * and connectivity service exceptions rather than rethrowing them, so callers see null, false or
 * zero counts instead. Status writes push the in-memory group holders' statuses into the store,
 * then clear their update flags in the shared monitoring data handler. Status refresh tasks run on
 * one shared cached thread pool.
 */
package oracle.cloud.cpi.agent.monitor.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentDefinitionStatus;
import oracle.cloud.connectivity.AgentDefinitionType;
import oracle.cloud.connectivity.AgentInstance;
import oracle.cloud.connectivity.AgentInstanceStatus;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.AgentDefinitionService;
import oracle.cloud.connectivity.services.AgentInstanceService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.cpi.agent.monitor.AgentMonitoringScheduler;
import oracle.cloud.cpi.agent.monitor.AgentMonitoringStatusUpdateService;
import oracle.cloud.cpi.agent.monitor.MonitoringSchedulerFactory;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentGroupStatusHolder;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentMonitoringDataHandler;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentMonitoringDataHandlerFactory;
import oracle.cloud.cpi.agent.monitor.message.AgentCustomProperties;
import oracle.cloud.cpi.agent.monitor.message.AgentCustomPropertiesFactory;
import oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData;
import oracle.cloud.cpi.agent.monitor.tester.DataPrinter;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.CpiMessage;

public class CpiMonitoringUtils {
	private static final Logger LOGGER = Logger.getLogger(CpiMonitoringUtils.class.getName());
	
	/**
	 * Creates threads on demand and reuses idle ones, so each submitted status update can run
	 * without waiting for earlier ones.
	 */
	private static ExecutorService monitoringExecutorService =  Executors.newCachedThreadPool();

	
	/**
	 * Resolves the file under the home directory first and tries the context class loader only
	 * when no home property is set. Anything missing or unreadable yields an empty Properties,
	 * with the IOException logged at FINEST.
	 */
	public static Properties getPropertyFile(String fileName){
	      Properties props = new Properties();
	      URI fileUrl = null;
		  boolean loadAsStream = false;
	      try{
	    	  try {
	    		  // A set home property always yields a path, even if the file is absent there;
	    		  // FileReader then fails and the classpath is not tried.
	    		  fileUrl = getFileUrl(fileName);
	    	  }catch(InvalidPathException ipe) {
	    		  // Fall back to the context class loader when no home directory is configured
	    		  URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(fileName);
	    		  if(resourceUrl != null) {
	    			  fileUrl = resourceUrl.toURI();
	    			  // A resource inside a jar has a jar: URI that new File cannot accept, so it
	    			  // is read with getResourceAsStream instead.
	    			  if(fileUrl.toString().startsWith("jar")) {
	    				  loadAsStream = true;
	    			  }
	    		  }
	    	  }
	    	  
	      }catch (URISyntaxException e) {
    		  LOGGER.log(Level.WARNING, null, e);
	      }
	      // Stays null when the classpath lookup also found nothing, which leaves the returned
	      // Properties empty.
	      if(fileUrl != null) {
		      try {  
		    	  if(loadAsStream) {
		    		  try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName)) {
		    			  props.load(is);
		    		  }
		    	  }else {
		    		  try (FileReader reader = new FileReader(new File(fileUrl))) {
		    			  props.load(reader);
		    		  }
		    	  }
	      	  } catch (IOException e) { 
	      		  LOGGER.log(Level.FINEST, e.getMessage()); 
	      	  }
	      }
	      
	      return props;
	  }
	  
	/**
	 * On premise the path is agent home, then agent/config, then fileName; otherwise it is
	 * domain.home, then resources, then fileName, joined with the platform separator. With home H
	 * and "/" as the separator, on premise gives H/agent/config/fileName. A missing home throws
	 * InvalidPathException naming the property, which getPropertyFile treats as its signal to try
	 * the classpath.
	 */
	public static URI getFileUrl(String fileName) {
		String propAgentHome = null;
		String propDir = null;
		String homeName = null;
		if(CpiUtils.isOnPremise()) {
			propAgentHome = CpiUtils.getAgentHome();
			propDir = "agent" + System.getProperty("file.separator") + "config";
			homeName = "cloud.cpi.agent.home";
		}else {
			propAgentHome = System.getProperty("domain.home");
			propDir = "resources";
			homeName = "domain.home";
		}
		if(propAgentHome == null) {
		      throw new InvalidPathException("System property " + homeName + " not found", "Unable to construct the file path");		     
		}
		
	      return Paths.get(propAgentHome + System.getProperty("file.separator")
									+ propDir + System.getProperty("file.separator")
									+ fileName).toUri();
	}

	  /**
	   * The raw cast lets the Properties entries be copied into a new HashMap, so callers can
	   * change the result without touching the Properties; key and value types are not checked.
	   */
	  public static Map<String, String> getPropertiesAsMap(Properties properties) {
		  return new HashMap<String, String>((Map)properties);
	  }  
	  
	  /**
	   * Sums the free bytes of every file-system root and divides by 1024^3 with integer division,
	   * which truncates. For example, 5,905,580,032 free bytes gives 5 and the text "5 GB".
	   */
	  public static String calculateAvailableSpace() {
		  final File[] roots = File.listRoots();			
		    long totalFreeSpace = 0L;
		    for (File root: roots) {
		    	totalFreeSpace += root.getFreeSpace();
		    }
		    long totalCapacityinGB = totalFreeSpace/(1024*1024*1024);
		    return String.valueOf(totalCapacityinGB).concat(CpiMonitoringConstants.DELIMITER_SPACE).concat(CpiMonitoringConstants.CAPACITY_UNITS);
	  }
	  
	  /**
	   * Divides a millisecond difference by the milliseconds in one scheduler unit and truncates
	   * to int. For example, 150,000 ms in MINUTES gives 150000 / 60000 = 2. NANOSECONDS and
	   * MICROSECONDS multiply through TimeUnit instead, and SECONDS keeps the divisor of 1000.
	   */
	  public static int convertTimstampDifferenceToSchedulerUnits(Long timeInmillis, TimeUnit schedulerTimeUnits) {
		  int timeDiffDivisor = 1000;
		  switch(schedulerTimeUnits){
		  case NANOSECONDS: return (int) TimeUnit.MILLISECONDS.toNanos(timeInmillis);
		  case MICROSECONDS: return (int) TimeUnit.MILLISECONDS.toMicros(timeInmillis);
		  // 1000 / 1000 leaves a divisor of 1, so milliseconds come back unchanged.
		  case MILLISECONDS: timeDiffDivisor = timeDiffDivisor/1000;
					break;
		  case MINUTES: timeDiffDivisor = timeDiffDivisor*60;
		  					break;
		  case HOURS: timeDiffDivisor = timeDiffDivisor*60*60;
					break;
		  case DAYS: timeDiffDivisor = timeDiffDivisor*60*60*24;
					break;
		  case SECONDS:
		  default: break;
		  
		  }
		  return (int)(timeInmillis/timeDiffDivisor); 
	  }
	  
	  /**
	   * Converts through TimeUnit for each unit; for example, 10 MINUTES gives 600,000.
	   * Sub-millisecond units truncate toward zero, so 500 MICROSECONDS gives 0. Every TimeUnit
	   * constant has its own case, so the Long.MAX_VALUE default is not reached by any of them.
	   */
	  public static long convertPurgeIntervalToMillis(int purgeInterval, TimeUnit schedulerTimeUnits) {
		  
		  switch(schedulerTimeUnits){
		  case NANOSECONDS: return TimeUnit.NANOSECONDS.toMillis(purgeInterval);
		  case MICROSECONDS: return TimeUnit.MICROSECONDS.toMillis(purgeInterval);
		  case MILLISECONDS: return purgeInterval;
		  case MINUTES: return TimeUnit.MINUTES.toMillis(purgeInterval);
		  case HOURS: return TimeUnit.HOURS.toMillis(purgeInterval);
		  case DAYS: return TimeUnit.DAYS.toMillis(purgeInterval);
		  case SECONDS: return TimeUnit.SECONDS.toMillis(purgeInterval);
		  default: return Long.MAX_VALUE;
		  }
	  
	  }
	  
	  /**
	   * Multiplies the interval by the milliseconds in one unit: 15 SECONDS gives 15,000 and 2
	   * HOURS gives 7,200,000. Nanosecond and microsecond intervals go through TimeUnit and
	   * truncate.
	   */
	  public static long convertSchedulerUnitIntervalToMillis(long interval, TimeUnit schedulerTimeUnits) {
		  long timeDiffDivisor = 1000;
		  switch(schedulerTimeUnits){
		  case NANOSECONDS: return TimeUnit.NANOSECONDS.toMillis(interval);
		  case MICROSECONDS: return TimeUnit.MICROSECONDS.toMillis(interval);
		  // A value divided by itself is 1, so millisecond intervals come back unchanged.
		  case MILLISECONDS: timeDiffDivisor = timeDiffDivisor/timeDiffDivisor;
					break;
		  case MINUTES: timeDiffDivisor = timeDiffDivisor*60;
		  					break;
		  case HOURS: timeDiffDivisor = timeDiffDivisor*60*60;
					break;
		  case DAYS: timeDiffDivisor = timeDiffDivisor*60*60*24;
					break;
		  case SECONDS: 
		  default: break;
		  
		  }
		  return interval*timeDiffDivisor; 
	  }
	  
	  /**
	   * Filtering works on a HashMap copy, so the Properties passed in keeps all its entries. Only
	   * keys with the custom-property prefix reach the AgentCustomProperties object from the
	   * factory.
	   */
	  public static AgentCustomProperties readCustomProperties(Properties properties){
		  AgentCustomProperties agentCustomProperties = AgentCustomPropertiesFactory.getInstance().getAgentCustomProperties();
		  Map<String, String> customPropertiesMap = filterCustomProperties(getPropertiesAsMap(properties));
		  agentCustomProperties.setCustomPropertiesMap(customPropertiesMap);
		  return agentCustomProperties;
	  }
	  
	  /**
	   * Collects the non-matching keys first and removes them afterwards, because removing during
	   * keySet iteration would throw ConcurrentModificationException. The given map is changed in
	   * place and returned.
	   */
	  private static Map<String, String> filterCustomProperties( Map<String, String> propertyMap){
		  List<String> keyList = new ArrayList<String>();
		  for(String key : propertyMap.keySet()) {
			  if(!key.startsWith(CpiMonitoringConstants.AGENT_CUSTOM_PROP_PREFIX)) {
				  keyList.add(key);
			  }
		  }
		  for(int i=0; i<keyList.size(); i++) {
			  propertyMap.remove(keyList.get(i));
		  }
		  return propertyMap;
	  }
	  
	  /**
	   * Returns true when any CONNECTIVITY-type definition has at least one instance, and keeps
	   * looping after the first hit. A null definition list, which means the lookup failed, gives
	   * false. A service exception part-way through returns whatever was found before it.
	   */
	  public static boolean checkIfConnectivityAgentsExists() {
		  DataPrinter.print("Checking if connectivity agents are available");
		  boolean hasInstances = false;
		  List<AgentDefinition> adList = getAllAgentDefinitions();
		  AgentInstanceService ais = getAgentInstanceService();
		  List<AgentInstance> aiList = null;
		  try {
			  if(adList != null && adList.size() > 0 ) {
				  for(AgentDefinition ad : adList) {
					   if(ad.getType().equals(AgentDefinitionType.CONNECTIVITY)){
						   aiList = ais.findAllAgentInstanceByAgentDefinitionId(ad.getId()); 
						   if(aiList!= null && aiList.size() > 0 ) {
							   hasInstances = true;
						   }
					  }
				  }
			  }
		  }catch(PersistenceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }catch (ConnectivityServiceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }
		  DataPrinter.print("Are connectivity agents available: " + hasInstances);		  
		  return hasInstances;
	  }

	  
	  /**
	   * Casts the message payload directly, so a payload of any other type throws
	   * ClassCastException.
	   */
	  public static AgentPropertiesData getAgentPropertiesFromMessage(CpiMessage message) {
		  return (AgentPropertiesData)message.getData();
	  }
	  
	  /**
	   * For each group holder, writes every instance's status when the agents flag is set and the
	   * group's status when the group flag is set. Instances or definitions not found are reported
	   * and skipped. After each group, both flags are cleared on the matching holder in the shared
	   * data handler. A persistence or service exception ends the whole pass, so later groups stay
	   * unwritten with their flags still set.
	   */
	  public static void updateAgentStatusInConfigFwk(Map<String, AgentGroupStatusHolder> agentsToUpdateInConfigFwkMap) {
		  ConnectivityServiceFactory factory = getConnectivityServiceFactory();
		  
		  try {
			  AgentInstanceService ais = factory.getAgentInstanceService();
			  DataPrinter.print("AgentInstanceService from factory: " + ais);
			  AgentDefinitionService ads = factory.getAgentDefinitionService();
			  DataPrinter.print("AgentDefinitionService from factory: " + ads);
			  for (String agentGroupId : agentsToUpdateInConfigFwkMap.keySet()) {
				  AgentGroupStatusHolder agsHolder = agentsToUpdateInConfigFwkMap.get(agentGroupId);
				  Map<String, String> agentsMap = agsHolder.getCurrentAgentStatusMap();
				  if(agsHolder.isUpdateAgentsStatus()) {
					  for (String agentInstanceId : agentsMap.keySet()) {
						   String newAgentStatus = agentsMap.get(agentInstanceId);
						   AgentInstance agentInstance = ais.findAgentInstanceById(agentInstanceId);
						   // The status text is mapped to ACTIVE or UNAVAILABLE before parsing;
						   // null and INACTIVE both map to UNAVAILABLE.
						   AgentInstanceStatus status = AgentInstanceStatus.valueOf(convertAgentStatus(newAgentStatus, false));
						   if(agentInstance != null) {
							   agentInstance.setStatus(status);
							   agentInstance.setLastUpdatedDate(new Date());
							   DataPrinter.print("Updating AgentInstance " + agentInstanceId + " with Status " +    status);
							   ais.updateAgentInstance(agentInstance);
						   }else {
							   DataPrinter.print("AgentInstance not found with Id " + agentInstanceId);
						   }
						  
					  }
				  }
					  
				  if(agsHolder.isUpdateGroupStatus()) {
					  AgentDefinition ad = ads.findAgentDefinitionById(agentGroupId);
					  AgentDefinitionStatus status = AgentDefinitionStatus.valueOf(convertAgentStatus(agsHolder.getCurrentStatus(), true));
					  if(ad != null) {
						  ad.setStatus(status);
						  DataPrinter.print("Updating AgentDefinition " + agentGroupId + " with Status " +  status);
						  ads.updateAgentDefinition(ad);
					  }else {
						  DataPrinter.print("AgentDefinition not found with Id " + agentGroupId);
					  }
					  
				  }
				  // Runs for every group in the map, including one with neither flag set, and only
				  // after that group's writes have succeeded.
				  updateInMemoryCurrentAgentStatusGroup(agentGroupId);
			  }
		  }catch(PersistenceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }catch (ConnectivityServiceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }
	  }
	  
	  /**
	   * Clears both flags on the holder stored in the handler's current map, then puts the holder
	   * and map back. A group absent from that map is left untouched.
	   */
	  private static void updateInMemoryCurrentAgentStatusGroup(String agentGroupId) {
		AgentMonitoringDataHandler handler = AgentMonitoringDataHandlerFactory.getInstance().getAgentMonitoringDataHandler();
		Map<String, AgentGroupStatusHolder> agentGroupStatusMap = handler.getCurrentAgentGroupStatusMap();
		AgentGroupStatusHolder agsHolder = agentGroupStatusMap.get(agentGroupId);
		if(agsHolder != null) {
			agsHolder.setUpdateGroupStatus(false);
			agsHolder.setUpdateAgentsStatus(false);
			agentGroupStatusMap.put(agentGroupId, agsHolder);
			handler.setCurrentAgentGroupStatusMap(agentGroupStatusMap);
		}
	}

	/**
	 * A new context and factory are built on every call; nothing here is cached between calls.
	 */
	private static ConnectivityServiceFactory getConnectivityServiceFactory() {
		  /* Instantiate the ConnectivityServiceContext instance
		  (specifies which cloud connectivity and identity data access object 
		  components are being used):  
		  - CloudConnectivityDAOFactory.DEFAULT_FACTORY specifies the default JPA
		  connectivity DAO
		  - passing null for the identity DAO (indicating that no identity DAO is being used) */
		  ConnectivityServiceContext context = new ConnectivityServiceContext(
		  null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
		  //Instantiate the ConnectiviyServiceFactory using the context instance
		  return new ConnectivityServiceFactory(context);
	}
	  
	  /**
	   * Any non-null status other than INACTIVE, ignoring case, becomes AVAILABLE for definitions
	   * or ACTIVE for instances; null or INACTIVE becomes UNAVAILABLE. For example, "inactive"
	   * with isAgentDefinition false gives the text of AgentInstanceStatus.UNAVAILABLE.
	   */
	  private static String convertAgentStatus(String agentStatus, boolean isAgentDefinition) {
		  if(isAgentDefinition) {
			  if(agentStatus != null &&  !agentStatus.equalsIgnoreCase(CpiMonitoringConstants.STATUS_INACTIVE)) {
				  return AgentDefinitionStatus.AVAILABLE.toString();
			  }else {
				  return AgentDefinitionStatus.UNAVAILABLE.toString();
			  }
		  }else {
			  if(agentStatus != null && !agentStatus.equalsIgnoreCase(CpiMonitoringConstants.STATUS_INACTIVE)) {
				  return AgentInstanceStatus.ACTIVE.toString();
			  }else {
				  return AgentInstanceStatus.UNAVAILABLE.toString(); 
			  }
		  }
	  }
	  /**
	   * Returns null, not an empty list, when the lookup throws.
	   */
	  private static List<AgentDefinition> getAllAgentDefinitions() {
		  ConnectivityServiceFactory factory = getConnectivityServiceFactory();
		  List<AgentDefinition> adList = null;
		  try {
			  AgentDefinitionService ads = factory.getAgentDefinitionService();
			  adList = ads.findAllAgentDefinition();
		  }catch(PersistenceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }catch (ConnectivityServiceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }
		  return adList;
	  }
	  
	  /**
	   * Returns null when the lookup throws; otherwise it returns whatever the service found for
	   * that id.
	   */
	  public static AgentDefinition getAgentDefinition(String agentGroupId) {
		  ConnectivityServiceFactory factory = getConnectivityServiceFactory();
		  AgentDefinition agentDefinition = null;
		  try {
			  AgentDefinitionService ads = factory.getAgentDefinitionService();
			  agentDefinition = ads.findAgentDefinitionById(agentGroupId);

		  }catch(PersistenceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }catch (ConnectivityServiceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }
		  return agentDefinition;
	  }
	  
	  /**
	   * Gives true only for CONNECTIVITY; EXECUTION and any other type give false.
	   */
	  public static boolean isConnectivityAgent(AgentDefinition agentDefinition) {
		  boolean connectivity = false;
		  if(agentDefinition.getType().equals(AgentDefinitionType.CONNECTIVITY)){
			  connectivity = true;
		  }else if(agentDefinition.getType().equals(AgentDefinitionType.EXECUTION)) {
			  connectivity = false;  
		  }
		  
		  return connectivity;
		  
	  }
	  /**
	   * Decides from the group id alone, with no store lookup: any non-empty id other than
	   * EXECUTION_AGENT_GROUP, ignoring case, counts as connectivity.
	   */
	  public static boolean isConnectivityAgent(String agentGroupId) {
		  return  (agentGroupId != null && !agentGroupId.isEmpty() && !agentGroupId.equalsIgnoreCase("EXECUTION_AGENT_GROUP"));
	  }
	  
	  /**
	   * Returns null if the factory cannot supply the service.
	   */
	  private static AgentInstanceService getAgentInstanceService() {
		  ConnectivityServiceFactory factory = getConnectivityServiceFactory();
		  AgentInstanceService ais = null;
		  try {
			  ais = factory.getAgentInstanceService();
		  }catch(ConnectivityServiceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }
		  return ais;
		  
	  }
	  /**
	   * Counts all of the group's instances and those whose status is ACTIVE; for example, three
	   * instances with two ACTIVE give TOTAL_COUNT 3 and ACTIVE_COUNT 2. Both counts stay 0 when
	   * the list is null or empty or the lookup fails, so a failure looks the same as a group with
	   * no instances.
	   */
	  public static Map<String, Integer> getActiveAgentInstancesCountByAgentDefinitionId(String agentGroupId) {
		  ConnectivityServiceFactory factory = getConnectivityServiceFactory();
		  AgentInstanceService ais = null;
		  int totalAICount = 0;
		  int activeAICount = 0;
		  List<AgentInstance> aiList = null;

		  try {
			  ais = factory.getAgentInstanceService();
			  aiList = ais.findAllAgentInstanceByAgentDefinitionId(agentGroupId);
			  if(aiList!= null && aiList.size() > 0 ) {
				  totalAICount = aiList.size();
				  for(AgentInstance ai : aiList) {
					  if(AgentInstanceStatus.ACTIVE.equals(ai.getStatus()) ) {
						  activeAICount++;
					  }
				  }
			  }
		  }catch(ConnectivityServiceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }catch(PersistenceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
		  }
		  Map<String, Integer> instanceDataMap = new HashMap<String, Integer>();
		  instanceDataMap.put(CpiMonitoringConstants.TOTAL_INST_CNT, totalAICount);
		  instanceDataMap.put(CpiMonitoringConstants.ACTIVE_INST_CNT, activeAICount);
		  return instanceDataMap;
		  
	  }
	  
	  /**
	   * Reads from the configuration of the message scheduler held by MonitoringSchedulerFactory;
	   * an absent key gives null.
	   */
	  public static String getSchedulerProperty(String propertyKey) {
		AgentMonitoringScheduler agentMonitoringScheduler = MonitoringSchedulerFactory.getInstance().getAgentMonitoringMessageScheduler();
		Map<String, String> schedulerProperties = agentMonitoringScheduler.getSchedulerConfiguration();
		return schedulerProperties.get(propertyKey);
	  	
	  }

	  /**
	   * Converts one producer scheduler interval to milliseconds; for example, SECONDS and 15 give
	   * 15,000. A missing or malformed value throws from valueOf or parseInt.
	   */
	  public static long getDefaultMsgTimeToLive() {
		  TimeUnit timeUnits = TimeUnit.valueOf(getSchedulerProperty(CpiMonitoringConstants.MSG_SCHDLR_TIME_UNITS));
		  int producerSchInterval =  Integer.parseInt(getSchedulerProperty(CpiMonitoringConstants.MSG_SCHDLR_INTERVAL));
		  return convertSchedulerUnitIntervalToMillis(producerSchInterval, timeUnits);
	  }
	  
	  	/**
	  	 * The name is used as a definition id. A missing definition and an UNAVAILABLE status both
	  	 * count as unavailable, any other status counts as available, and lookup failures are
	  	 * logged and also give false.
	  	 */
	  	public static boolean isAgentGroupAvailable(String agentGroupName) {
		  ConnectivityServiceFactory factory = getConnectivityServiceFactory();
		  
		  try {
			  AgentDefinitionService ads = factory.getAgentDefinitionService();
			  AgentDefinition ad = null;
			  AgentDefinitionStatus adStatus = null;
			  ad = ads.findAgentDefinitionById(agentGroupName);
			  if (ad != null) {
				  adStatus = ad.getStatus();
			  }
			  DataPrinter.print("AgentDefinitionService = " + ads + "AgentGroup Status = " + adStatus);
			  if(adStatus == null || adStatus.equals(AgentDefinitionStatus.UNAVAILABLE)) {
			  	return false;
			  }else {
			  	return true;
			  }
		  }catch (ConnectivityServiceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
			  return false;
		  }catch(PersistenceException e) {
			  LOGGER.log(Level.SEVERE, e.getMessage());
			  return false;
		  }
	  }

	/**
	 * Renders the full stack trace, including any causes, into a String instead of printing it to
	 * a stream.
	 */
	public static String getStackTrace(Throwable throwable) {
		StringWriter swriter =  new StringWriter();
		PrintWriter pWriter = new PrintWriter(swriter);
		throwable.printStackTrace(pWriter);
		return swriter.toString();
	}

	/**
	 * Submits an AgentMonitoringStatusUpdateService task and returns at once without waiting. A
	 * failed submission is logged at WARNING rather than thrown, and the task's own failures are
	 * not seen here because the returned Future is discarded.
	 */
	public static void triggerMonitoringStatusUpdate(String agentInstanceID, String agentGroupID) {
		LOGGER.log(Level.FINE, "Updating monitoring status for Agent Instance ID {0}, Agent Group ID {1}", new Object[]{agentInstanceID, agentGroupID});
		try {
			monitoringExecutorService.submit(new AgentMonitoringStatusUpdateService(agentInstanceID, agentGroupID));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "AgentMonitoringStatusUpdateService task submit failed due to {0}", e.getMessage());
		}
	}
}
