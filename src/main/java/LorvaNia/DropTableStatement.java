package LorvaNia;

/**
 * DROP TABLE table.
 */
public class DropTableStatement extends EntityInstance {
}
