package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * A tile on the springboard: its title, badge, icon and what it opens.
 */
public interface SpringboardItem {
	/**
	 * @return The title shown under the tile.
	 */
	String getName();

	/**
	 * @return The count shown on the tile's badge; 0 for none.
	 */
	int getBadgeNum();

	/**
	 * @param context An android context.
	 * @return The intent that opens the tile's feature, or null if it opens nothing here.
	 */
	Intent createIntent(Context context);

	/**
	 * @param context An android context.
	 * @return The tile's icon, or null.
	 */
	Drawable loadDrawable(Context context);
}
