/*
 * A singleton that returns the single DefaultOmcsConnectionFactory instance on every call. The
 * constructor's init step does nothing.
 */
package oracle.cloud.cpi.agent.transport.omcs;

/**
 * Factory of factories.
 */
public enum SingleOmcsConnectionFactoryFactory implements OmcsConnectionFactoryFactory{
    INSTANCE;

    SingleOmcsConnectionFactoryFactory() {
        init();
    }

    private void init() {
    }

    @Override
    public OmcsConnectionFactory createOmcsConnectionFactory() {
        return DefaultOmcsConnectionFactory.INSTANCE;
    }
}
