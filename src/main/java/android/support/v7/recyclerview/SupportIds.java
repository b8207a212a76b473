/*
 * Holds integer identifiers in two nested holder classes. StyleableIds pairs each int array of
 * attribute identifiers with index constants giving each attribute's position in that array; for
 * example, RecyclerView_spanCount (9) selects the tenth slot of RecyclerView. DimenIds is a flat
 * set of int constants. Every field in both classes is a blank final assigned in a static
 * initializer, so none is a compile-time constant and readers always see the value loaded at run
 * time.
 */
package android.support.v7.recyclerview;

public final class SupportIds {

	/**
	 * Each int[] field is an attribute set, and each int field named after it with an underscore
	 * suffix is an index into that array. An index must stay below the array's length and must
	 * match the position of the attribute it names. Otherwise a lookup reads the wrong attribute
	 * or throws ArrayIndexOutOfBoundsException.
	 */
	public static final class StyleableIds {
		/**
		 * None of these fields has an initializer, so each must be assigned exactly once in the
		 * static block below.
		 */
		public static final int RecyclerView_stackFromEnd;
		public static final int[] CoordinatorLayout;
		public static final int FontFamilyFont_fontWeight;
		public static final int CoordinatorLayout_Layout_layout_anchorGravity;
		public static final int CoordinatorLayout_Layout_android_layout_gravity;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable;
		public static final int RecyclerView_reverseLayout;
		public static final int[] FontFamily;
		public static final int RecyclerView_android_orientation;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable;
		public static final int CoordinatorLayout_Layout_layout_insetEdge;
		public static final int[] RecyclerView;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable;
		public static final int FontFamilyFont_fontStyle;
		public static final int FontFamilyFont_android_font;
		public static final int CoordinatorLayout_statusBarBackground;
		public static final int[] CoordinatorLayout_Layout;
		public static final int FontFamily_fontProviderFetchTimeout;
		public static final int RecyclerView_android_descendantFocusability;
		public static final int RecyclerView_spanCount;
		public static final int CoordinatorLayout_Layout_layout_keyline;
		public static final int RecyclerView_layoutManager;
		public static final int[] FontFamilyFont;
		public static final int FontFamilyFont_font;
		public static final int RecyclerView_fastScrollEnabled;
		public static final int CoordinatorLayout_Layout_layout_behavior;
		public static final int FontFamily_fontProviderAuthority;
		public static final int FontFamilyFont_android_fontStyle;
		public static final int CoordinatorLayout_Layout_layout_anchor;
		public static final int CoordinatorLayout_keylines;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable;
		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges;
		public static final int FontFamilyFont_android_fontWeight;
		public static final int FontFamily_fontProviderFetchStrategy;
		public static final int FontFamily_fontProviderPackage;
		public static final int FontFamily_fontProviderCerts;
		public static final int FontFamily_fontProviderQuery;

