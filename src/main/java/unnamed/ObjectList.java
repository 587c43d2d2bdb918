/*
 * A synchronized growable array that keeps at most one element equal to any given one, in
 * insertion order, and can be drained from the front like a queue. add first removes an equal
 * element, so re-adding an object moves it to the end. Removal shifts later elements left, so live
 * entries always fill indices 0 to count-1.
 */
package unnamed;

public class ObjectList
{
    public int capacity;
    public Object[] elements;
    public int count;

    public ObjectList(int capacity)
    {
        this.capacity = capacity;
        this.elements = new Object[capacity];
        this.count = 0;
    }

    public ObjectList()
    {
        this(10);
    }

    public final synchronized void clear()
    {    	
        for (int i = 0; i < count; i++)
        {
            elements[i] = null;
        }

        count = 0;
    }

    public synchronized void add(Object o)
    {
        // Remove existing version
        remove(o);

        // Grow the array if necessary
        if (capacity == count)
        {
            Object[] oldElements = elements;
            // Capacity doubles when the array is full, e.g. the default 10 grows to 20, and the
            // first count elements are copied across.
            elements = new Object[capacity <<= 1];
            System.arraycopy(oldElements, 0, elements, 0, count);
        }

        elements[count++] = o;
    }

    private synchronized void removeAt(int index)
    {
        if (index >= count)
        {
            return;
        }

        for (int i = index; i < count - 1; i++)
        {
            elements[i] = elements[i + 1];
        }

        // The freed last slot is cleared so the array keeps no stale reference.
        elements[--count] = null;
    }

    public final synchronized void remove(Object o)
    {
        for (int i = 0; i < count; i++)
        {
            if (elements[i].equals(o))
            {
                removeAt(i);
                return;
            }
        }
    }

    public final synchronized boolean isEmpty()
    {
        return count == 0;
    }

    public final synchronized int size()
    {
        return count;
    }

    private synchronized Object peekFirst()
    {
        if (count == 0)
        {
            return null;
        }

        return elements[0];
    }

	/**
	 * On an empty list this returns null, and removeAt does nothing because index 0 is not below
	 * count.
	 */
	public final synchronized Object removeFirst()
    {
		Object first = peekFirst();
		removeAt(0);
		return first;
    }
	
    public final synchronized Object find(Object o)
    {
        for (int i = 0; i < count; i++)
        {
            if (elements[i].equals(o))
            {
                return elements[i];
            }
        }

        return null;
    }
    
    /**
     * The index is not checked against count, so indices from count up to capacity return null.
     */
    public final synchronized Object get(int idx)
    {
        return elements[idx];
    }	
}
