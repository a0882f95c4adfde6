package com.dortarix.keyboardtoggle;

public final class R {
	private R() {
	}

	public static final class color {
		private color() {
		}

		public static final int colorAccent = 0x7f010000;
		public static final int colorAccent_alpha = 0x7f010001;
		public static final int colorPrimary = 0x7f010002;
		public static final int colorPrimaryDark = 0x7f010003;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int button_keyboard = 0x7f020000;
		public static final int button_keyboard_off = 0x7f020001;
		public static final int button_keyboard_off_pressed = 0x7f020002;
		public static final int button_keyboard_on = 0x7f020003;
		public static final int button_keyboard_on_pressed = 0x7f020004;
		public static final int keyboard_off = 0x7f020005;
		public static final int keyboard_on = 0x7f020006;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static final int ic_launcher = 0x7f030000;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f040000;
		public static final int keyboard_name = 0x7f040001;
	}

	public static final class style {
		private style() {
		}

		public static final int AppTheme = 0x7f050000;
	}

	public static final class xml {
		private xml() {
		}

		public static final int method = 0x7f060000;
		public static final int preference = 0x7f060001;
	}
}
