package LorvaNia;

/**
 * Base of the entities; DefaultEntity is the one in use.
 */
public class BaseEntity {
}
