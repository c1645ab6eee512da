package com.example.listviewfilter;

public final class R {
	private R() {}

	public static final class color {
		public static final int color_black = 0x7f060083;
		public static final int color_black_light = 0x7f060084;
		public static final int color_gray_light = 0x7f060085;
		public static final int color_white = 0x7f060086;

		private color() {}
	}
	public static final class dimen {
		public static final int index_bar_view_margin = 0x7f0701ae;
		public static final int index_bar_view_text_size = 0x7f0701af;
		public static final int index_bar_view_width = 0x7f0701b0;

		private dimen() {}
	}
	public static final class drawable {
		public static final int ic_arrow = 0x7f080246;
		public static final int ic_launcher = 0x7f080262;
		public static final int ic_search = 0x7f080287;
		public static final int rounded_rectangle_shape = 0x7f0803bb;

		private drawable() {}
	}
	public static final class id {
		public static final int empty_view = 0x7f0a0277;
		public static final int list_view = 0x7f0a0328;
		public static final int loading_view = 0x7f0a0330;
		public static final int preview_view = 0x7f0a0393;
		public static final int row_title = 0x7f0a03b2;
		public static final int search_view = 0x7f0a03ca;

		private id() {}
	}
	public static final class layout {
		public static final int index_bar_view = 0x7f0d00e0;
		public static final int loading_empty_view = 0x7f0d0125;
		public static final int main_act = 0x7f0d0127;
		public static final int preview_view = 0x7f0d013b;
		public static final int row_view = 0x7f0d013c;
		public static final int section_row_view = 0x7f0d013d;

		private layout() {}
	}
	public static final class string {
		public static final int app_name = 0x7f1001a2;
		public static final int empty_list_msg = 0x7f100252;
		public static final int search_hint = 0x7f10038b;

		private string() {}
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f110028;
		public static final int AppTheme = 0x7f110029;

		private style() {}
	}
}
