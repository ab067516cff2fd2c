package LorvaNia;

/**
 * The connection the driver opens (BoxDriver.connect, ConnectionPool).
 */
public class ProviderConnectionImpl extends ConnectionImpl {

    public ProviderConnectionImpl(String name) {
        super(name);
    }

    /**
     * The one place the connection's DataDriver is created: Box.
     */
    @Override
    protected DataDriver createDataDriver() throws Exception {
        return new BoxDataDriver();
    }
}
