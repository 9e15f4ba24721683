/*
 * Runs the live room screen as the view side of LivePresenter: onCreate reads the id and token,
 * builds the comment list and its buttons, creates the presenter and asks for the room info. Only
 * the room-info success callback keeps the RoomInfo, sets the title and requests comments from id
 * 0. Each comment page then goes to the adapter together with that RoomInfo. onDestroy detaches
 * the presenter before the activity goes.
 */
package com.pelsaro.live;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsaro.R;
import com.pelsaro.live.adapter.CommentAdapter;
import com.pelsaro.live.model.CommentResponse;
import com.pelsaro.live.model.RoomInfo;

/**
 * The live classroom screen, started with a course video id and a token as intent extras. It shows
 * the course title and the chat, which LivePresenter polls every 5 s once the room info is in.
 */
public class LiveActivity extends Activity implements LiveView {

    public static final String EXTRA_COURSE_VIDEO_ID = "course_video_id";
    public static final String EXTRA_TOKEN = "token";

    private LivePresenter mPresenter;
    private CommentAdapter mAdapter;
    /** Kept from the room call: notifyData filters each page by its user ids. */
    private RoomInfo mRoomInfo;
    private int mCourseVideoId;
    private String mToken;
    private EditText mETComment;
    private View mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        // A missing extra gives id 0, which is still sent to the presenter unchanged.
        mCourseVideoId = getIntent().getIntExtra(EXTRA_COURSE_VIDEO_ID, 0);
        mToken = getIntent().getStringExtra(EXTRA_TOKEN);
        mETComment = findViewById(R.id.editText_live_comment);
        mLoading = findViewById(R.id.progressBar_live_loading);

        RecyclerView recyclerView = findViewById(R.id.recyclerView_live_comments);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The orientation is read once here and handed to the adapter as a fixed landscape flag.
        mAdapter = new CommentAdapter(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        recyclerView.setAdapter(mAdapter);

        // The text goes to the presenter as typed, empty or not. mPresenter is assigned further
        // down, which is in time because clicks arrive on the main thread after onCreate returns.
        findViewById(R.id.button_live_send).setOnClickListener((v) ->
                mPresenter.addComment(mCourseVideoId, mToken, mETComment.getText().toString()));
        findViewById(R.id.toggle_live_filter).setOnClickListener((v) ->
                mAdapter.setFiltered(!mAdapter.isFiltered()));

        mPresenter = new LivePresenter(this);
        // The room call takes the id as a string, while the comment and post calls take it as an
        // int.
        mPresenter.fetchRoomInfo(String.valueOf(mCourseVideoId), mToken);
    }

    @Override
    protected void onDestroy() {
        mPresenter.onDetach();
        super.onDestroy();
    }

    @Override
    public void onFetchRoomInfoSuccess(RoomInfo data) {
        mRoomInfo = data;
        setTitle(data.channel_data.course.title);
        // Asked only after mRoomInfo is set, so notifyData gets the room it filters by.
        mPresenter.fetchCommentList(mCourseVideoId, 0);
    }

    @Override
    public void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFetchCommentListSuccess(CommentResponse data) {
        mAdapter.notifyData(data.chat_logs, mRoomInfo);
    }

    @Override
    public void onAddCommentSuccess() {
        // Cleared only on success, so a refused or failed post leaves the text for another try.
        mETComment.setText("");
    }
}
