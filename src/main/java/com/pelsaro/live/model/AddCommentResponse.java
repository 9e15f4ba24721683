/*
 * Add-comment reply parsed by Gson; a nonzero errno means message is toasted.
 */
package com.pelsaro.live.model;

public class AddCommentResponse {
    public int errno;
    public String message;
}
