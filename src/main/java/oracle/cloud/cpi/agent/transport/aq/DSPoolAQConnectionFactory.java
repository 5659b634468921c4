/*
 * Creates a fresh AQConnection from a data source on every request and caps how many are
 * outstanding at once with a counter, rather than keeping reusable connections. Two lazily built
 * singletons exist, one per data source name, each with its own cap read from CpiUtils.
 * getConnection enforces the cap under a lock; getConnectionWithRetry loops on retriable failures
 * with a short sleep and an overall five-minute limit; releaseConnection closes a connection and
 * frees its slot. Each connection obtained must be released exactly once, or the count drifts.
 */
package oracle.cloud.cpi.agent.transport.aq;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.AQConnectionConfig;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 *
 * Hands out AQ connections obtained from a data source, limiting how many
 * connections can be in use at the same time.
 *
 */
@SuppressWarnings("unused")
public class DSPoolAQConnectionFactory implements AQConnectionFactory {

    private static final Logger LOGGER =
        Logger.getLogger(DSPoolAQConnectionFactory.class.getName());

    private static final String AGENT_DATASOURCE_NAME =
        "jdbc/SOADataSource";
	
    private static final String SAASAGENT_DATASOURCE_NAME = 
        "jdbc/SOALocalTxDataSource";

    private static DSPoolAQConnectionFactory instance = null;
    private static DSPoolAQConnectionFactory groundInstance = null;

    /**
     * Fixed at construction and compared against connectionsInUse under the lock.
     */
    private volatile int maxConnectionPoolSize;

    private AQConnectionConfig aqConnectionConfig = null;
    /**
     * Counts connections handed out and not yet released: getConnection increments it and
     * releaseConnection decrements it.
     */
    private AtomicInteger connectionsInUse = new AtomicInteger(0);
    private Lock getConnectionLock = new ReentrantLock();

    private DSPoolAQConnectionFactory(String dataSourceName, int maxConnectionPoolSize) {

        aqConnectionConfig = new AQConnectionConfig();
        aqConnectionConfig.setDataSourceName(dataSourceName);
        this.maxConnectionPoolSize = maxConnectionPoolSize;
    }

    /**
     * The JVM initializes InstanceHolder's static fields on first access, thread-safely; the
     * static field only caches the result.
     */
    public static DSPoolAQConnectionFactory getInstance() {
        if (instance == null) {
            instance = InstanceHolder.poolAQconnectionFactoryInstance;
        }
        return instance;
    }

    public static DSPoolAQConnectionFactory getGroundInstance() {
        if (groundInstance == null) {
            groundInstance = InstanceHolder.poolAQconnectionFactoryInstance_forGround;
        }
        return groundInstance;
    }



    /**
     * An enum with no constants acts only as a lazy holder; calling either getter builds both
     * factories and reads both caps.
     */
    private enum InstanceHolder {
        ;

        private static final DSPoolAQConnectionFactory poolAQconnectionFactoryInstance =
            new DSPoolAQConnectionFactory(SAASAGENT_DATASOURCE_NAME, CpiUtils.getSaasAgentConnectionPoolMaxLimit());

        private static final DSPoolAQConnectionFactory poolAQconnectionFactoryInstance_forGround =
            new DSPoolAQConnectionFactory(AGENT_DATASOURCE_NAME, CpiUtils.getAgentConnectionPoolMaxLimit());

    }

    private AQConnection createNewConnection() throws CpiRetriableAQException {
        // Each call asks the data source for a new connection through init(); a failure propagates
        // as CpiRetriableAQException before the counter changes.
        AQConnection newConnection = new AQConnection(aqConnectionConfig);
        newConnection.init();
        LOGGER.log(Level.FINER,
                   "New AQ connection successfully created {0}",
                   newConnection);
        return newConnection;
    }

    @Override
    public void reset() throws CpiAQException {
        // No-op.
    }

