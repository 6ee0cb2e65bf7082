/*
 * Thread summary for lists: id, subject, author, time, view and reply counts, sticky flag and
 * cover URL.
 */
package com.pelnevo.forum.model;

/** 单条帖子摘要。 */
public class ThreadItem {
    public String tid = "";
    public String subject = "";
    public String author = "";
    public int uid;
    public long dateline;
    public int views;
    public int replies;
    public boolean sticky;
    public String cover = "";   // 封面图 URL
}
