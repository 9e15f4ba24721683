/*
 * Comment author: id is used for filtering, avatar_url and name for display.
 */
package com.pelsaro.live.model;

public class UserInfo {

    public int id;
    public String avatar_url;
    public String name;
}
