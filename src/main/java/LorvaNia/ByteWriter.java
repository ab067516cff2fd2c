package LorvaNia;

import java.io.ByteArrayOutputStream;

class ByteWriter extends ByteArrayOutputStream
{
    /** Writes the value as four bytes, most significant first. */
    public void writeInt(int value)
    {
        write(value >>> 24);
        write(value >>> 16);
        write(value >>> 8);
        write(value);
    }
}
