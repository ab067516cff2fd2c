/*
 * Callback that receives each decoded record's fields and each named property value.
 */
package LorvaNia;

public interface Handler
{
    public void handleRecord(String type, byte[] content, String tag, String id, String idRecord, boolean[] mask);
    public void handleProperty(String property, String value);
}
