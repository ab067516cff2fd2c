/*
 * Checks that setting the current index stays within the item array.
 */
package LorvaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class IndexedItemsTest
{
    private static IndexedItems withItems(int count)
    {
        // An empty anonymous subclass reaches the base behavior, with items sized directly.
        IndexedItems list = new IndexedItems() { };
        list.items = new Item[count];
        return list;
    }

    @Test
    public void setIndexTakesAnIndexInsideItsItemsAndRefusesOneOutside() throws Exception
    {
        IndexedItems list = withItems(3);
        list.setIndex(2);
        assertEquals(2, list.getIndex());
        try
        {
            // With three items the valid range is 0 to 2, so 3 fails, and the index keeps its
            // earlier value.
            list.setIndex(3);
            fail();
        }
        catch (IndexException e)
        {
            assertEquals("Invalid index: the valid range is 0 to 2.", e.getMessage());
        }
        assertEquals(2, list.getIndex());
    }
}
