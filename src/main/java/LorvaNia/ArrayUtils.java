/*
 * Checks array indexes, and reports a bad one with the valid range.
 */
package LorvaNia;

/**
 * Index checks on arrays.
 */
public class ArrayUtils
{
    public static boolean isValidIndex(Object[] items, int index)
    {
        return items != null && index >= 0 && index < items.length;
    }

    public static void reportInvalidIndex(Object[] items)
        throws IndexException
    {
        // A null array counts as empty, so its message reads 0 to -1.
        int count = items == null ? 0 : items.length;
        throw new IndexException("Invalid index: the valid range is 0 to " + (count - 1) + ".");
    }
}