		static {
			// The order of assignments in this block does not matter. Each index is a plain number
			// that does not depend on its array being built first, and nothing in the block reads
			// another field.
			RecyclerView_android_descendantFocusability = 1;
			// Two entries. CoordinatorLayout_keylines (0) and
			// CoordinatorLayout_statusBarBackground (1) point into this array, so reordering it
			// means updating both indices.
			CoordinatorLayout = new int[] { 2130968779, 2130968922 };
			RecyclerView_android_orientation = 0;
			CoordinatorLayout_keylines = 0;
			CoordinatorLayout_statusBarBackground = 1;
			// Seven entries, at indices 0 to 6. The platform layout_gravity attribute sits at 0,
			// which matches CoordinatorLayout_Layout_android_layout_gravity. The other indices are
			// anchor 1, anchorGravity 2, behavior 3, dodgeInsetEdges 4, insetEdge 5 and keyline 6,
			// the last valid slot.
			CoordinatorLayout_Layout = new int[] { android.R.attr.layout_gravity, 2130968786, 2130968787,
					2130968788, 2130968832, 2130968841, 2130968842 };
			FontFamily_fontProviderAuthority = 0;
			CoordinatorLayout_Layout_android_layout_gravity = 0;
			CoordinatorLayout_Layout_layout_behavior = 3;
			CoordinatorLayout_Layout_layout_anchor = 1;
			CoordinatorLayout_Layout_layout_keyline = 6;
			FontFamily_fontProviderCerts = 1;
			FontFamily_fontProviderFetchStrategy = 2;
			FontFamily_fontProviderFetchTimeout = 3;
			CoordinatorLayout_Layout_layout_anchorGravity = 2;
			// Six entries. The FontFamily_ indices cover 0 to 5 in the order authority, certs,
			// fetchStrategy, fetchTimeout, package, query, using each slot exactly once.
			FontFamily = new int[] { 2130968744, 2130968745, 2130968746,
					2130968747, 2130968748, 2130968749 };
			FontFamily_fontProviderPackage = 4;
			CoordinatorLayout_Layout_layout_insetEdge = 5;
			FontFamilyFont_android_font = 0;
			FontFamily_fontProviderQuery = 5;
			CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
			FontFamilyFont_android_fontWeight = 1;
			// The first three entries are the platform font, fontWeight and fontStyle attributes.
			// They match the android_ indices 0, 1 and 2. The unprefixed font, fontStyle and
			// fontWeight indices (3, 4, 5) select the remaining three entries, so each name with
			// and without android_ points at a different slot.
			FontFamilyFont = new int[] { android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, 2130968742,
					2130968750, 2130968751 };
			RecyclerView_spanCount = 9;
			RecyclerView_fastScrollVerticalTrackDrawable = 6;
			RecyclerView_fastScrollEnabled = 2;
			RecyclerView_stackFromEnd = 10;
			RecyclerView_fastScrollHorizontalThumbDrawable = 3;
			RecyclerView_fastScrollVerticalThumbDrawable = 5;
			RecyclerView_fastScrollHorizontalTrackDrawable = 4;
			// Eleven entries, so valid indices run from 0 to 10. The platform orientation and
			// descendantFocusability attributes take 0 and 1. The fast-scroll indices fill 2 to 6,
			// and layoutManager 7, reverseLayout 8, spanCount 9 and stackFromEnd 10 fill the rest.
			// Inserting an entry here shifts every later index.
			RecyclerView = new int[] { android.R.attr.orientation, android.R.attr.descendantFocusability, 2130968737,
					2130968738, 2130968739,
					2130968740, 2130968741, 2130968785,
					2130968896, 2130968912, 2130968918 };
			RecyclerView_reverseLayout = 8;
			RecyclerView_layoutManager = 7;
			FontFamilyFont_fontStyle = 4;
			FontFamilyFont_android_fontStyle = 2;
			FontFamilyFont_font = 3;
			FontFamilyFont_fontWeight = 5;
		}
	}

	/**
	 * Unlike StyleableIds, these are standalone identifiers with no arrays and no indices tied to
	 * them.
	 */
	public static final class DimenIds {
		public static final int fastscroll_minimum_range;
		public static final int compat_button_inset_vertical_material;
		public static final int fastscroll_margin;
		public static final int compat_control_corner_material;
		public static final int notification_small_icon_size_as_large;
		public static final int notification_media_narrow_margin;
		public static final int notification_content_margin_start;
		public static final int notification_large_icon_height;
		public static final int item_touch_helper_swipe_escape_velocity;
		public static final int compat_button_padding_horizontal_material;
		public static final int notification_action_text_size;
		public static final int compat_button_inset_horizontal_material;
		public static final int notification_big_circle_margin;
		public static final int compat_button_padding_vertical_material;
		public static final int item_touch_helper_max_drag_scroll_per_frame;
		public static final int notification_main_column_padding_top;
		public static final int notification_small_icon_background_padding;
		public static final int notification_large_icon_width;
		public static final int notification_top_pad;
		public static final int notification_subtext_size;
		public static final int fastscroll_default_thickness;
		public static final int notification_right_icon_size;
		public static final int notification_action_icon_size;
		public static final int notification_top_pad_large_text;
		public static final int notification_right_side_padding_top;
		public static final int item_touch_helper_swipe_escape_max_velocity;

		static {
			// The assignment order follows no numeric or alphabetical sequence and has no effect.
			// Each field only has to be assigned exactly once.
			fastscroll_minimum_range = 2131165309;
			compat_button_inset_vertical_material = 2131165262;
			fastscroll_margin = 2131165308;
			compat_control_corner_material = 2131165265;
			notification_small_icon_size_as_large = 2131165333;
			notification_media_narrow_margin = 2131165329;
			notification_content_margin_start = 2131165325;
			notification_large_icon_height = 2131165326;
			item_touch_helper_swipe_escape_velocity = 2131165319;
			compat_button_padding_horizontal_material = 2131165263;
			notification_action_text_size = 2131165323;
			compat_button_inset_horizontal_material = 2131165261;
			notification_big_circle_margin = 2131165324;
			compat_button_padding_vertical_material = 2131165264;
			item_touch_helper_max_drag_scroll_per_frame = 2131165317;
			notification_main_column_padding_top = 2131165328;
			notification_small_icon_background_padding = 2131165332;
			notification_large_icon_width = 2131165327;
			notification_top_pad = 2131165335;
			notification_subtext_size = 2131165334;
			fastscroll_default_thickness = 2131165307;
			notification_right_icon_size = 2131165330;
			notification_action_icon_size = 2131165322;
			notification_top_pad_large_text = 2131165336;
			notification_right_side_padding_top = 2131165331;
			item_touch_helper_swipe_escape_max_velocity = 2131165318;
		}
	}

}
