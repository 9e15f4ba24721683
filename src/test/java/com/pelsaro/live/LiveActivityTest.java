/*
 * Drives LiveActivity under Robolectric's paused main looper against a fresh ClassroomApiStub per
 * test, whose URL goes into the classroom.api system property before any screen is opened. Network
 * answers arrive on other threads, so waitFor alternates real sleeps with idling the looper until
 * a condition holds. tick moves the looper clock on by five seconds to release the next poll.
 * Screens are read back through rows, which joins the name and content of each visible row in
 * display order, newest first. open, rows and VIDEO are package-wide, so StartLive reuses them.
 */
package com.pelsaro.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsaro.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ClassroomApiStub;

/**
 * The live room's jobs, run through LiveActivity against the classroom API stand-in, on a screen
 * tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LiveActivityTest {

    static final int VIDEO = 101;
    private static final String TITLE = "高一数学：函数的单调性";
    /**
     * The seeded comments of VIDEO as rows show them, newest first.
     */
    private static final List<String> FIRST_PAGE = Arrays.asList(
            "助教小李: 课件已经上传到群里", "张同学: 老师好", "王老师: 同学们好，我们马上开始");

    private ClassroomApiStub mStub;

    @Before
    public void startStub() throws IOException {
        mStub = new ClassroomApiStub();
        // Each test's stub listens on a new port, so the property must be set again before open.
        System.setProperty("classroom.api", mStub.url());
    }

    @After
    public void stopStub() {
        mStub.stop();
    }

    static ActivityController<LiveActivity> open(int courseVideoId, String token) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra(LiveActivity.EXTRA_COURSE_VIDEO_ID, courseVideoId)
                .putExtra(LiveActivity.EXTRA_TOKEN, token);
        // setup() runs create through resume, so the room call has already been sent when open
        // returns.
        return Robolectric.buildActivity(LiveActivity.class, intent).setup();
    }

    /** Lets the network answer and the main looper run it, without moving the clock. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // 250 rounds of 20 ms give the condition about five seconds of real time. idle() runs only
        // tasks already due, so no delayed poll fires while waiting.
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
        }
        fail("timed out");
    }

    static void tick() {
        // Moves the looper clock on by five seconds and runs whatever falls due, such as the next
        // poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Each comment row on the screen as "name: content". */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_live_comments);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, which is why the class asks for a tall screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.textView_live_comment_name) + ": "
                    + text(list.getChildAt(i), R.id.textView_live_comment_content));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Posts straight to the stub as the token's user, past the app, so comments can come from
     * users other than the screen's.
     */
    private void post(String token, String content) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                "{\"course_video_id\": " + VIDEO + ", \"content\": \"" + content + "\"}");
        // execute() is synchronous, so the comment is stored before the next tick; close() frees
        // the response.
        new OkHttpClient().newCall(new Request.Builder().url(mStub.url() + "/api/chatroom/")
                .header("token", token).post(body).build()).execute().close();
    }

    @Test
    public void openRoomShowsCourseTitleAndHidesLoading() throws Exception {
        LiveActivity activity = open(VIDEO, "token-student").get();
        waitFor(() -> TITLE.contentEquals(activity.getTitle()));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_live_loading).getVisibility());
    }

    @Test
    public void refusedOrFailedRoomIsToasted() throws Exception {
        // The stub knows no user with this token and refuses the room call, which gives the first
        // toast.
        open(VIDEO, "token-unknown");
        waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // With the server gone, the second room call fails outright, giving the second toast, and
        // no title is set.
        mStub.stop();
        LiveActivity activity = open(VIDEO, "token-student").get();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertNotEquals(TITLE, activity.getTitle().toString());
    }

    @Test
    public void chatShowsEachPageAheadEveryFiveSeconds() throws Exception {
        LiveActivity activity = open(VIDEO, "token-student").get();
        waitFor(() -> FIRST_PAGE.equals(rows(activity)));
        // Posted as another seeded user. After one tick the poll brings it in, and it lands on
        // top, ahead of the first page.
        post("token-student2", "我也来了");
        tick();
        waitFor(() -> rows(activity).size() == 4);
        assertEquals("陈同学: 我也来了", rows(activity).get(0));
    }

    @Test
    @Config(qualifiers = "+land")
    public void landscapeRowsAreWhiteWithAvatars() throws Exception {
        LiveActivity activity = open(VIDEO, "token-student").get();
        RecyclerView list = activity.findViewById(R.id.recyclerView_live_comments);
        waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        // The avatar image loads from the stub's avatar URL on its own, so the test waits for it
        // before reading colours.
        waitFor(() -> ((ImageView) row.findViewById(R.id.img_live_comment_avatar)).getDrawable() != null);
        TextView name = row.findViewById(R.id.textView_live_comment_name);
        TextView content = row.findViewById(R.id.textView_live_comment_content);
        assertEquals(Color.WHITE, name.getCurrentTextColor());
        assertEquals(Color.WHITE, content.getCurrentTextColor());
    }

    @Test
    public void postedCommentShowsAtNextPollAndEmptyIsRefused() throws Exception {
        LiveActivity activity = open(VIDEO, "token-student").get();
        waitFor(() -> rows(activity).size() == 3);
        EditText input = activity.findViewById(R.id.editText_live_comment);
        input.setText("这道题我懂了");
        activity.findViewById(R.id.button_live_send).performClick();
        // The input empties only once the server has accepted the post.
        waitFor(() -> input.getText().length() == 0);
        tick();
        waitFor(() -> rows(activity).size() == 4);
        assertEquals("张同学: 这道题我懂了", rows(activity).get(0));

        // The input is now empty, so the stub refuses the post and its message comes back as a
        // toast.
        activity.findViewById(R.id.button_live_send).performClick();
        waitFor(() -> "评论内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void filterShowsOnlyRoomUserAndCourseOwnerAndBack() throws Exception {
        LiveActivity activity = open(VIDEO, "token-student").get();
        waitFor(() -> rows(activity).size() == 3);
        View filter = activity.findViewById(R.id.toggle_live_filter);
        filter.performClick();
        // With the filter on, only the first and third seeded rows stay, those of the room user
        // and the course owner; the student's own row goes.
        waitFor(() -> Arrays.asList(FIRST_PAGE.get(0), FIRST_PAGE.get(2)).equals(rows(activity)));

        // Of the two new comments only the course owner's passes the filter, so three rows show,
        // with it on top.
        post("token-student", "老师讲得好");
        post("token-teacher", "先看第一题");
        tick();
        waitFor(() -> rows(activity).size() == 3);
        assertEquals("王老师: 先看第一题", rows(activity).get(0));

        filter.performClick();
        // With the filter off again, all five comments show, the hidden one included.
        waitFor(() -> rows(activity).size() == 5);
    }

    @Test
    public void leavingTheRoomStopsPolling() throws Exception {
        ActivityController<LiveActivity> controller = open(VIDEO, "token-student");
        waitFor(() -> rows(controller.get()).size() == 3);
        // Holding the stand-in's lock keeps the next poll in flight until the screen is closed.
        synchronized (mStub) {
            tick();
            // Destroy runs while the stub is held, so the poll sent by the tick is still waiting
            // on the stub when the presenter detaches.
            controller.pause().stop().destroy();
        }
        // Lets that held request finish before the count is taken.
        Thread.sleep(200);
        int requests = mStub.requests.get();
        // Two more ticks would fire two more polls if any were still scheduled, so the count must
        // not move.
        tick();
        tick();
        Thread.sleep(200);
        assertEquals(requests, mStub.requests.get());
    }

    @Test
    public void failedOrRefusedOrHtmlAnswerIsToastedAndPollingGoesOn() throws Exception {
        // An unknown token: the refused room call gives the first toast, and this screen starts no
        // polling.
        LiveActivity activity = open(VIDEO, "token-unknown").get();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // A presenter polling an unknown video, started directly because no room info came in to
        // start one.
        new LivePresenter(activity).fetchCommentList(999, 0);
        waitFor(() -> "课程视频不存在".equals(ShadowToast.getTextOfLatestToast()));
        // An error page, not JSON, for the room, the post and the poll.
        System.setProperty("classroom.api", mStub.url() + "/missing");
        // A new screen's room call and its post are both answered with HTML. Together with the
        // direct poll below, they give toasts three to five.
        open(VIDEO, "token-student").get().findViewById(R.id.button_live_send).performClick();
        new LivePresenter(activity).fetchCommentList(VIDEO, 0);
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        mStub.stop();
        // With the stub stopped, each tick makes the two directly created presenters poll again
        // and fail, adding two toasts.
        tick();
        waitFor(() -> ShadowToast.shownToastCount() == 7);
        tick();
        waitFor(() -> ShadowToast.shownToastCount() == 9);
    }
}
