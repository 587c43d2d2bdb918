package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The download and task queues: each job once, in order, a re-queued job moving to the end. */
public class ObjectListTest
{
    @Test
    public void queueKeepsEachJobOnceAndInOrder()
    {
        ObjectList queue = new ObjectList(2);
        queue.add("a");
        queue.add("b");
        queue.add("c");
        queue.add("a");
        assertEquals(3, queue.size());
        assertEquals("b", queue.removeFirst());
        assertEquals("c", queue.removeFirst());
        assertEquals("a", queue.removeFirst());
        assertNull(queue.removeFirst());
    }
}
