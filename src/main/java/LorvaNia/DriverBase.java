package LorvaNia;

import java.sql.Driver;

/**
 * The base of the JDBC driver classes (BoxDriver), which implement the Driver methods themselves.
 */
public abstract class DriverBase implements Driver {
}
