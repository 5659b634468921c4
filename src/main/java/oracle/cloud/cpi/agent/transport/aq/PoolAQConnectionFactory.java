/*
 * Hands out AQ connections from a bounded pool that grows on demand. There is one pool for the
 * cloud side and one for the ground side, each with its own data source name and maximum size.
 * Callers take a connection with getConnection or getConnectionWithRetry and must give it back
 * through releaseConnection. Idle connections sit in connectionPool, and connectionsInUse counts
 * those handed out. A connection found unusable on checkout is marked corrupted, closed on release
 * and replaced. A daemon thread started by each constructor wakes every minute and closes every
 * idle connection.
 */
package oracle.cloud.cpi.agent.transport.aq;

import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.AQConnectionConfig;
import oracle.cloud.cpi.agent.util.CpiUtils;

public class PoolAQConnectionFactory implements AQConnectionFactory {

    //~ Instance fields --------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(PoolAQConnectionFactory.class.getName());
    private static final String AGENT_DATASOURCE_NAME = "jdbc/SOADataSource";
    private static final String SAASAGENT_DATASOURCE_NAME = "jdbc/SOALocalTxDataSource";
    //Single SaaSAgent instance and Multitenant Agent
    private static PoolAQConnectionFactory instance;
    //Multitenant Ground Agent
    private static PoolAQConnectionFactory groundInstance;
    /**
     * Upper bound on connections handed out at once; it caps connectionsInUse, not the idle list.
     */
    private int maxConnectionPoolSize;
    private final int INITIAL_POOL_SIZE = 0;
    private boolean SHRINKING_ENABLED = true;
    private final long SHRINK_FREQUENCY = 60000;
    private AQConnectionConfig aqConnectionConfig = null;

    /**
     * Idle connections. Checkout takes index 0 and release appends to the end, so the connection
     * released earliest is reused first.
     */
    private CopyOnWriteArrayList<AQConnection> connectionPool = new CopyOnWriteArrayList<>();
    /**
     * Number of connections currently checked out. It rises on each successful checkout and falls
     * on each release, so every obtained connection must be released exactly once to keep the
     * limit accurate.
     */
    private volatile int connectionsInUse = 0;

    //~ Constructors -----------------------------------------------------------
    private PoolAQConnectionFactory(String dataSourceName, int maxConnectionPoolSize) {
        aqConnectionConfig = new AQConnectionConfig();
        aqConnectionConfig.setDataSourceName(dataSourceName);
        this.maxConnectionPoolSize = maxConnectionPoolSize;
        // Each constructed factory starts its own shrink thread, so both singletons run one.
        if (SHRINKING_ENABLED) {
            ShrinkDaemon shrinkDaemon = new ShrinkDaemon(this, SHRINK_FREQUENCY);
            shrinkDaemon.start();
        } else {
            LOGGER.log(Level.FINE, "AQ Connection Pool Shrinking Disabled !!");
        }
       
    }
    
    /**
     * Returns the cloud-side pool; the holder type creates it, and the field check only caches
     * that same object.
     */
    public static PoolAQConnectionFactory getInstance() {
        if (instance == null) {
            instance = InstanceHolder.poolAQconnectionFactoryInstance;
        }
        return instance;
    }

    public static PoolAQConnectionFactory getGroundInstance() {
        if (groundInstance == null) {
            groundInstance = InstanceHolder.poolAQconnectionFactoryInstance_forGround;
        }
        return groundInstance;
    }

    
    /**
     * Holding the singletons in a nested type defers their construction until a getter first
     * touches it. Its static initializer then builds both pools together, so the first call to
     * either getter starts both shrink threads.
     */
    private enum InstanceHolder {
        ;
        private static final PoolAQConnectionFactory poolAQconnectionFactoryInstance;
        private static final PoolAQConnectionFactory poolAQconnectionFactoryInstance_forGround;
        
        static {
            // The cloud pool uses the local-transaction data source with the SaaS agent limit; the
            // ground pool uses the other data source with the agent limit.
            poolAQconnectionFactoryInstance =  new PoolAQConnectionFactory(SAASAGENT_DATASOURCE_NAME, CpiUtils.getSaasAgentConnectionPoolMaxLimit());
            poolAQconnectionFactoryInstance_forGround =  new PoolAQConnectionFactory(AGENT_DATASOURCE_NAME, CpiUtils.getAgentConnectionPoolMaxLimit());
        }
    }

