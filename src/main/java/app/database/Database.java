/*
 * Declares the operations a database handle offers: raw SQL execution, table and index creation, a
 * listener, transaction begin and end, row insert, update and delete, row counting and queries
 * that return a Cursor. Several table-level methods, such as createIndex, insert, update, query
 * and rawQuery, declare the checked TableNotFoundException, so callers must handle it.
 */
package app.database;

import java.util.List;

public interface Database {
	void execSql(String sql);
    
    void createTable(String tableName);
    void dropTable(String tableName);
    
    void setListener(DatabaseListener listener);
    void beginTransaction();
    void endTransaction();
    void createIndex(String tableName, List fields)
    	throws TableNotFoundException;
    /**
     * Unlike these, delete, execSql, createTable and dropTable declare no checked exception.
     */
    long insert(String table, String nullColumnHack, ContentValues values, int exp) 
    	throws TableNotFoundException;
    int delete(String table, String whereClause, String[] whereArgs);
    int update(String table, ContentValues values,
            String whereClause, String[] whereArgs) throws TableNotFoundException;
    long countRows(String sql) throws TableNotFoundException;
    
    Cursor query(String tableName, String[] columns, 
            String where, String[] args, String progress, String having)
    			throws TableNotFoundException;
    
    Cursor rawQuery(String sql, String id, String[] args) throws TableNotFoundException;
    long insertOrReplace(String table, ContentValues values) throws TableNotFoundException;
    void flush();
}
