/*
 * Holds int resource IDs grouped by kind in nested classes: styles, layouts, menus, views and
 * strings. Nothing here runs; the values are compile-time constants that callers hand to Android
 * lookups such as layout inflation and findViewById, and ContactListAdapter reads contact_row and
 * five of the view IDs when it builds each row. Because each field is static final with a literal
 * initializer, javac copies the number into every class that reads it, so a changed value only
 * takes effect in callers that are recompiled. No state is shared and no call order applies.
 */
package unnamed;

/**
 * Nested classes are reached statically, as in LibraryResourceIds.PickerViewIds.tvName; an
 * instance of this outer class carries no data.
 */
public final class LibraryResourceIds {
	/**
	 * Provides style IDs from resource file
	 */
	public static final class StyleIds {
		/**
		 * Entries run alphabetically by name, not by value: AppBaseTheme is 0x7f0c0000 while the
		 * next, AppTheme, is 0x7f0c0042. Each field carries its own literal, so a new entry can go
		 * anywhere in the list without shifting any other value.
		 */
		public static final int			AppBaseTheme									=	0x7f0c0000;
		public static final int			AppTheme										=	0x7f0c0042;
		public static final int			Sherlock___TextAppearance_Small					=	0x7f0c004c;
		public static final int			Sherlock___Theme								=	0x7f0c0001;
		public static final int			Sherlock___Theme_DarkActionBar					=	0x7f0c0003;
		public static final int			Sherlock___Theme_Light							=	0x7f0c0002;
		public static final int			Sherlock___Widget_ActionBar						=	0x7f0c004d;
		public static final int			Sherlock___Widget_ActionMode					=	0x7f0c004e;
		public static final int			Sherlock___Widget_ActivityChooserView			=	0x7f0c004f;
		public static final int			Sherlock___Widget_Holo_DropDownItem				=	0x7f0c0050;
		public static final int			Sherlock___Widget_Holo_ListView					=	0x7f0c0051;
		public static final int			Sherlock___Widget_Holo_Spinner					=	0x7f0c0052;
		public static final int			Sherlock___Widget_SearchAutoCompleteTextView	=	0x7f0c0053;
		public static final int			TextAppearance_Sherlock							=	0x7f0c0054;
		public static final int			TextAppearance_Sherlock_Light_SearchResult		=	0x7f0c0055;
		public static final int			TextAppearance_Sherlock_Light_SearchResult_Subtitle	=	0x7f0c0056;
		public static final int			TextAppearance_Sherlock_Light_SearchResult_Title	=	0x7f0c0057;
		public static final int			TextAppearance_Sherlock_Light_Small				=	0x7f0c0058;
		public static final int			TextAppearance_Sherlock_Light_Widget_PopupMenu_Large	=	0x7f0c0004;
		public static final int			TextAppearance_Sherlock_Light_Widget_PopupMenu_Small	=	0x7f0c0005;
		public static final int			TextAppearance_Sherlock_SearchResult			=	0x7f0c0059;
		public static final int			TextAppearance_Sherlock_SearchResult_Subtitle	=	0x7f0c005a;
		public static final int			TextAppearance_Sherlock_SearchResult_Title		=	0x7f0c005b;
		public static final int			TextAppearance_Sherlock_Small					=	0x7f0c005c;
		public static final int			TextAppearance_Sherlock_Widget_ActionBar_Menu	=	0x7f0c0006;
		public static final int			TextAppearance_Sherlock_Widget_ActionBar_Subtitle			=	0x7f0c0007;
		public static final int			TextAppearance_Sherlock_Widget_ActionBar_Subtitle_Inverse	=	0x7f0c0008;
		public static final int			TextAppearance_Sherlock_Widget_ActionBar_Title				=	0x7f0c0009;
		public static final int			TextAppearance_Sherlock_Widget_ActionBar_Title_Inverse		=	0x7f0c000a;
		public static final int			TextAppearance_Sherlock_Widget_ActionMode_Subtitle			=	0x7f0c000b;
		public static final int			TextAppearance_Sherlock_Widget_ActionMode_Subtitle_Inverse	=	0x7f0c000c;
		public static final int			TextAppearance_Sherlock_Widget_ActionMode_Title				=	0x7f0c000d;
		public static final int			TextAppearance_Sherlock_Widget_ActionMode_Title_Inverse		=	0x7f0c000e;
		public static final int			TextAppearance_Sherlock_Widget_DropDownHint		=	0x7f0c005d;
		public static final int			TextAppearance_Sherlock_Widget_DropDownItem		=	0x7f0c005e;
		public static final int			TextAppearance_Sherlock_Widget_PopupMenu		=	0x7f0c000f;
		public static final int			TextAppearance_Sherlock_Widget_PopupMenu_Large	=	0x7f0c0010;
		public static final int			TextAppearance_Sherlock_Widget_PopupMenu_Small	=	0x7f0c0011;
		public static final int			TextAppearance_Sherlock_Widget_TextView_SpinnerItem	=	0x7f0c005f;
		/**
		 * Every StyleIds value is distinct, from 0x7f0c0000 up to 0x7f0c0077, so any two of them
		 * can sit together as case labels in one switch; a repeated value would stop such a switch
		 * from compiling.
		 */
		public static final int			Theme_Sherlock									=	0x7f0c0064;
		public static final int			Theme_Sherlock_Light							=	0x7f0c0065;
		public static final int			Theme_Sherlock_Light_DarkActionBar				=	0x7f0c0066;
		public static final int			Theme_Sherlock_Light_NoActionBar				=	0x7f0c0012;
		public static final int			Theme_Sherlock_NoActionBar						=	0x7f0c0013;
		public static final int			Widget											=	0x7f0c006d;
		public static final int			Widget_Sherlock_ActionBar						=	0x7f0c0014;
		public static final int			Widget_Sherlock_ActionBar_Solid					=	0x7f0c0015;
		public static final int			Widget_Sherlock_ActionBar_TabBar				=	0x7f0c0016;
		public static final int			Widget_Sherlock_ActionBar_TabText				=	0x7f0c0017;
		public static final int			Widget_Sherlock_ActionBar_TabView				=	0x7f0c0018;
		public static final int			Widget_Sherlock_ActionButton					=	0x7f0c0019;
		public static final int			Widget_Sherlock_ActionButton_CloseMode			=	0x7f0c001a;
		public static final int			Widget_Sherlock_ActionButton_Overflow			=	0x7f0c001b;
		public static final int			Widget_Sherlock_ActionMode						=	0x7f0c001c;
		public static final int			Widget_Sherlock_ActivityChooserView				=	0x7f0c006f;
		public static final int			Widget_Sherlock_Button_Small					=	0x7f0c0070;
		public static final int			Widget_Sherlock_DropDownItem_Spinner			=	0x7f0c0071;
		public static final int			Widget_Sherlock_Light_ActionBar					=	0x7f0c001d;
		public static final int			Widget_Sherlock_Light_ActionBar_Solid			=	0x7f0c001e;
		public static final int			Widget_Sherlock_Light_ActionBar_Solid_Inverse	=	0x7f0c001f;
		public static final int			Widget_Sherlock_Light_ActionBar_TabBar			=	0x7f0c0020;
		public static final int			Widget_Sherlock_Light_ActionBar_TabBar_Inverse	=	0x7f0c0021;
		public static final int			Widget_Sherlock_Light_ActionBar_TabText			=	0x7f0c0022;
		public static final int			Widget_Sherlock_Light_ActionBar_TabText_Inverse	=	0x7f0c0023;
		public static final int			Widget_Sherlock_Light_ActionBar_TabView			=	0x7f0c0024;
		public static final int			Widget_Sherlock_Light_ActionBar_TabView_Inverse	=	0x7f0c0025;
		public static final int			Widget_Sherlock_Light_ActionButton				=	0x7f0c0026;
		public static final int			Widget_Sherlock_Light_ActionButton_CloseMode	=	0x7f0c0027;
		public static final int			Widget_Sherlock_Light_ActionButton_Overflow		=	0x7f0c0028;
		public static final int			Widget_Sherlock_Light_ActionMode				=	0x7f0c0029;
		public static final int			Widget_Sherlock_Light_ActionMode_Inverse		=	0x7f0c002a;
		public static final int			Widget_Sherlock_Light_ActivityChooserView		=	0x7f0c0072;
		public static final int			Widget_Sherlock_Light_Button_Small				=	0x7f0c0073;
		public static final int			Widget_Sherlock_Light_DropDownItem_Spinner		=	0x7f0c0074;
		public static final int			Widget_Sherlock_Light_ListPopupWindow			=	0x7f0c0075;
		public static final int			Widget_Sherlock_Light_ListView_DropDown			=	0x7f0c002b;
		public static final int			Widget_Sherlock_Light_PopupMenu					=	0x7f0c002c;
		public static final int			Widget_Sherlock_Light_PopupWindow_ActionMode	=	0x7f0c002d;
		public static final int			Widget_Sherlock_Light_ProgressBar				=	0x7f0c002e;
		public static final int			Widget_Sherlock_Light_ProgressBar_Horizontal	=	0x7f0c002f;
		public static final int			Widget_Sherlock_Light_SearchAutoCompleteTextView	=	0x7f0c0030;
		public static final int			Widget_Sherlock_Light_Spinner_DropDown_ActionBar	=	0x7f0c0031;
		public static final int			Widget_Sherlock_ListPopupWindow					=	0x7f0c0076;
		public static final int			Widget_Sherlock_ListView_DropDown				=	0x7f0c0032;
		public static final int			Widget_Sherlock_PopupMenu						=	0x7f0c0033;
		public static final int			Widget_Sherlock_PopupWindow_ActionMode			=	0x7f0c0034;
		public static final int			Widget_Sherlock_ProgressBar						=	0x7f0c0035;
		public static final int			Widget_Sherlock_ProgressBar_Horizontal			=	0x7f0c0036;
		public static final int			Widget_Sherlock_SearchAutoCompleteTextView		=	0x7f0c0037;
		public static final int			Widget_Sherlock_Spinner_DropDown_ActionBar		=	0x7f0c0038;
		/**
		 * StyleIds values are plain ints like those of every other group here, so the compiler
		 * cannot tell a style ID from a layout or view ID; passing
		 * Widget_Sherlock_TextView_SpinnerItem where a layout is expected compiles, and the
		 * mismatch only surfaces when the lookup runs.
		 */
		public static final int			Widget_Sherlock_TextView_SpinnerItem			=	0x7f0c0077;
	}

