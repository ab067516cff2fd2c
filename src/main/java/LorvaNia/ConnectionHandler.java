package LorvaNia;

/**
 * What a DataDriver may be given to report to (DataDriver.setHandler); the driver keeps it for
 * its own use.
 */
public interface ConnectionHandler {
}
