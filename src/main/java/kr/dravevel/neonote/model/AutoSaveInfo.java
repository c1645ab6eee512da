/*
 * Mutable record of one auto-save: which notebook and page, its title, hashtag and save times.
 */
package kr.dravevel.neonote.model;

public class AutoSaveInfo {
    public long _id;
    public long notebook_id;
    public long page_id;
    public String note_title;
    public String hashtag;
    public int notebook_type;
    public long save_time;
    public long date_modified;
    public String user_name = "";
    public String uid = "";
    public int save_type = 0;
}
