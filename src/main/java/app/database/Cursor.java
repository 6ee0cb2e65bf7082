package app.database;

import java.io.Closeable;

/**
 * This interface provides read methods to access each column in the
 * current row of a Cursor.
 * <p>
 * Each value can be retrieved from the cursor using the column number.
 * You can check the metadata for this cursor using {@link #getColumnIndex(String)}. 
 */
public interface Cursor extends Closeable {
 
    /**
     * 获取指定列的值
     *
     */
    int getInt(int column);
    /**
     * Like getInt, these read the current row by column number, which getColumnIndex gives for a
     * name.
     */
    long getLong(int column);
    byte[] getBlob(int column);
    String getString(int column);
    
    /**
     * 获得字段索引
     * 
     * @param columnName 字段名
     * @return 对应的索引号
     */
    int getColumnIndex(String columnName);
    /**
     * 关闭游标
     */
    @Override
    void close();
    /**
     * 游标是否已经在第一行（含）前面
     */
    boolean isBeforeFirst();
    /** 
     * 游标是否已经在最后一行（含）后面
     */
    boolean isAfterLast();
    /**
     * 移到下一个
     */
    boolean moveToNext();
    /**
     * 返回记录数
     */
    int getCount();
}
