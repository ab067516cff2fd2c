package LorvaNia;

/**
 * The connection the driver opens (BoxDriver.connect, ConnectionPool).
 */
public class ProviderConnectionImpl extends ConnectionImpl {

    public ProviderConnectionImpl(String name) {
        super(name);
    }

    /**
     * The one place the connection's DataDriver is created. The Box data driver is to be
     * returned here; until it is, there is none, and a statement is refused by
     * ConnectionImpl.getDataDriver with a message saying so.
     */
    @Override
    protected DataDriver createDataDriver() throws Exception {
        return null;
    }
}
