/*
 * Checks that ContentValues equality ignores insertion order, that storing an Integer under a key
 * that held a Long breaks equality, that clear empties values, and that a String never equals it.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ContentValuesTest {

    @Test
    public void equalValuesAreEqualAndHashAlike() {
        ContentValues a = new ContentValues();
        ContentValues b = new ContentValues();
        a.putString("name", "x");
        a.putLong("id", 1L);
        b.putLong("id", 1L);
        b.putString("name", "x");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.putInteger("id", 1);
        assertNotEquals(a, b);
        b.clear();
        assertEquals(0, b.values.size());
        assertNotEquals(a, "x");
    }
}
