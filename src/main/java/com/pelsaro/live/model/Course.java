/*
 * Course summary; userinfo_id is one of the two ids the comment filter keeps.
 */
package com.pelsaro.live.model;

public class Course {

    public int id;
    public String title;
    public String cover_url;
    public int userinfo_id;
    public String userinfo_name;
}