    private void initializeConnectionPool() throws CpiAQException {
        for (int counter = 0; counter < INITIAL_POOL_SIZE; counter++) {
            connectionPool.add(createNewConnection());
        }
        LOGGER.log(Level.FINE,
            "AQ Connection Pool initialized with " + INITIAL_POOL_SIZE + " connections.");
    }

    /**
     * A failing init throws before getConnection increments its counter, so a creation failure
     * leaves the counts unchanged.
     */
    private AQConnection createNewConnection() throws CpiRetriableAQException {
        AQConnection newConnection = new AQConnection(aqConnectionConfig);
        newConnection.init();
        LOGGER.log(Level.FINE,
            "New AQ connection successfully created ... " + newConnection.hashCode());
        return newConnection;
    }

    @Override
    public void reset() throws CpiAQException {
    }

    @Override
    public synchronized AQConnection getConnection() throws CpiRetriableAQException {
        AQConnection connection = null;
        if (connectionPool.size() > 0) {
            connection = connectionPool.get(0);
            connectionPool.remove(0);
            connectionsInUse++;
        } else {
            // Reached only when no idle connection exists, so the limit counts checked-out
            // connections only. With a maximum of 5 and five connections out, a sixth call throws
            // a retriable exception.
            if (connectionsInUse >= maxConnectionPoolSize) {
                // the pool is full
                LOGGER.log(Level.FINE,
                    "AQ Connection Pool is full. No new connections can be obtained.");
                throw new CpiRetriableAQException(
                        "No AQ connections available. Please try after some time.");
            } else {
                connection = createNewConnection();
            }
            connectionsInUse++;
        }
        LOGGER.log(Level.FINER,
            "AQ Connection obtained from the pool ... " + connection.hashCode() +
            ". Connection Stats: In use = " + connectionsInUse + " ; In pool = " +
            connectionPool.size());

        // The connection is already counted as in use here, so releasing it undoes that count
        // before the recursive call checks out another. The recursion repeats while unusable
        // connections turn up, or until the limit throws.
        if (!connection.isUsable()) {
            // found an unusable connection in the pool
            // release, mark corrupted and try to get a new connection
            LOGGER.log(Level.FINER,
                "AQ Connection " + connection.hashCode() +
                " is not usable. Releasing it and " + "trying to obtain new connection.");
            connection.setCorrupted(true);
            releaseConnection(connection);
            connection = getConnection();
        }

        return connection;
    }

    @Override
    public AQConnection getConnectionWithRetry(int retryCount,
        long retryDelay) throws CpiAQException {
        // The caller's delay is replaced by a fixed 200 ms between attempts.
        retryDelay = 200L;
        AQConnection connection = null;
        boolean infiniteRetries = false;
        int remainingRetries = 0;
        // A retryCount of -1 retries without end; 0 or any other negative value skips the loop and
        // ends in the exception below.
        if (retryCount == -1) {
            infiniteRetries = true;
        } else {
            remainingRetries = retryCount;
        }
        // Each attempt uses one retry, whether it succeeds or not. With retryCount 3 and a full
        // pool, the first two failures sleep and the third throws.
        while (remainingRetries > 0 || infiniteRetries) {
            try {
                connection = getConnection();
                if (!infiniteRetries) {
                    remainingRetries--;
                }
                if (connection == null) {
                    continue;
                }
            } catch (CpiRetriableAQException ex) {
                LOGGER.log(Level.FINE, "CpiRetriableAQException thrown. Retrying....");
                if (!infiniteRetries) {
                    remainingRetries--;
                }
                if (infiniteRetries || (remainingRetries > 0)) {
                    try {
                        LOGGER.log(Level.FINE,
                            "[PoolAQConnectionFactory] Unable to get AQ Connection : retrying after : " +
                            retryDelay);
                        Thread.sleep(retryDelay);
                        continue;
                    } catch (InterruptedException e1) {
                        LOGGER.log(Level.SEVERE,
                            "[PoolAQConnectionFactory] Interrupted while sleeping waiting to get AQ Connection " +
                            e1.getMessage());
                        // An interrupt during the wait ends the retry loop with a CpiAQException
                        // wrapping the cause.
                        throw new CpiAQException(e1);
                    }
                } else {
                    throw new CpiAQException(
                        "No AQ connections available. Please try after some time.");
                }
            }
            //Connection successful. No exception. Break out of loop
            break;
        }
        if (connection == null) {
            throw new CpiAQException("No AQ connections available. Please try after some time.");
        }
        LOGGER.log(Level.FINE,
            "AQ Connection obtained from the pool ... " + connection.hashCode() +
            ". Connection Stats: In use = " + connectionsInUse + " ; In pool = " +
            connectionPool.size());

        return connection;
    }


