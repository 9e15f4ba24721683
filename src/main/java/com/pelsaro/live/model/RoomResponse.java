/*
 * Room-info reply envelope; results is passed on only when errno is 0.
 */
package com.pelsaro.live.model;

public class RoomResponse {
    public int errno;
    public String message;
    public RoomInfo results;
}