	/**
	 * Provides layout IDs from resource file
	 */
	public static final class PickerLayoutIds {
		/**
		 * The abs__ entries fill 0x7f030000 through 0x7f030014 without a gap, twenty-one values in
		 * declaration order, and none of them equals an AppResourceIds.LayoutIds value, which lie
		 * at 0x7F030016 to 0x7F030018, 0x7F030021 and 0x7F03004F.
		 */
		public static final int			abs__action_bar_home							=	0x7f030000;
		public static final int			abs__action_bar_tab							=	0x7f030001;
		public static final int			abs__action_bar_tab_bar_view					=	0x7f030002;
		public static final int			abs__action_bar_title_item						=	0x7f030003;
		public static final int			abs__action_menu_item_layout					=	0x7f030004;
		public static final int			abs__action_menu_layout						=	0x7f030005;
		public static final int			abs__action_mode_bar							=	0x7f030006;
		public static final int			abs__action_mode_close_item					=	0x7f030007;
		public static final int			abs__activity_chooser_view					=	0x7f030008;
		public static final int			abs__activity_chooser_view_list_item			=	0x7f030009;
		public static final int			abs__list_menu_item_checkbox					=	0x7f03000a;
		public static final int			abs__list_menu_item_icon						=	0x7f03000b;
		public static final int			abs__list_menu_item_radio						=	0x7f03000c;
		public static final int			abs__popup_menu_item_layout					=	0x7f03000d;
		public static final int			abs__screen_action_bar						=	0x7f03000e;
		public static final int			abs__screen_action_bar_overlay					=	0x7f03000f;
		public static final int			abs__screen_simple							=	0x7f030010;
		public static final int			abs__screen_simple_overlay_action_mode			=	0x7f030011;
		public static final int			abs__search_dropdown_item_icons_2line			=	0x7f030012;
		public static final int			abs__search_view						=	0x7f030013;
		public static final int			abs__simple_dropdown_hint					=	0x7f030014;
		public static final int			contact_list					=	0x7f030050;
		/**
		 * ContactListAdapter passes contact_row both to the ArrayAdapter constructor and to
		 * inflate for every row; that layout has to contain views with the llWrapper, cbSelect,
		 * tvName, tvData and divider IDs, or findViewById returns null and getView throws a
		 * NullPointerException on its first setVisibility call.
		 */
		public static final int			contact_row					=	0x7f030051;
		public static final int			sherlock_spinner_dropdown_item					=	0x7f03008d;
		public static final int			sherlock_spinner_item						=	0x7f03008e;
	}

