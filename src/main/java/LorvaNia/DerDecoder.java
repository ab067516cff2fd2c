package LorvaNia;

/**
 * Decodes one tag-length-value element and keeps its progress in fields, so decodeFrom can be
 * called again with a longer buffer until finished is set.
 */
class DerDecoder {
  int tag = 5;
  byte[] content = new byte[0];

  boolean checkTag = true;
  boolean definite = true;
  int headerLength = 0;
  int readTag = 0;

  int contentLength = 0;

  boolean indefinite = false;

  boolean headerRead = false;

  boolean finished = false;

  public void setTag(int tag){
    this.tag = tag;
  }

  public void setCheckTag(boolean chk){
    checkTag = chk;
  }

  public void setDefinite(boolean def){
    this.definite = def;
  }

  public boolean isDefinite(){
    return this.definite;
  }

  public void writeTo(DerWriter writer) throws DecodeException {
    writer.writeElement(content, tag);
  }

  /**
   * The whole element must already be in buffer from index 0; a partial element throws instead of
   * waiting for more data.
   */
  public void decodeFully(byte[] buffer) throws DecodeException {
    decodeFrom(buffer, 0);
    if(!finished)
      throw new DecodeException(447, "No more data.");
  }

  // Returns the offset following the bytes consumed so far.
  public int decodeFrom(byte[] buffer, int offset) throws DecodeException {

    // Callers must pass back the returned offset: once the header is read it points past the
    // header, and readContent resumes from there.
    if(finished)
      return offset;

    if(!headerRead) {
      offset = readHeader(buffer, offset);
      if(!headerRead) // We do not yet have a header
        return offset;
      if(checkTag)
        checkExpectedTag();
      if(!indefinite && contentLength == 0){
        finished = true;
        onFinished();
        return offset;
      }
    }

    int nextOffset = readContent(buffer, offset);
    if(finished)
      onFinished();

    return nextOffset;
  }

  protected int readContent(byte[] buff, int offset){
    if(indefinite)
      throw new DecodeException(702, "Not implemented.");
    if(!headerRead || offset + contentLength > buff.length)
      return offset;
    content = ByteUtils.copyRange(buff, offset, contentLength); offset += contentLength;
    finished = true;

    return skipEndOfContents(buff, offset);
  }

  protected void onFinished(){}

  public int readHeader(byte[] buff, int offset){
    // Header layout: TT LL (LL..)
    // one tag byte, one length byte, then optional long-form length bytes.
    // Bit 0x20 (constructed) is ignored when comparing tags.
    if(buff.length - offset < 2) // Our header doesn't even fit...
      return offset;
    
    readTag = readByte(buff, offset++); // Type

    if((readTag & 0x1f) == 31) // high-tag-number form is not supported
      throw new DecodeException(305, "Unsupported version."); 
    int length_octet = readByte(buff, offset++);
    
    int headerLength = 1; // TT

    // A zero tag with a zero length ends decoding here with headerRead still false.
    finished = (readTag & ~0x20) == 0 && 
        (length_octet & ~0x20) == 0;

    if(finished) // tag == 0 len == 0 
      return offset;
    
    headerLength++; // LL
    // Long form: the low seven bits count the big-endian length bytes that follow. Example: 82 01
    // 00 gives contentLength 256 and headerLength 4.
    if((length_octet & 0x80) > 0){
      byte late_length = (byte)(length_octet & ~0x80);
      indefinite = (late_length == 0);
      if(indefinite){
        this.headerRead = true;
        return offset;
      }
    
      if(late_length > 4) // We won't accept anything bigger than ~4 billion
        throw new DecodeException(446, "Error decoding."); 

      // Tag and length byte are already consumed, so offset - 2 below rewinds to the tag byte and
      // the whole header is read again later.
      contentLength = 0;

      // This should ensure we have all the data we need to parse the len
      if(offset + late_length > buff.length)
        return offset - 2; // Return the original offset

      while(late_length-- > 0){
        int b = readByte(buff, offset++); 
        headerLength++; // long-form length byte
        contentLength = (contentLength << 8) | b;
      }
    }
    else 
      contentLength = length_octet;

    headerRead = true;
    this.headerLength = headerLength;

    return offset;
  }

  protected int readByte(byte[] buff, int offset){
    // Masks to 0..255 so a byte such as 0x82 is not sign-extended to a negative int.
    return buff[offset] & 0xFF;
  }

  public byte[] getBytes(){
    return getEncoded().bytes;
  }

  public DerNode getEncoded() throws DecodeException {
    DerWriter dw = new DerWriter();
    writeTo(dw);
    return dw.toNode();
  }

  protected void checkExpectedTag() throws DecodeException {
    // The constructed bit is masked on both sides, so a found 0x30 matches an expected 0x10.
    if((readTag & ~0x20) != (tag & ~0x20)) 
      throw new DecodeException(222, "ASN type mismatch. Expected: " + tag + " Found: " + readTag);
  }

  public void useReadTag(){
    tag = readTag;
  }

  public int skipEndOfContents(byte[] buff, int offset){
    // Indefinite content must end with two zero bytes; with fewer than two left, the offset comes
    // back unchanged and finished stays false.
    if(indefinite) {
      if(offset + 1 >= buff.length){
        return offset;
      }
      if(readByte(buff, offset) != 0x00 || readByte(buff, offset+1) != 0x00)
        throw new DecodeException(446, "Error decoding."); 
      offset += 2;
    }

    finished = true;
    return offset;
  }

}
