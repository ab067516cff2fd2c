package LorvaNia;

/**
 * The connection a DataDriver is given by setDatabase; ConnectionImpl is the one there is.
 */
public interface DriverConnection {
}
