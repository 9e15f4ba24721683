/*
 * Identifiers and token held in RoomInfo's white_date field, parsed by Gson.
 */
package com.pelsaro.live.model;

public class WhiteData {

    public int id;
    public String room_token;
    public String room_uuid;
}
