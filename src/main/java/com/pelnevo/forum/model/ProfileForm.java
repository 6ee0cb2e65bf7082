/*
 * Editable profile fields kept as strings. Gender and birth year, month and day default to "0";
 * the rest default to empty.
 */
package com.pelnevo.forum.model;

/**
 * 用户可编辑的资料字段。
 */
public class ProfileForm {
    public String formhash = "";

    public String gender = "0";
    public String realname = "";
    public String bloodtype = "";
    public String lookingfor = "";
    public String affectivestatus = "";

    public String birthyear = "0";
    public String birthmonth = "0";
    public String birthday = "0";
}
