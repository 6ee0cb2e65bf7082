/*
 * Basic user data with credits and counts. isLoggedIn treats any uid above 0 as logged in, so the
 * default 0 means not logged in.
 */
package com.pelnevo.forum.model;

/** 用户信息对象（积分、用户组等）。 */
public class UserInfo {
    public int uid;
    public String username = "";
    public String avatar = "";
    public int credits;
    public String formhash = "";
    public String auth = "";
    public int threads;
    public int posts;

    /** 是否已登录（uid > 0） */
    public boolean isLoggedIn() {
        return uid > 0;
    }
}
