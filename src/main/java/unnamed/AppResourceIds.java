package unnamed;

/**
 * Provides resource IDs defined in <code>application</code> project. Use this
 * class to get values from <code>application</code>'s resource files.
 * 
 */
public final class AppResourceIds {
	/**
	 * Provides string IDs from resource file
	 */
	public static final class StringIds {
		public static final int action_settings = 0x7F07038D;
		public static final int app_name = 0x7F07038F;
		public static final int hello_world = 0x7F07039F;
		public static final int client_id = 0x7F070392;
		public static final int client_secret = 0x7F070393;
	}

	/**
	 * Provides layout IDs from resource file
	 */
	public static final class LayoutIds {

		public static final int activities = 0x7F030016;
		public static final int activity_detail = 0x7F030017;
		public static final int activity_item = 0x7F030018;
		public static final int auth = 0x7F030021;
		public static final int base = 0x7F03004F;

	}

	/**
	 * Provides view IDs from resource file
	 */
	public static final class ViewIds {
		public static final int action_settings = 0x7F0E024C;
		public static final int activities_list = 0x7F0E004A;
		public static final int activity_name = 0x7F0E0050;
		public static final int auth_webview = 0x7F0E006B;
		public static final int container = 0x7F0E0113;
		public static final int date_text = 0x7F0E004C;
		public static final int distance_text = 0x7F0E004E;
		public static final int elevation_text = 0x7F0E004F;
		public static final int location_text = 0x7F0E004D;
		public static final int text_layout = 0x7F0E004B;

	}
}
