/*
 * Checked exception whose message includes the table name passed to its constructor.
 */
package app.database;

public class TableNotFoundException extends Exception {

	public TableNotFoundException(String tableName) {
		super("table " + tableName + " not exist!");
	}

}
