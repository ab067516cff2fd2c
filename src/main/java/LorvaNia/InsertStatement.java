package LorvaNia;

/**
 * INSERT INTO table (columns) VALUES (values): the parameters name the columns.
 */
public class InsertStatement extends EntityInstance {
}
