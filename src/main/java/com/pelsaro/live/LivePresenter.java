/*
 * Loads a live room's info, polls its comment log and posts comments over a classroom HTTP API,
 * reporting each result to a LiveView. Every request is enqueued on OkHttp; its callbacks, which
 * run on OkHttp's threads, parse the JSON with Gson and send a Message to mHandler, which then
 * calls the view on the handler's thread. Comment fetching keeps itself going: after a response or
 * a failure it schedules a tick 5 s later that fetches again from the latest max_comment_id.
 * Calling onDetach ends the polling and stops the view from receiving further calls.
 */
package com.pelsaro.live;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelsaro.live.model.AddCommentResponse;
import com.pelsaro.live.model.CommentResponse;
import com.pelsaro.live.model.CommentResponseModel;
import com.pelsaro.live.model.RoomInfo;
import com.pelsaro.live.model.RoomResponse;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class LivePresenter {

    /**
     * Message codes the handler switches on. MSG_FETCH_COMMENTS is the poll tick and has no
     * payload, and MSG_ADD_COMMENT_SUCCESS leaves obj null. The other codes carry a toast string,
     * a RoomInfo or a CommentResponse in obj.
     */
    private static final int MSG_TOAST = 1;
    private static final int MSG_ROOM_INFO = 2;
    private static final int MSG_COMMENT_LIST = 3;
    private static final int MSG_FETCH_COMMENTS = 4;
    private static final int MSG_ADD_COMMENT_SUCCESS = 5;

    private LiveView mLiveView;
    private OkHttpClient mOkHttpClient;
    private Request.Builder mBuilder;
    private Gson mGson = new Gson();
    /**
     * Course id and comment id that the next poll tick passes to fetchCommentList. Each
     * fetchCommentList call writes both, and each successful comment response advances
     * mLastCommentId.
     */
    private int mCourseId;
    private int mLastCommentId;
    /** Set by onDetach, after which the handler drops every message. */
    private boolean mDetached;
    /** The classroom API's base address, a setting so that runs and tests can point it elsewhere. */
    private String mBaseUrl = System.getProperty("classroom.api", "https://classroom-api.example");
    /**
     * The handler is created at field init, so it binds to the Looper of the thread that
     * constructs the presenter. Until onDetach, every message, including a poll tick, ends in
     * hideLoading.
     */
    private Handler mHandler = new Handler((msg) -> {
        if (mDetached) {
            return true;
        }
        switch (msg.what) {
            case MSG_TOAST:
                mLiveView.toast((String) msg.obj);
                break;
            case MSG_ROOM_INFO:
                mLiveView.onFetchRoomInfoSuccess((RoomInfo) msg.obj);
                break;
            // A poll tick reissues the request with the stored course id and latest comment id,
            // and that request schedules the following tick.
            case MSG_FETCH_COMMENTS:
                fetchCommentList(mCourseId, mLastCommentId);
                break;
            case MSG_COMMENT_LIST:
                mLiveView.onFetchCommentListSuccess((CommentResponse) msg.obj);
                break;
            case MSG_ADD_COMMENT_SUCCESS:
                mLiveView.onAddCommentSuccess();
                break;
        }
        mLiveView.hideLoading();
        // Returning true marks the message as consumed, so Handler.handleMessage is not called
        // afterwards.
        return true;
    });

    /**
     * One client and one Request.Builder serve all three requests, so the url, method and headers
     * a call sets stay on the builder until a later call overwrites them.
     */
    LivePresenter(LiveView view) {
        mLiveView = view;
        mOkHttpClient = new OkHttpClient();
        mBuilder = new Request.Builder();
    }

    /**
     * Requests the channel for course_id with the token header. On errno 0 the RoomInfo results go
     * to the view; otherwise the server's message is toasted.
     */
    void fetchRoomInfo(String course_id, String token) {
        mLiveView.showLoading();
        mBuilder.url(mBaseUrl + "/api/course_video/" + course_id + "/channel/");
        mBuilder.header("token", token);
        Request request = mBuilder.get().build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = MSG_TOAST;
                message.obj = e.getMessage();
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        String result = body.string();
                        RoomResponse roomResponse = mGson.fromJson(result, RoomResponse.class);
                        Message message = new Message();
                        if (roomResponse.errno == 0) {
                            message.what = MSG_ROOM_INFO;
                            message.obj = roomResponse.results;
                        } else {
                            message.what = MSG_TOAST;
                            message.obj = roomResponse.message;
                        }
                        mHandler.sendMessage(message);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = MSG_TOAST;
                        message.obj = e.getMessage();
                        mHandler.sendMessage(message);
                    }
                } else {
                    mLiveView.toast("网络数据错误");
                }
            }
        });
    }

    /**
     * Fetches the comment log for course_id from end_id, which is sent as max_comment_id, and
     * keeps polling by queuing MSG_FETCH_COMMENTS 5000 ms after a response or failure. Example:
     * fetchCommentList(7, 0) whose reply has max_comment_id 120 sets mLastCommentId to 120, so the
     * tick 5 s later calls fetchCommentList(7, 120).
     */
    void fetchCommentList(int course_id, int end_id) {
        Log.e("TAGGGG", "fetchCommentList is called!");
        // Stored so that the handler's tick can repeat this request.
        mCourseId = course_id;
        mLastCommentId = end_id;

        mBuilder.url(mBaseUrl + "/api/chatroom/logs/?course_video_id="
                + course_id + "&max_comment_id=" + end_id);
        // No header is set here, so the shared builder still carries any token set by an earlier
        // fetchRoomInfo or addComment. get() replaces a POST method and body left by addComment.
        Request request = mBuilder.get().build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(@Nullable Call call, IOException e) {
                Message message = new Message();
                message.what = MSG_TOAST;
                message.obj = e.getMessage();
                mHandler.sendMessage(message);
                // A failed poll is retried after the same 5000 ms delay.
                mHandler.sendEmptyMessageDelayed(MSG_FETCH_COMMENTS, 5000);
            }

            @Override
            public void onResponse(@Nullable Call call, Response response) {
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        String result = body.string();
                        Log.e("TAGGG", "result: " + result);
                        CommentResponseModel responseModel = mGson.fromJson(result, CommentResponseModel.class);
                        Message message = new Message();
                        if (responseModel.errno == 0) {
                            message.what = MSG_COMMENT_LIST;
                            message.obj = responseModel.results;
                            // Advanced before the tick is queued, so the next poll sends this
                            // batch's max_comment_id.
                            mLastCommentId = responseModel.results.max_comment_id;
                        } else {
                            message.what = MSG_TOAST;
                            message.obj = responseModel.message;
                        }
                        mHandler.sendMessage(message);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = MSG_TOAST;
                        message.obj = e.getMessage();
                        mHandler.sendMessage(message);
                    }
                } else {
                    mLiveView.toast("网络数据错误");
                }
                // Queued after each response path handled above, including server errors, caught
                // parse failures and a missing body.
                mHandler.sendEmptyMessageDelayed(MSG_FETCH_COMMENTS, 5000);
            }
        });
    }

    /**
     * Posts a comment for course_id as JSON with the token header. errno 0 tells the view the post
     * succeeded; otherwise the server's message is toasted.
     */
    void addComment(int course_id, String token, String content) {
        mLiveView.showLoading();
        mBuilder.url(mBaseUrl + "/api/chatroom/");
        mBuilder.header("token", token);
        // content is serialized by Gson so quotes and backslashes are escaped
        String json = "{\"course_video_id\":" + course_id + ", \"content\": " + mGson.toJson(content) + "}";
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = mBuilder.post(body).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = MSG_TOAST;
                message.obj = e.getMessage();
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        String result = body.string();
                        Log.e("TAGGG", "result: " + result);
                        AddCommentResponse commentResponse = mGson.fromJson(result, AddCommentResponse.class);
                        Message message = new Message();
                        if (commentResponse.errno == 0) {
                            message.what = MSG_ADD_COMMENT_SUCCESS;
                        } else {
                            message.what = MSG_TOAST;
                            message.obj = commentResponse.message;
                        }
                        mHandler.sendMessage(message);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = MSG_TOAST;
                        message.obj = e.getMessage();
                        mHandler.sendMessage(message);
                    }
                } else {
                    mLiveView.toast("网络数据错误");
                }
            }
        });
    }

    /**
     * Removes every queued message, including the pending poll tick, and drops those that requests
     * still in flight send later, so polling stops.
     */
    void onDetach() {
        // Set before the queue is cleared, so a message posted between the two steps is still
        // dropped when it is delivered.
        mDetached = true;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
