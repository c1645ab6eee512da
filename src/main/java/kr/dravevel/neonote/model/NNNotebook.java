package kr.dravevel.neonote.model;

import java.util.ArrayList;

public final class NNNotebook {

    /**
     * 노트북 고유 아이디
     */
    public long _id = -1;
    /**
     * 노트북 타입
     */
    public int type;
    /**
     * 노트북 이름
     */
    public String name;

    /**
     * 표지
     */
    public String cover;

    /**
     * 페이지 수
     */
    public int page_count;
    public int tag_count;
    public long date_created;
    public long date_modified;
    public long date_archived;
    public String evernote_guid;
    public long evernote_sync_date;
    public String onenote_id;
    public long onenote_sync_date;
    public boolean isSealActivated = false;

    /**
     * getPages hands out this list itself, so callers' changes alter the notebook.
     */
    private ArrayList<NNPage> pages = new ArrayList<NNPage>();

    public NNNotebook() {

    }

    /**
     * The int id widens to long.
     */
    public NNNotebook(int id) {
        this._id = id;
    }

    /**
     * 이 노트의 고유 ID 를 얻습니다
     *
     * @return 이노트의 고유 아이디
     */
    public long getId() {
        return _id;
    }

    public ArrayList<NNPage> getPages() {
        return pages;
    }

    @Override
    public int hashCode() {
        // The long product is cast to int, so large ids lose their high bits; _id=3 gives 15.
        return (int) (5 * _id);
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof NNNotebook)) {
            return false;
        }

        NNNotebook rhs = (NNNotebook) o;

        // check for equality of fields that determine uniqueness
        return rhs.getId() == this._id;
    }

}
