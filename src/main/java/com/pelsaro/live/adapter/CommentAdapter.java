/*
 * RecyclerView adapter that shows live comments with avatar, name and text, optionally narrowed to
 * comments by two user ids taken from RoomInfo. notifyData merges each new batch in front of the
 * comments already held and rebuilds the filtered subset. setFiltered switches which of the two
 * lists mComments points at. After the first notifyData or setFiltered call, mComments is the same
 * object as mOriginComments or mFilteredComments, so rebuilding those lists in place changes what
 * is shown.
 */
package com.pelsaro.live.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelsaro.R;
import com.pelsaro.live.model.Comment;
import com.pelsaro.live.model.RoomInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * Fixed at construction; each holder reads it and switches its text to white in landscape.
     */
    private boolean isLandscape;
    /**
     * The list actually displayed; after notifyData or setFiltered it is one of the two lists
     * below, not a copy.
     */
    private ArrayList<Comment> mComments;
    private ArrayList<Comment> mOriginComments = new ArrayList<>();
    private ArrayList<Comment> mFilteredComments = new ArrayList<>();
    private boolean mFiltered;

    public CommentAdapter(boolean isLandscape) {
        this.isLandscape = isLandscape;
        mComments = new ArrayList<>();
        mOriginComments = new ArrayList<>();
        mFilteredComments = new ArrayList<>();
        mFiltered = false;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Comment comment = mComments.get(position);
        // A null entry returns without binding any view.
        if (comment == null) return;
        holder.mTVName.setText(comment.userinfo.name);
        Glide.with(holder.itemView.getContext()).applyDefaultRequestOptions(new RequestOptions().centerCrop())
                .load(comment.userinfo.avatar_url).into(holder.mAvatar);
        holder.mTVContent.setText(comment.content);
    }

    @Override
    public int getItemCount() {
        return mComments.size();
    }

    /**
     * Modifies the caller's list by appending the stored comments after the new ones, so a batch
     * appears above older comments. Example: held [c3, c2] and incoming [c5, c4] give [c5, c4, c3,
     * c2].
     */
    public void notifyData(List<Comment> comments, RoomInfo info) {
        comments.addAll(mOriginComments);
        mOriginComments.clear();
        mOriginComments.addAll(comments);
        mFilteredComments.clear();
        for (Comment comment:
                mOriginComments) {
            // Keeps comments whose author id matches info.userinfo_id or the course's userinfo_id.
            // info, its channel_data, the course and each comment's userinfo must be non-null.
            if (comment.userinfo.id == info.userinfo_id || comment.userinfo.id == info.channel_data.course.userinfo_id) {
                mFilteredComments.add(comment);
            }
        }
        // Re-pointing mComments keeps the current filter choice across new batches.
        if (mFiltered) {
            mComments = mFilteredComments;
        } else {
            mComments = mOriginComments;
        }
        notifyDataSetChanged();
    }

    /**
     * Only swaps the displayed list; notifyData has already built both lists, so nothing is
     * recomputed.
     */
    public void setFiltered(boolean filtered) {
        mFiltered = filtered;
        if (mFiltered) {
            mComments = mFilteredComments;
        } else {
            mComments = mOriginComments;
        }
        notifyDataSetChanged();
    }

    public boolean isFiltered() {
        return mFiltered;
    }

    /**
     * An inner class rather than a static one, so it can read the adapter's isLandscape.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView mAvatar;
        private TextView mTVName;
        private TextView mTVContent;

        CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            mAvatar = itemView.findViewById(R.id.img_live_comment_avatar);
            mTVName = itemView.findViewById(R.id.textView_live_comment_name);
            mTVContent = itemView.findViewById(R.id.textView_live_comment_content);
            if (isLandscape) {
                mTVName.setTextColor(Color.WHITE);
                mTVContent.setTextColor(Color.WHITE);
            }
            }
    }
}
