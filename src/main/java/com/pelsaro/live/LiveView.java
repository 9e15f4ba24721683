/*
 * Callbacks the presenter uses to report room info, comment batches, posted comments, toasts and
 * loading state.
 */
package com.pelsaro.live;

import com.pelsaro.live.model.CommentResponse;
import com.pelsaro.live.model.RoomInfo;

public interface LiveView {

    void onFetchRoomInfoSuccess(RoomInfo data);

    void hideLoading();

    void showLoading();

    void toast(String text);

    void onFetchCommentListSuccess(CommentResponse data);

    void onAddCommentSuccess();
}