    @Override
    public synchronized void releaseConnection(AQConnection connection) {
        if (connection != null) {
            connectionsInUse--;
            if (!connection.isCorrupted()) {
                connectionPool.add(connection);
            } else {
                try {
                    LOGGER.log(Level.FINER,
                        "AQ Connection ... " + connection.hashCode() + " was unusable. " +
                        "Trying to close connection and remove from pool...");
                    connection.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING,
                        "Failed to close AQ connection ... " + connection.hashCode() +
                        ". Removing from pool.");
                }
            }
            LOGGER.log(Level.FINER,
                "AQ Connection released back to the pool ... " + connection.hashCode() +
                ". Connection Stats: In use = " + connectionsInUse + " ; In pool = " +
                connectionPool.size());
        }
    }

    /**
     * Closes all unused connections
     */
    public synchronized void closeUnusedConnections() {
        // Takes idle connections from the front of the list until none remain; connections in use
        // are untouched. Removal sits in finally, so a failed close still drops the connection and
        // the loop cannot stall on it.
        int counter = connectionPool.size();
        while (((counter + connectionsInUse) > 0) // The pool is not empty
            &&  (counter != 0)) {               // There are unused connections to be closed
            // close and remove the first unused connection in the pool
            AQConnection connection = connectionPool.get(0);
            try {
                connection.close();
                LOGGER.log(Level.FINE,
                    "Unused AQ connection closed ... " + connection.hashCode() +
                    ". Connection Stats: In use = " + connectionsInUse + " ; In pool = " +
                    connectionPool.size());
            } catch (SQLException e) {
                LOGGER.log(Level.FINE,
                    "Failed to close AQ connection ... " + connection.hashCode() +
                    ". Removing from pool.");
            } finally {
                connectionPool.remove(0);
                counter = connectionPool.size();
            }
        }
    }

    /*
     * Daemon thread to check and shrink the pool. Shrinking will be triggered every shrinkFrequency.
     * The daemon thread will start up with a default of 60 seconds.
     */
    protected class ShrinkDaemon extends Thread {

        /**
         * Cleared by stopRunning to end the loop.
         */
        private boolean isEnabled = false;
        private long shrinkFrequency;
        private PoolAQConnectionFactory poolAQConnectionFactory;

        ShrinkDaemon(PoolAQConnectionFactory poolAQConnectionFactory,
            long shrinkFrequency) {
            this.isEnabled = true;
            this.shrinkFrequency = shrinkFrequency;
            this.poolAQConnectionFactory = poolAQConnectionFactory;
            this.setPriority(MAX_PRIORITY);
            this.setName("AQConnectionPool-shrink-thread");
            // As a daemon thread it does not keep the JVM running once other threads have
            // finished.
            this.setDaemon(true);
        }

        @Override
        public void run() {
            while (isEnabled) {
                LOGGER.log(Level.FINE, "Running AQ Connection Pool cleanup ...");
                try {
                    // The sleep comes first, so the first cleanup runs one full interval (60 s by
                    // default) after startup.
                    sleep(shrinkFrequency);
                } catch (InterruptedException e) {
                    // An interrupt skips this round's cleanup and rechecks isEnabled. After
                    // stopRunning the thread ends promptly, while any other interrupt just
                    // restarts the wait.
                    Thread.interrupted();
                    continue;
                }

                poolAQConnectionFactory.closeUnusedConnections();
            }
                
        }

        protected void stopRunning() {
            this.isEnabled = false;
            // The interrupt wakes the thread from its sleep, so it sees the cleared flag without
            // waiting out the interval.
            this.interrupt();
        }
    }
}
