/*
 * Picks the AQ connection factory singleton that serves cloud or ground traffic. When dsPoolFlag
 * is set it returns the data-source-pool variant; otherwise it returns this package's own pool.
 */
package oracle.cloud.cpi.agent.transport.aq;

public enum PoolAQConnectionFactoryFactory {
    INSTANCE;

    PoolAQConnectionFactoryFactory() {
        init();
    }

    private void init() {
    }

    public AQConnectionFactory createAQConnectionFactoryForCloud(boolean dsPoolFlag) {
        if (dsPoolFlag) {
            return DSPoolAQConnectionFactory.getInstance();
        }
        return PoolAQConnectionFactory.getInstance();
    }

    public AQConnectionFactory createAQConnectionFactoryForGround(boolean dsPoolFlag) {
        if (dsPoolFlag) {
            return DSPoolAQConnectionFactory.getGroundInstance();
        }
        return PoolAQConnectionFactory.getGroundInstance();
    }
}
