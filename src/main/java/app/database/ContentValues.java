package app.database;

import java.util.HashMap;

final public class ContentValues {
    /**
     * Keys are column names. A later put under the same key replaces the earlier value, whatever
     * its type. Null values are kept as entries.
     */
    public HashMap values = new HashMap(8);

    /**
     * Removes all values
     */
    public void clear() {
        values.clear();
    }

    /**
     * Adds a value to the set.
     * 
     * @param key
     *            the name of the value to put
     * @param value
     *            the data for the value to put
     */
    public void putByte(String key, Byte value) {
    	values.put(key, value);
    }
    
    /**
     * Adds a value to the set.
     * 
     * @param key
     *            the name of the value to put
     * @param value
     *            the data for the value to put
     */
    public void putInteger(String key, Integer value) {
    	values.put(key, value);
    }

    /**
     * Adds a value to the set.
     * 
     * @param key
     *            the name of the value to put
     * @param value
     *            the data for the value to put
     */
    public void putLong(String key, Long value) {
    	values.put(key, value);
    }

    /**
     * Adds a value to the set.
     * 
     * @param key
     *            the name of the value to put
     * @param value
     *            the data for the value to put
     */
    public void putShort(String key, Short value) {
    	values.put(key, value);
    }

    
    /**
     * Tests for equality of the <code>object</code> to this one. The
     * object is equal to the receiver if it is a <code>ContentValues</code>
     * and if it contains the same values (that is, the result of
     * invoking equals on the values for each key is true), and if both objects
     * have the same key sets.
     *
     * @param object the object to compare with this object.
     * @return boolean <code>true</code> if the object is the same as this
     * object <code>false</code> if it is different from this object.
     * @see #hashCode
     */
    @Override
    public boolean equals(Object object) {
        if(!(object instanceof ContentValues)){
            return false;
        }
        // Relies on HashMap equality, so two blob values match only when they are the same array
        // object, not when their contents are equal.
        return values.equals(((ContentValues) object).values);
    }
    
    /**
     * Adds a value to the set.
     * 
     * @param key
     *            the name of the value to put
     * @param value
     *            the data for the value to put
     */
    public void putString(String key, String value) {
    	values.put(key, value);
    }

    /**
     * Adds a value to the set.
     * 
     * @param key
     *            the name of the value to put
     * @param value
     *            the data for the value to put
     */
    public void putBlob(String key, byte[] value) {
    	// The array is stored as given, so later changes to its contents show up in this set.
    	values.put(key, value);
    }

    
    /**
     * Hashes the same map that equals compares, so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
