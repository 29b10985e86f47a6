/*
 * Pairs an optional text source with an optional icon, given either as a drawable resource id or
 * as a bitmap. Each two-argument constructor fills the text and one icon form and leaves the other
 * null. Text and drawable are resolved against a Context only when asked for; the bitmap is handed
 * back as stored.
 */
package epic.mychart.android.library.shared.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.TextProvider;

/**
 * Holds a text item together with an icon, given as a drawable resource or as a bitmap.
 */
public class IconData {
  private @Nullable TextProvider item;
  private @Nullable Integer iconResId;
  private @Nullable Bitmap bitmap;

  public IconData() {
  }

  public IconData(@Nullable TextProvider item, @Nullable Integer iconResId) {
    setItem(item);
    setIconResId(iconResId);
  }

  public IconData(@Nullable TextProvider item, @Nullable Bitmap bitmap) {
    setItem(item);
    setBitmap(bitmap);
  }

  /**
   * Null when no text source is set; otherwise the source builds the string for the given context.
   */
  public @Nullable String getText(Context context) {
    return item == null ? null : item.getString(context);
  }

  public void setItem(@Nullable TextProvider item) {
    this.item = item;
  }

  /**
   * Null when no resource id is set; the id is looked up again on each call.
   */
  public @Nullable Drawable getDrawable(Context context) {
    return iconResId == null ? null : context.getDrawable(iconResId);
  }

  public void setIconResId(@Nullable Integer iconResId) {
    this.iconResId = iconResId;
  }

  public @Nullable Bitmap getBitmap() {
    return bitmap;
  }

  public void setBitmap(@Nullable Bitmap bitmap) {
    this.bitmap = bitmap;
  }
}
