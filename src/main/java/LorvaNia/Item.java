package LorvaNia;

/**
 * One entry of an IndexedItems collection.
 */
public class Item
{
}
