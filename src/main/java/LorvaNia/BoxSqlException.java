package LorvaNia;

import java.sql.SQLException;

/**
 * The SQLException the driver throws.
 */
public class BoxSqlException extends SQLException {

    public BoxSqlException(String message) {
        super(message);
    }
}
