/*
 * Live channel details: stream pull URLs, start and end times, an end flag, and the nested course
 * and video.
 */
package com.pelsaro.live.model;

public class ChannelData {

    public int id;
    public String rtmp_pull_url;
    public String hls_pull_url;
    public String http_pull_url;
    public String start_at;
    public String end_at;
    public boolean is_end;
    public Course course;
    public CourseVideo course_video;
}
