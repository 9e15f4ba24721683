/*
 * Video record nested in ChannelData; Gson fills each field from the JSON key of the same name.
 */
package com.pelsaro.live.model;

public class CourseVideo {

    public int id;
    public int course_id;
    public String uuid;
    public String name;
    public int status;
    public int v_type;
    public int sout_num;
    public int hot;
    public int section_id;
    public int category_id;
    public int subject_id;
    public boolean free;
}
