/*
 * Keeps one CpiSaasAgent per agent group and transport type, creating agents on demand and
 * shutting them down on destroy. Creation first resolves the transport type from MDS, then from
 * the agent definition, then by probing an AQ queue table, with AQ as the final fallback; a newly
 * resolved type is written back to MDS. Destroy checks both the AQ and the OMCS entry for a name.
 * Switching records whether the agent was started, destroys it, recreates it and restarts it if it
 * had been started.
 */
package oracle.cloud.cpi.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentTransporterServiceType;
import oracle.cloud.connectivity.services.util.AQUtils;
import oracle.cloud.connectivity.services.util.AgentUtil;
import oracle.cloud.cpi.agent.transport.aq.AQConnection;
import oracle.cloud.cpi.agent.transport.aq.PoolAQConnectionFactoryFactory;
import oracle.cloud.cpi.common.util.CpiCommonUtils;

/**
 * Saas Agent factory.
 * <p>
 * This singleton class is a registry of all the Saas Agent instances.
 * It provides all the utilities to create, manage and shutdown of SaasAgent instances.
 *
 *
 * Enforces 1 to 1 mapping between agent group id and AgentTransportType
 */
public class CpiSaasAgentFactory {
	private static final Logger LOGGER = Logger.getLogger(CpiSaasAgentFactory.class.getName());
	private static final CpiSaasAgentFactory ourInstance = new CpiSaasAgentFactory();
	private static final String DEFAULT_NAME = "NONAME";

	/**
	 * Keyed by group id plus transport type, so one name can hold separate AQ and OMCS entries.
	 * The concurrent map lets creation read and insert without holding the factory lock.
	 */
	private Map<SaasAgentKey, CpiSaasAgent> saasAgents = new ConcurrentHashMap<>();

	private CpiSaasAgentFactory() {
	}

	/**
	 * Gets the singleton instance of this class.
	 *
	 * @return singleton instance
	 */
	public static CpiSaasAgentFactory getInstance() {
		return ourInstance;
	}

	/**
	 * Creates a CpiSaasAgent instance with default name
	 * @see #createCpiSaasAgent(String)
	 * @return an instance of CpiSaasAgent
	 */
	public CpiSaasAgent createCpiSaasAgent() {
		return createCpiSaasAgent( DEFAULT_NAME );
	}

	/**
	 * Creates a cpi Saas Agent.
	 *
	 * @param name name part in a namespace, agent id
	 * @return an instance of CpiSaasAgent
	 */
	public CpiSaasAgent createCpiSaasAgent(final String name) {
		// The type is resolved on every call, cache hits included, so each call does the MDS
		// lookup.
		final AgentTransporterServiceType agentTransporterServiceType = getTransporterServiceType(name);
		final SaasAgentKey saasAgentKey = new SaasAgentKey(name, agentTransporterServiceType);

		CpiSaasAgent saasAgent = null;

		if ((saasAgent = saasAgents.get(saasAgentKey)) != null) {
			LOGGER.log(Level.FINER, "Returning cached SaasAgent instance for name {0}", name);
			return saasAgent;
		}

		// isAQBackend => false-OMCS backend, true-AQ backend
		final boolean isAQBackend = (agentTransporterServiceType == AgentTransporterServiceType.AQ);

		// computeIfAbsent is atomic on ConcurrentHashMap, so if two threads both miss the get
		// above, only one CpiSaasAgentImpl is built and both callers receive it.
		saasAgent = saasAgents.computeIfAbsent(saasAgentKey, k -> new CpiSaasAgentImpl(name, isAQBackend));
		LOGGER.log(Level.FINER, "Adding SaasAgent instance for name {0} in the cache", name);

		return saasAgent;
	}

	private AgentTransporterServiceType getTransporterServiceType(String name) {
		AgentTransporterServiceType agentTransporterServiceType = AgentTransporterServiceType.AQ;
		String agentTransportStr = CpiCommonUtils.getAgentTransportTypeFrmMds(name);
		boolean agentTransportTypeFoundInMds = true;
		LOGGER.info( "agentGroup : " + name + " agentTransportStr : " + agentTransportStr );
		// A null from fromString is treated as "not found in MDS"; it triggers the fallback chain
		// and, later, the write-back.
		agentTransporterServiceType = AgentTransporterServiceType.fromString(agentTransportStr);
		if (agentTransporterServiceType == null) {
			agentTransportTypeFoundInMds = false;
			LOGGER.info( "agentTransport not found in cache. Fetching it from ConfigFwk" );
			AgentDefinition agentDefinition = AgentUtil.getAgentDefinition( name );
			if (agentDefinition != null) {
			  if (agentDefinition.getTransporterServiceType() != null) {
				agentTransporterServiceType = agentDefinition.getTransporterServiceType();
			  } else {
				agentTransporterServiceType = AgentTransporterServiceType.AQ;
			  }
			} else {
				// For a name whose short namespace is X, this gives "AQ$X_CPI_Q_T".
				String queueTableName = "AQ$" + AQUtils.getShortNamespace( name )
						+ "_" + "CPI_Q_T";
				AQConnection conn = null;
				try {
					conn = PoolAQConnectionFactoryFactory.INSTANCE.createAQConnectionFactoryForCloud(true).getConnectionWithRetry(3, 5000);
					conn.queryDatabase("select count (*) from "+queueTableName);
					agentTransporterServiceType = AgentTransporterServiceType.AQ;
				} catch (Exception e) {
					// A missing table (ORA-00942) and a successful count both yield AQ. Any other
					// failure leaves the type null, and the check below then sets AQ.
					if ( String.valueOf(e.getMessage()).contains("ORA-00942") ) { //ORA-00942: table or view does not exist
						agentTransporterServiceType = AgentTransporterServiceType.AQ;
					}
				} finally {
					// Placed in finally so the pooled connection is released even when the query
					// throws.
					PoolAQConnectionFactoryFactory.INSTANCE.createAQConnectionFactoryForCloud(true).releaseConnection(conn);
				}

			}
		}
		// Guarantees a non-null return, which SaasAgentKey.hashCode depends on.
		if (agentTransporterServiceType == null) {
		  agentTransporterServiceType = AgentTransporterServiceType.AQ;
		}

		/* set agentTransporter type to cache and mds when it was not found there */
		if (!agentTransportTypeFoundInMds && agentTransporterServiceType !=null) {
			// Runs only when MDS had no value, so a type read from MDS is never rewritten. A write
			// failure is only logged, and the resolved type is still returned.
			try {
				CpiCommonUtils.setAgentTransportTypeToMds(name, agentTransporterServiceType);
			} catch (Exception e) {
				LOGGER.warning("Exception while writing [agentGroup = " + name + ", agentTransportType = " + agentTransporterServiceType +
						"] to MDS and local cache ... " + e.getLocalizedMessage());
        }
      }
		LOGGER.info( "agentGroup : " + name + " agentTransporterServiceType : " + agentTransporterServiceType );
		return agentTransporterServiceType;
	}

