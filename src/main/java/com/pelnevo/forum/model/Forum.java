/*
 * Forum board data with counts, icon URL, ordering fields and an enabled flag that defaults to 1;
 * the strings default to empty.
 */
package com.pelnevo.forum.model;

/** 论坛版块对象。 */
public class Forum {
    public String fid = "";
    public String name = "";
    public String description = "";
    public int todayPosts;
    public int threads;
    public int posts;
    public String icon = "";          // 版块图标 URL
    public int weight;
    public int displayorder;
    public int enabled = 1;
}