    @Override
    public AQConnection getConnection() throws CpiRetriableAQException {
        getConnectionLock.lock();
        try {
            AQConnection connection = null;

            // Example: with a cap of 5 and 5 connections outstanding, the sixth call fails at once
            // with a retriable exception instead of waiting.
            if (connectionsInUse.get() >= maxConnectionPoolSize) {
                LOGGER.log(Level.FINE,
                           "AQ Connection Pool is full. No new connections can be obtained.");
                throw new CpiRetriableAQException("No AQ connections available. "+
                                        "Please try after some time.");
            }
            connection = createNewConnection();
            connectionsInUse.incrementAndGet();
            LOGGER.log(Level.FINER,
                       "AQ Connection {0} obtained from the pool.",
                       connection);
            // An unusable connection is released, which frees its slot, and a new one is requested
            // recursively; the ReentrantLock lets the same thread lock again.
            if (!connection.isUsable()) {
                LOGGER.log(Level.FINER,
                           "AQ Connection {0} is not usable. Releasing it and trying to obtain new connection.",
                           connection);
                connection.setCorrupted(true);
                releaseConnection(connection);
                connection = getConnection();
            }
            return connection;
        } finally {
            getConnectionLock.unlock();
        }
    }

    @Override
    public AQConnection getConnectionWithRetry(int retryCount,
                                               long retryDelay) throws CpiAQException {

        long interval = 0;
        long startTime = System.currentTimeMillis();
        // The retryDelay argument is overwritten, so every wait is 200 ms whatever the caller
        // passes.
        retryDelay  = 200;

        AQConnection connection = null;
        boolean infiniteRetries = false;
        int remainingRetries = 0;
        // A retryCount of -1 means retry with no count limit; 0 or any other negative value skips
        // the loop, and the method returns null.
        if (retryCount == -1) {
            infiniteRetries = true;
        } else {
            remainingRetries = retryCount;
        }

        while ((remainingRetries > 0) || (infiniteRetries)) {
            try {
                connection = getConnection();
                if (!infiniteRetries) {
                    remainingRetries--;
                }
                // A null connection uses up one attempt and loops again without sleeping.
                if (connection == null) {
                    continue;
                }
            } catch (CpiRetriableAQException ex) {
                interval = System.currentTimeMillis() - startTime;
                LOGGER.log(Level.FINE,
                           "CpiRetriableAQException thrown. Retrying....");
                if (!infiniteRetries) {
                    remainingRetries--;
                }
                // Retries continue only while less than five minutes have passed since the start
                // and attempts remain. Example: with retryCount 3 and every attempt failing, it
                // sleeps after attempts one and two, then throws after attempt three, when
                // remainingRetries reaches 0.
                if ((interval < (60 * 5 * 1000)) &&
                    (infiniteRetries || (remainingRetries > 0))) {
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
                        throw new CpiAQException(e1);
                    }
                } else {
                    throw new CpiAQException("No AQ connections available. "+
                                                                "Please try after some time.");
                }
            }
            break;
        }
        interval = System.currentTimeMillis() - startTime;
        // Waits of one minute or more are logged at INFO, so slow acquisition shows up without
        // FINE logging.
        if (interval >= (60 * 1000)) {  // if time spent in getting connection > 1 minute , mark it as an info
            LOGGER.log(Level.INFO,
                       "AQ Connection {0} obtained from the pool. Total time spent {1} ms",
                       new Object[] { connection, interval });
        } else {
            LOGGER.log(Level.FINE,
                       "AQ Connection {0} obtained from the pool. Total time spent {1} ms",
                       new Object[] { connection, interval });
        }

        return connection;
    }

    @Override
    public void releaseConnection(AQConnection connection) {
        // Null is ignored and the counter is untouched; otherwise the slot is freed even if close
        // fails, so a broken connection cannot keep holding part of the cap.
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,
                           "Failed to close AQ connection {0}.",
                           connection);
            }
            connectionsInUse.decrementAndGet();
            LOGGER.log(Level.FINER,
                       "AQ Connection {0} released back to the pool.",
                       connection);
        }
    }
}
