/*
 * One comment-log batch; max_comment_id becomes the end id of the next poll.
 */
package com.pelsaro.live.model;

import java.util.List;

public class CommentResponse {
    public boolean is_shut_up;
    public int watching_num;
    public List<Comment> chat_logs;
    public int max_comment_id;
}
