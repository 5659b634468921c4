package oracle.cloud.cpi.agent.transport.omcs;

/**
 * Factory of factories.
 */
public enum DefaultOmcsConnectionFactoryFactory implements OmcsConnectionFactoryFactory{
    INSTANCE;

    DefaultOmcsConnectionFactoryFactory() {
        init();
    }

    private void init() {
    }

    @Override
    public OmcsConnectionFactory createOmcsConnectionFactory() {
        return DefaultOmcsConnectionFactory.INSTANCE;
    }
}
