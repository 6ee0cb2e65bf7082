/*
 * Returns a Database for a given name and integer version.
 */
package app.database;

public interface DatabaseOpener {
	Database open(String name, int version);
}