	/**
	 * Destroy an instance of CpiSaasAgent that is using a default name.
	 * @see #destroyCpiSaasAgent(String)
	 */
	public synchronized void destroyCpiSaasAgent() {
		destroyCpiSaasAgent( DEFAULT_NAME );
	}

	/**
	 * Destroy CpiSaas Agent.
	 *
	 * @param name name part in a namespace, agent id
	 */
	public synchronized void destroyCpiSaasAgent(String name) {
		// Synchronized so concurrent destroys of the same name cannot both shut down one agent.
		// Each stored agent must implement CpiAgentLifecycle, or the cast throws
		// ClassCastException.
		CpiSaasAgent saasAgent = null;
		SaasAgentKey saasAgentKey = new SaasAgentKey(name);
		// Mutating the key is acceptable only because this instance is used for lookups and is
		// never put into the map; a stored key must not change, since its hash would change.
		saasAgentKey.setTransporterServiceType(AgentTransporterServiceType.AQ);
		if ((saasAgent = saasAgents.get(saasAgentKey)) != null) {
			((CpiAgentLifecycle)saasAgent).shutdown();
			saasAgents.remove(saasAgentKey);
		}
		saasAgentKey.setTransporterServiceType(AgentTransporterServiceType.OMCS);
		if ((saasAgent = saasAgents.get(saasAgentKey)) != null) {
			((CpiAgentLifecycle)saasAgent).shutdown();
			saasAgents.remove(saasAgentKey);
		}
	}

	/**
	 * Switch between the CpiSaasAgent type.
	 * @param name - agent name
	 */
	public void switchCpiSaasAgentType( String name )
	{
		CpiSaasAgent saasAgent = null;
		SaasAgentKey saasAgentKey = new SaasAgentKey(name);
		saasAgentKey.setTransporterServiceType(AgentTransporterServiceType.AQ);
		// Looks for an AQ entry first and falls back to OMCS, so if both exist, only the AQ
		// agent's started state is consulted.
		if ((saasAgent = saasAgents.get(saasAgentKey)) == null) {
			saasAgentKey.setTransporterServiceType(AgentTransporterServiceType.OMCS);
			saasAgent = saasAgents.get(saasAgentKey);
		}

		if (saasAgent != null) {
			// Read before destroy so that the recreated agent can be returned to the same running
			// state.
			boolean isStarted = ((AbstractCpiSaasAgent) saasAgent).isStarted();
			//Destroy
			destroyCpiSaasAgent(name);
			//Recreate
			createCpiSaasAgent(name);
			if(isStarted) {
				// Resolves the type again rather than reusing the earlier key, because the
				// recreated agent is stored under whatever type resolution now returns.
				saasAgent = saasAgents.get(new SaasAgentKey(name, getTransporterServiceType(name)));
				((AbstractCpiSaasAgent) saasAgent).start();
			}
		}
	}

	/**
	 * Equality covers both fields, so a key built from the name alone matches only the OMCS entry
	 * unless its type is reset. A null group id or type makes equals or hashCode throw
	 * NullPointerException.
	 */
	private class SaasAgentKey {

		private String agentGroupId;

		private AgentTransporterServiceType transporterServiceType;

		public SaasAgentKey(String agentGroupId) {
			this.agentGroupId = agentGroupId;
			this.transporterServiceType = AgentTransporterServiceType.OMCS;
		}

		public SaasAgentKey(String agentGroupId, AgentTransporterServiceType transporterServiceType) {
			this.agentGroupId = agentGroupId;
			this.transporterServiceType = transporterServiceType;
		}

		public void setTransporterServiceType(AgentTransporterServiceType transporterServiceType) {
			this.transporterServiceType = transporterServiceType;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;

			if (o == null || getClass() != o.getClass()) return false;

			SaasAgentKey that = (SaasAgentKey) o;

			if (!agentGroupId.equals(that.agentGroupId)) return false;
			return transporterServiceType == that.transporterServiceType;
		}

		@Override
		public int hashCode() {
			int result = agentGroupId.hashCode();
			// The 31-based combination uses the same two fields as equals, keeping the two
			// consistent.
			result = 31 * result + transporterServiceType.hashCode();
			return result;
		}
	}
}
