/*
 * Defines integer identifier constants in a nested TransitionIds holder class, with no methods or
 * instances. Ten of them are assigned in a static initializer and the rest are given literal
 * initializers.
 */
package android.support.transition;

public final class ResourceIds {
	/**
	 * Only static fields are declared here. A field is read by qualified name, such as
	 * ResourceIds.TransitionIds.ghost_view.
	 */
	public static final class TransitionIds {
		public static final int save_non_transition_alpha;
		public static final int save_scale_type;
		public static final int transition_position;
		public static final int transition_current_scene;
		public static final int transition_transform;
		public static final int transition_scene_layoutid_cache;
		public static final int parent_matrix;
		public static final int transition_layout_save;
		public static final int ghost_view;
		public static final int save_image_matrix;

		static {
			// These ten fields are blank finals, so they are not constant expressions. Code that
			// reads them loads the value at run time instead of copying it in at compile time.
			// Each one must be assigned exactly once in this block, or the class will not compile.
			transition_position = 2131362116;
			transition_current_scene = 2131362114;
			transition_transform = 2131362118;
			transition_scene_layoutid_cache = 2131362117;
			parent_matrix = 2131362017;
			transition_layout_save = 2131362115;
			ghost_view = 2131361909;
			save_image_matrix = 2131362047;
			save_non_transition_alpha = 2131362048;
			save_scale_type = 2131362049;
		}

		/**
		 * From here down, each field has a literal initializer, which makes it a compile-time
		 * constant. javac copies such values into every class that reads them, so changing a
		 * number here also needs those readers recompiled.
		 */
		public static final int blocking = 2131361833;
		public static final int action_container = 2131361807;
		public static final int actions = 2131361820;
		public static final int text = 2131362099;
		public static final int forever = 2131361907;
		public static final int chronometer = 2131361860;
		public static final int normal = 2131362009;
		public static final int line1 = 2131361962;
		public static final int italic = 2131361944;
		public static final int icon_group = 2131361915;
		public static final int right_icon = 2131362044;
		public static final int tag_transition_group = 2131362097;
		public static final int async = 2131361829;
		public static final int info = 2131361942;
		public static final int action_text = 2131361819;
		public static final int time = 2131362106;
		public static final int title = 2131362107;
		public static final int line3 = 2131361963;
		public static final int text2 = 2131362100;
		public static final int action_divider = 2131361809;
		public static final int notification_background = 2131362010;
		public static final int action_image = 2131361810;
		public static final int right_side = 2131362045;
		public static final int notification_main_column_container = 2131362012;
		public static final int icon = 2131361914;
		public static final int notification_main_column = 2131362011;
	}
}
