/*
 * Comment-log reply envelope; results is read only when errno is 0.
 */
package com.pelsaro.live.model;

public class CommentResponseModel {
    public int errno;
    public String message;
    public CommentResponse results;
}
