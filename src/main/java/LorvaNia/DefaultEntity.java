/*
 * Declares a BaseEntity subclass that adds no fields or methods of its own.
 */
package LorvaNia;

public class DefaultEntity extends BaseEntity {
}
