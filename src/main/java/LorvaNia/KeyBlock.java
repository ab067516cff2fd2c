/*
 * Serializes a key record as int fields and length-prefixed byte arrays, in this fixed order:
 * version, key, flags, iv, mac.
 */
package LorvaNia;

class KeyBlock
{
    public int version = 0;
    public byte[] key;
    public int flags = 0;
    public byte[] iv;
    public byte[] mac;

    public byte[] serialize()
    {
        ByteWriter bw = new ByteWriter();
        bw.writeInt(this.version);
        // A null array is written as a count of zero with no bytes, so a reader cannot tell null
        // from empty.
        int count = (this.key == null ? 0 : this.key.length);
        bw.writeInt(count);
        if (count > 0)
            bw.writeBytes(this.key);
        bw.writeInt(this.flags);
        count = (this.iv == null ? 0 : this.iv.length);
        bw.writeInt(count);
        if (count > 0)
            bw.writeBytes(this.iv);
        count = (this.mac == null ? 0 : this.mac.length);
        bw.writeInt(count);
        if (count > 0)
            bw.writeBytes(this.mac);
        return bw.toByteArray();
    }
}
