/*
 * Callbacks for creation, and for upgrade or downgrade between two version numbers.
 */
package app.database;

public interface DatabaseListener {
	void onCreate();
	void onUpgrade(int oriVersion, int newVersion);
	void onDowngrade(int oriVersion, int newVersion);
}
