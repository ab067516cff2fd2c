package LorvaNia;

/**
 * SetOfAttributeValues - class defines the SetOfAttributeValues type and
 * it's elements.
 */
class SetOfAttributeValues extends SetOfElements {

    /**
     * Constructor of this class.
     */
    public SetOfAttributeValues() {
        // constructed SET tag
        tag = 49;
    }

    /** Method encodes this object and all of it's elements. 
     * 
     * @param buffer - buffer that receives the encoded set.
     * @throws MimeException if an element is not an attribute.
     */
    @Override
    public void encode(EncodingBuffer buffer) throws MimeException {

        EncodingBuffer inner = new EncodingBuffer();

        for (int i = 0; i < elements.size(); i++) {

            if (!(elements.get(i) instanceof Attribute)) {
                throw new MimeException(222,
                        "Type validation error in SetOfAttributeValues.");
            }

            Attribute attribute = (Attribute) elements.get(i);
            attribute.encode(inner);        
        }

        inner.wrapWithTag(tag);
        buffer.write(inner.toByteArray());
    }

    /** Method creates new Attribute object and returns it's reference.
     * 
     * @return Returns new, uninitialized Attribute object reference.
     */
    @Override
    protected EncodableElement createElement() {
        return new Attribute();
    }
}
