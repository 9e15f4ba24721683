/*
 * Checks CommentAdapter on its own, without an activity. Pages are parsed from lenient JSON by
 * Gson into Comment objects and passed to notifyData with a room whose user is 2 and course owner
 * 1. They are read back by binding a fresh holder per position and taking the content text. The
 * single test traces the order of pages and the filter in both directions.
 */
package com.pelsaro.live.adapter;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelsaro.R;
import com.pelsaro.live.model.Comment;
import com.pelsaro.live.model.RoomInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentAdapterTest {

    private final Gson mGson = new Gson();
    /** Room user 2, course owner 1. */
    private final RoomInfo mRoom = mGson.fromJson(
            "{userinfo_id: 2, channel_data: {course: {userinfo_id: 1}}}", RoomInfo.class);
    private final CommentAdapter mAdapter = new CommentAdapter(false);

    /** Comments given as id, author id pairs; the content is "c" and the id. */
    private List<Comment> page(int... idsAndAuthors) {
        List<Comment> page = new ArrayList<>();
        // Pairs map to comments in order, so page(3, 3, 2, 1) is comment 3 by user 3, then comment
        // 2 by user 1.
        for (int i = 0; i < idsAndAuthors.length; i += 2) {
            page.add(mGson.fromJson("{id: " + idsAndAuthors[i] + ", content: c" + idsAndAuthors[i]
                    + ", userinfo: {id: " + idsAndAuthors[i + 1] + "}}", Comment.class));
        }
        return page;
    }

    private List<String> shown() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            // A new holder per position, inflated into a throwaway parent, so no recycled view
            // state carries over between rows.
            CommentAdapter.CommentViewHolder holder = mAdapter.onCreateViewHolder(parent, 0);
            mAdapter.onBindViewHolder(holder, i);
            TextView content = holder.itemView.findViewById(R.id.textView_live_comment_content);
            shown.add(content.getText().toString());
        }
        return shown;
    }

    @Test
    public void newPageGoesAheadAndFilterKeepsRoomUserAndCourseOwner() {
        mAdapter.notifyData(page(3, 3, 2, 1), mRoom);
        // The second page goes ahead of the first: c5 and c4, then c3 and c2.
        mAdapter.notifyData(page(5, 2, 4, 3), mRoom);
        assertEquals(Arrays.asList("c5", "c4", "c3", "c2"), shown());

        mAdapter.setFiltered(true);
        // c5 is by user 2 and c2 by user 1; c4 and c3, both by user 3, drop out.
        assertEquals(Arrays.asList("c5", "c2"), shown());
        mAdapter.notifyData(page(7, 1, 6, 3), mRoom);
        // c7, by the owner, joins at the top, while c6, by user 3, stays hidden.
        assertEquals(Arrays.asList("c7", "c5", "c2"), shown());

        mAdapter.setFiltered(false);
        // Turning the filter off brings back every comment, c6 included, so hidden comments are
        // kept rather than dropped.
        assertEquals(Arrays.asList("c7", "c6", "c5", "c4", "c3", "c2"), shown());
    }
}
