/*
 * Generic reply envelope pairing an errno status with a typed results payload.
 */
package com.pelsaro.live.model;

public class ResponseModel<T> {
    public int errno;
    public T results;
}