	/**
	 * Provides menu IDs from resource file
	 */
	public static final class MenuIds {
		/**
		 * Menu IDs form their own group at 0x7f0f0002; menu_select is a menu resource, while
		 * menu_search, menu_check, menu_done and menu_cancel in PickerViewIds are view-ID values,
		 * and the two kinds are not interchangeable even though both are plain ints.
		 */
		public static final int			menu_select										=	0x7f0f0002;
	}

	/**
	 * Provides view IDs from resource file
	 */
	public static final class PickerViewIds {
		/**
		 * No two PickerViewIds values repeat, and none equals an AppResourceIds.ViewIds value, so
		 * a switch over View.getId() can mix case labels from both classes.
		 */
		public static final int			abs__action_bar									=	0x7f0e0036;
		public static final int			abs__action_bar_container						=	0x7f0e0035;
		public static final int			abs__action_bar_subtitle						=	0x7f0e0027;
		public static final int			abs__action_bar_title							=	0x7f0e0026;
		public static final int			abs__action_context_bar						=	0x7f0e0037;
		public static final int			abs__action_menu_divider						=	0x7f0e0000;
		public static final int			abs__action_menu_presenter						=	0x7f0e0001;
		public static final int			abs__action_mode_bar							=	0x7f0e003b;
		public static final int			abs__action_mode_bar_stub						=	0x7f0e003a;
		public static final int			abs__action_mode_close_button					=	0x7f0e002a;
		public static final int			abs__activity_chooser_view_content				=	0x7f0e002b;
		public static final int			abs__checkbox									=	0x7f0e0032;
		public static final int			abs__content									=	0x7f0e0038;
		public static final int			abs__default_activity_button					=	0x7f0e002e;
		public static final int			abs__expand_activities_button					=	0x7f0e002c;
		public static final int			abs__home										=	0x7f0e0002;
		public static final int			abs__icon										=	0x7f0e0030;
		public static final int			abs__image										=	0x7f0e002d;
		public static final int			abs__imageButton								=	0x7f0e0028;
		public static final int			abs__list_item									=	0x7f0e002f;
		public static final int			abs__progress_circular							=	0x7f0e0003;
		public static final int			abs__progress_horizontal						=	0x7f0e0004;
		public static final int			abs__radio										=	0x7f0e0033;
		public static final int			abs__search_badge								=	0x7f0e003e;
		public static final int			abs__search_bar									=	0x7f0e003d;
		public static final int			abs__search_button								=	0x7f0e003f;
		public static final int			abs__search_close_btn							=	0x7f0e0044;
		public static final int			abs__search_edit_frame							=	0x7f0e0040;
		public static final int			abs__search_go_btn								=	0x7f0e0046;
		public static final int			abs__search_mag_icon							=	0x7f0e0041;
		public static final int			abs__search_plate								=	0x7f0e0042;
		public static final int			abs__search_src_text							=	0x7f0e0043;
		public static final int			abs__search_voice_btn							=	0x7f0e0047;
		public static final int			abs__shortcut									=	0x7f0e0034;
		public static final int			abs__split_action_bar							=	0x7f0e0039;
		public static final int			abs__submit_area								=	0x7f0e0045;
		public static final int			abs__textButton									=	0x7f0e0029;
		public static final int			abs__title										=	0x7f0e0031;
		public static final int			abs__up											=	0x7f0e0005;
		/**
		 * From disableHome to wrap_content the names are alphabetical but the values jump,
		 * 0x7f0e000d then 0x7f0e003c then 0x7f0e000e, so no code may assume a range of IDs maps to
		 * a range of names.
		 */
		public static final int			disableHome										=	0x7f0e000d;
		public static final int			edit_query										=	0x7f0e003c;
		public static final int			homeAsUp										=	0x7f0e000e;
		public static final int			listMode										=	0x7f0e000b;
		public static final int			normal											=	0x7f0e0008;
		public static final int			showCustom										=	0x7f0e000f;
		public static final int			showHome										=	0x7f0e0010;
		public static final int			showTitle										=	0x7f0e0011;
		public static final int			tabMode											=	0x7f0e000c;
		public static final int			useLogo											=	0x7f0e0012;
		public static final int			wrap_content									=	0x7f0e0013;

