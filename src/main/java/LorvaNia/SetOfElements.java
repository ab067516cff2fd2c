package LorvaNia;

import java.util.Vector;

/**
 * A SET OF elements of one kind.
 */
abstract class SetOfElements extends EncodableElement {
	protected Vector<EncodableElement> elements = new Vector<EncodableElement>();

	/** Makes an empty element of the kind this set holds. */
	protected abstract EncodableElement createElement();
}
