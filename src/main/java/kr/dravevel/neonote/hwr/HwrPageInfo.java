/*
 * Identifies a note page by book id and page number, with a page id that defaults to -1.
 */
package kr.dravevel.neonote.hwr;

public class HwrPageInfo {
	public int bookId;
	public int pageNumber;
	public long pageId = -1;
	public boolean isActivatedNote = false;
	
	public HwrPageInfo(int bookId, int pageNumber) {
		this.bookId = bookId;
		this.pageNumber = pageNumber;
	}
	
	/**
	 * Book and page must match. If the other pageId is -1, the result is this isActivatedNote;
	 * otherwise both page ids must be equal.
	 */
	@Override
	public boolean equals(Object o) {
		HwrPageInfo pageInfo = (HwrPageInfo) o;
		if(pageInfo.bookId == bookId && pageInfo.pageNumber == pageNumber) {
			if(pageInfo.pageId==-1) {
				if(this.isActivatedNote)
					return true;
				else
					return false;
			} else {
				if(pageInfo.pageId == this.pageId)
					return true;
				else
					return false;
			}
		}
		return false;
	}
}