		/**
		 * The five search-box IDs cover 0x7f0e0114 to 0x7f0e0118 with none missing, declared in
		 * neither name nor value order: the wrapper at 0x7f0e0115 comes before the box at
		 * 0x7f0e0114.
		 */
		public static final int			linearlayoutSearchBoxWrapper					=	0x7f0e0115;
		public static final int			linearlayoutSearchBox							=	0x7f0e0114;
		public static final int			editTextSearchBox								=	0x7f0e0117;
		public static final int			imageButtonCloseSearchBox						=	0x7f0e0118;
		public static final int			imageViewSearchBox								=	0x7f0e0116;

		/**
		 * lvContacts and the five row IDs after it run consecutively from 0x7f0e0119 to
		 * 0x7f0e011e.
		 */
		public static final int			lvContacts										=	0x7f0e0119;
		/**
		 * getView hides a non-matching row by setting this view and divider to GONE rather than
		 * dropping the row, so the adapter's position count stays the same while the row takes no
		 * space.
		 */
		public static final int			llWrapper										=	0x7f0e011a;
		/**
		 * The checkbox found by this ID drives ContactData.h and the shared counter ContactData.a
		 * through the listener set in getView.
		 */
		public static final int			cbSelect										=	0x7f0e011b;
		public static final int			tvName											=	0x7f0e011c;
		/**
		 * Receives f and g joined by one space, so f "x" and g "y" show as "x y".
		 */
		public static final int			tvData											=	0x7f0e011d;
		public static final int			divider											=	0x7f0e011e;
		/**
		 * The four menu_ IDs run from 0x7f0e024d to 0x7f0e0250, directly after
		 * AppResourceIds.ViewIds.action_settings at 0x7F0E024C; hex letter case differs between
		 * the two files, but Java reads 0x7F and 0x7f as the same number.
		 */
		public static final int			menu_search										=	0x7f0e024d;
		public static final int			menu_check										=	0x7f0e024e;
		public static final int			menu_done										=	0x7f0e024f;
		public static final int			menu_cancel										=	0x7f0e0250;
	}

