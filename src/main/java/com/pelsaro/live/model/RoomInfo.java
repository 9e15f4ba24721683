/*
 * Room details delivered to the view; userinfo_id and channel_data feed the comment filter.
 */
package com.pelsaro.live.model;

public class RoomInfo {

    public int userinfo_id;
    public String userinfo_avatar_url;
    public String userinfo_nickname;
    public WhiteData white_date;
    public ChannelData channel_data;
}
