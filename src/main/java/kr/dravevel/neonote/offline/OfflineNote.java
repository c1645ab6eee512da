/*
 * Plain holders for an offline note's section, owner and note ids, with a nested variant that adds
 * a file path and can delete that file.
 */
package kr.dravevel.neonote.offline;

import java.io.File;

public class OfflineNote {
	
	public int section_id	= 0;
	public int owner_id		= 0;
	public int note_id		= 0;
	
	public OfflineNote(int _section_id, int _owner_id, int _note_id) {
		this.section_id = _section_id;
		this.owner_id	= _owner_id;
		this.note_id	= _note_id;
	}
	
	/**
	 * Takes OfflineNote instead of Object, so this overloads equals rather than overriding it;
	 * collection methods that call equals(Object) still compare by identity. A null argument
	 * throws NullPointerException.
	 */
	public boolean equals(OfflineNote offlineNote) {
		if(this.section_id == offlineNote.section_id &&
				this.owner_id == offlineNote.owner_id &&
				this.note_id == offlineNote.note_id
				) {
			return true;
		}
		
		return false;
	}
	
	public static class OfflineDataFile {
		
		public int section_id	= 0;
		public int owner_id		= 0;
		public int note_id		= 0;
		public String file_path = "";
		
		public OfflineDataFile(int section_id, int owner_id, int note_id, String file_path) {
			this.section_id = section_id;
			this.owner_id	= owner_id;
			this.note_id	= note_id;
			this.file_path	= file_path;
		}
		
		/**
		 * Deletes only when the path names an existing regular file; directories and missing paths
		 * are left alone, and the delete result is ignored.
		 */
		public void delete() {
			File f = new File(this.file_path);
			
			if(f.exists() && f.isFile()) {
				f.delete();
			}
		}
		
	}

}
