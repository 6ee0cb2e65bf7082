/*
 * Result of a credit query: the total kept as text and defaulting to "0", a list of named
 * breakdown values, and a list of records each with time, operation, detail and change text.
 */
package com.pelnevo.forum.model;

import java.util.ArrayList;
import java.util.List;

/** 积分查询结果。 */
public class CreditResult {
    public String total = "0";                       // 当前总积分
    /**
     * Final and created empty, so results are added to these lists rather than the lists being
     * replaced.
     */
    public final List<Item> breakdown = new ArrayList<>();  // 明细
    public final List<Record> records = new ArrayList<>();   // 积分记录

    public static class Item {
        public String name;
        public String value;
        public Item(String n, String v) { name = n; value = v; }
    }

    public static class Record {
        public String time;
        public String op;
        public String detail;
        public String change;
    }
}
