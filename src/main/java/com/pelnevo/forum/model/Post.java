/*
 * One floor of a thread, with author, message, time and floor number.
 */
package com.pelnevo.forum.model;

import app.util.PrefsStore;

/** 帖子单层。 */
public class Post {
    public String pid = "";
    public String tid = "";
    public String author = "";
    public String authorId = "";
    public String message = "";
    public long dateline;
    public boolean first;        // 是否是首楼
    public int position;         // 楼层号

    /** 用户头像 URL（big 尺寸） */
    public String avatarUrl() {
        if (authorId != null && !authorId.isEmpty()) {
            return PrefsStore.buildAvatarUrl(Integer.parseInt(authorId), "big");
        }
        return "";
    }
}
