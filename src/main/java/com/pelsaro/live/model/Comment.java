/*
 * One chat comment; the comment filter matches on its userinfo.id.
 */
package com.pelsaro.live.model;

public class Comment {

    public int id;
    public String content;
    public UserInfo userinfo;
}
