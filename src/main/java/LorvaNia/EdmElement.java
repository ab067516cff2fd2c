package LorvaNia;

/**
 * Base of the EDM model elements; an element can be copied with clone.
 */
public abstract class EdmElement implements Cloneable {
}
