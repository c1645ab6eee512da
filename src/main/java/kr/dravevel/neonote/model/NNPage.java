/*
 * Holds one page's ids, timestamps and sync fields plus a live list of its strokes, added with
 * addStroke/addStrokes, cleared by flush and pruned by removeStroke. Equality and hash use only
 * _id, so pages sharing an id match regardless of their strokes.
 */
package kr.dravevel.neonote.model;

import java.util.ArrayList;

/**
 * 페이지 클래스
 */
public final class NNPage {

	/**
	 * 페이지 아이디
	 */
	public long _id = -1;

	/**
	 * 노트북 아이디
	 */
	public long notebook_id;
	/**
	 * 노트북 타입
	 */
	public int notebook_type;
	/**
	 * 페이지 넘버
	 */
	public int page_number;

	public long date_copy;
	public long date_created;
	public long date_modified;
	public String evernote_guid;
	public String evernote_hashtag;
	public long evernote_sync_date;
	public String onenote_id;
	public long onenote_sync_date;

	/**
	 * Capacity 1000 only presizes storage; the list starts empty.
	 */
	public ArrayList<NNStroke> strokes = new ArrayList<NNStroke>(1000);

	public boolean isEmpty() {
		return this.strokes.isEmpty();
	}

	public ArrayList<NNStroke> getStrokes() {
		return this.strokes;
	}

	public void addStroke(NNStroke stroke) {
		strokes.add(stroke);
	}

	public void addStrokes(ArrayList<NNStroke> stroke) {

		strokes.addAll(stroke);
	}

	public void flush()
	{
		strokes.clear();
	}

	public void removeStroke(NNStroke stroke)
	{
		for(int i=0; i<strokes.size(); i++)
		{
			// NNStroke does not override equals, so only the very same instance matches.
			if( stroke.equals( strokes.get(i) ) == true )
			{
				strokes.remove(i);
				// Step back after a removal so the element shifted into slot i is checked too;
				// every match is removed.
				i--;
			}
		}
	}

	/**
	 * 기본 생성자
	 */
	public NNPage() {

	}

	/**
	 * @param id 페이지의 고유 아이디
	 */
	public NNPage(long id) {
		this._id = id;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return (int) (5 * _id);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (null == o) {
			return false;
		}
		if (this == o) {
			return true;
		}
		if (!(o instanceof NNPage)) {
			return false;
		}

		NNPage rhs = (NNPage) o;

		// check for equality of fields that determine uniqueness
		return rhs._id == this._id;
	}

}