	/**
	 * Provides string IDs from resource file
	 */
	public static final class PickerStringIds {
		/**
		 * Strings from abs__action_bar_home_description to
		 * abs__shareactionprovider_share_with_application fill 0x7f070380 to 0x7f07038c in order,
		 * thirteen values.
		 */
		public static final int			abs__action_bar_home_description				=	0x7f070380;
		public static final int			abs__action_bar_up_description					=	0x7f070381;
		public static final int			abs__action_menu_overflow_description			=	0x7f070382;
		public static final int			abs__action_mode_done							=	0x7f070383;
		public static final int			abs__activity_chooser_view_see_all				=	0x7f070384;
		public static final int			abs__activitychooserview_choose_application		=	0x7f070385;
		public static final int			abs__searchview_description_clear				=	0x7f070386;
		public static final int			abs__searchview_description_query				=	0x7f070387;
		public static final int			abs__searchview_description_search				=	0x7f070388;
		public static final int			abs__searchview_description_submit				=	0x7f070389;
		public static final int			abs__searchview_description_voice				=	0x7f07038a;
		public static final int			abs__shareactionprovider_share_with				=	0x7f07038b;
		public static final int			abs__shareactionprovider_share_with_application	=	0x7f07038c;
		/**
		 * Holds the same number, 0x7f07038f, as AppResourceIds.StringIds.app_name, so either field
		 * yields the same resource when passed to a lookup; it is the only value in this class
		 * shared with AppResourceIds.
		 */
		public static final int			app_name										=	0x7f07038f;
		public static final int			pick_contacts									=	0x7f0703a5;
		public static final int			search											=	0x7f070307;
		public static final int			check_all_none									=	0x7f070391;
		/**
		 * These IDs can be handed to Context.getString, which resolves them only at run time, so a
		 * number that no longer matches the built resources returns a different string or throws
		 * Resources.NotFoundException instead of failing to compile.
		 */
		public static final int			pick_contacts_action							=	0x7f0703a6;
	}
}
