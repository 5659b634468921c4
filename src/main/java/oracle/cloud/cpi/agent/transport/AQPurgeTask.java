/*
 * Timer task that, on each run, purges six AQ queue tables belonging to the agent group's
 * namespace. Each table name is the short namespace, an underscore and a fixed suffix. For every
 * table it gets a pooled cloud connection through getConnectionWithRetry(3, 5000L) and runs a
 * PL/SQL block calling DBMS_AQADM.PURGE_QUEUE_TABLE, limited to the queue named AQ$_ plus the
 * table name plus _E, then releases the connection. A failure on one table is logged as a warning
 * and the loop moves on to the next.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.services.util.AQUtils;
import oracle.cloud.cpi.agent.transport.aq.AQConnection;
import oracle.cloud.cpi.agent.transport.aq.PoolAQConnectionFactoryFactory;

public class AQPurgeTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(AQChannel.class.getName());

    /**
     * Suffixes combined with the short namespace to name each queue table purged on a run.
     */
    private List<String>  tableList  = Arrays.asList("CPI_CG_T","CPI_CG_TR","CPI_GC_T","CPI_GC_TR","CPI_Q_T","CPI_Q_TR");

    private String namespace = null;

    public AQPurgeTask(String namespace){
        this.namespace = namespace;
    }

    @Override
    public void run() {

        LOGGER.log(Level.INFO, "[AQPurgeTask] Purge triggered for the queues for the Agent group : "+ this.namespace);

        for (String tableName : tableList) {

            String fullTableName=AQUtils.getShortNamespace(this.namespace) +"_" + tableName;
            AQConnection conn = null;
            try {
                conn = PoolAQConnectionFactoryFactory.INSTANCE.createAQConnectionFactoryForCloud(true)
                        .getConnectionWithRetry(3,5000L);

                // Doubled single quotes escape the quotes nested inside the purge_condition string
                // literal.
                conn.updateDatabase("DECLARE po dbms_aqadm.aq$_purge_options_t; BEGIN DBMS_AQADM.PURGE_QUEUE_TABLE( queue_table     => '"+fullTableName+"', purge_condition => 'qtview.queue = ''AQ$_"+fullTableName+"_E''', purge_options   => po); END; ");

            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "[AQPurgeTask] Purge failed for queues for the Agent group : "+ this.namespace, e);
            } finally {
                // conn can still be null here when getting a connection failed.
                PoolAQConnectionFactoryFactory.INSTANCE.createAQConnectionFactoryForCloud(true).releaseConnection(conn);
            }

        }

        LOGGER.log(Level.INFO, "[AQPurgeTask] Purge finished for queues for the Agent group : "+ this.namespace);

    }
}
