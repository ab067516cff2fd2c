/*
 * Holds an item array and a current position, checking each new position against that array
 * through ArrayUtils before storing it.
 */
package LorvaNia;

public abstract class IndexedItems
{
    protected int index;
    protected Item[] items;

    public int getIndex()
    {
        return this.index;
    }

    public void setIndex(int index)
        throws IndexException
    {
        if (!ArrayUtils.isValidIndex(this.items, index))
        {
            ArrayUtils.reportInvalidIndex(this.items);
        }
        this.index = index;
    }
}
