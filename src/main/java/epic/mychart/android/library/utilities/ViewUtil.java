package epic.mychart.android.library.utilities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.CharacterStyle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.customobjects.ColorAttribute;
import epic.mychart.android.library.general.BrandingColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// The ViewUtil is for creating views and managing colors
public final class ViewUtil {

    public static Paint createColorPaint(Context context, @ColorRes int colorId) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(context, colorId));
        return paint;
    }

    public static TextPaint createTextPaint(Context context, @StyleRes int style) {
        // The getters below read by position, so index 0 is size, 1 is style and 2 is color;
        // reordering this array breaks them. The defaults are 0 px, Typeface.NORMAL and black.
        int[] attrs = { android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor };

        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);

        // Set up text info
        TypedArray a = context.obtainStyledAttributes(style, attrs);
        paint.setTextSize(a.getDimensionPixelSize(0, 0));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, a.getInt(1, Typeface.NORMAL)));
        paint.setColor(a.getColor(2, Color.BLACK));
        return paint;
    }

    // --------------------------------------------------------------------
    // Icons

    /**
     * Returns the "default" app icon to represent an intent for the current user.
     * If this intent is set as the preferred intent for a particular action, this will be the icon which this resolver suggests.
     * If there is no preferred intent, one of the highest priority matching activities will be returned.
     * If there are no matching activities null is returned.
     *
     * @param pm the PackageManager to use to get the icon
     * @param intent the Intent to get the icon for
     * @return the icon to represent an intent, or null if there are no matching activities
     */
    public static Drawable getDefaultAppIcon(PackageManager pm, Intent intent) {
        // An empty result list, or entries with no activityInfo or applicationInfo, lead to a null
        // return.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        int defaultIndex = -1, preferredIndex = -1, priorityIndex = -1;
        int defaultPriority = Integer.MIN_VALUE, preferredPriority = Integer.MIN_VALUE;

        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info.activityInfo != null && info.activityInfo.applicationInfo != null) {
                // The first isDefault entry wins at once. Otherwise the highest preferredOrder is
                // kept. Priority is compared only for entries that did not raise preferredOrder,
                // so any valid entry sets preferredIndex unless its preferredOrder equals
                // Integer.MIN_VALUE.
                if (info.isDefault) {
                    defaultIndex = i;
                    break;
                } else if (info.preferredOrder > preferredPriority) {
                    preferredPriority = info.preferredOrder;
                    preferredIndex = i;
                } else if (info.priority > defaultPriority) {
                    defaultPriority = info.priority;
                    priorityIndex = i;
                }
            }
        }

        ResolveInfo info = null;
        if(defaultIndex >= 0) info = list.get(defaultIndex);
        else if(preferredIndex >= 0) info = list.get(preferredIndex);
        else if(priorityIndex >= 0) info = list.get(priorityIndex);
        return (info != null) ? pm.getApplicationIcon(info.activityInfo.applicationInfo) : null;
    }

    // --------------------------------------------------------------------
    // Reusable utility functions

    // Convert from device-independent pixels (how usually specify sizes) to device pixels
    public static float dipToPixels(Context context, float dipValue) {
        // Without a context this assumes a density of 2, so 16 dp becomes 32 px.
        return (context != null) ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics()) : dipValue * 2;
    }

    public static int getContrastingColor(int colorToContrast){
        // Weighted luminance on a 0–255 scale. Yellow 0xFFFF00 gives about 225.9, so the result is
        // black; pure red gives about 76.2, so the result is white.
        double graysScaleValue = (.299 * Color.red(colorToContrast)) + ((.587 * Color.green(colorToContrast)) + (.114 * Color.blue(colorToContrast)));
        return (graysScaleValue > 128) ? Color.BLACK : Color.WHITE;
    }

    // --------------------------------------------------------------------
    // Colors

    public static AvatarDrawable createPatientAvatar(Context context, IWPPatient wpPatient) {
        // Identify picture kept in preferences
        AvatarDrawable a = createAvatar(
                context,
                TextViewUtils.loadPatientBitmap(context, SessionStore.indexOfAccount(wpPatient)),
                resolveColor(context, wpPatient.getAccountId()),
                wpPatient.getNickname());

        return a;
    }

    /**
     * With a null bitmap, nickname must be non-empty, because charAt(0) throws on an empty string.
     */
    public static AvatarDrawable createAvatar(Context context, Bitmap bitmap, @ColorInt int color, CharSequence nickname) {
        AvatarDrawable avatar = new AvatarDrawable(context, color, color);

        // Apply picture if available; otherwise, create pseudo-avatar with first letter of name
        if (bitmap != null) {
            avatar.setBitmap(bitmap);
        } else {
            avatar.setInitial(nickname.charAt(0));
        }

        return avatar;
    }

    // --------------------------------------------------------------------
    // Styles

    /// Fill the format string with text and apply styles to elements in the first format slot.
    /// - parameter context: The source context
    /// - parameter values: The text to apply to the string
    /// - parameter formatId: The format string resource ID
    /// - parameter styles: The styles to apply, parallel to values; assumes that there is one style
    ///          per input value.
    public static CharSequence formatStyledText(Context context, String[] values, int formatId, CharacterStyle[][] styles) {
        int length = values.length;
        String[] values2 = new String[length];
        char[] marks = new char[length];

        // Set up for next step: Take non-empty strings and mark them with common separators
        for (int i = 0; i < values.length; i++) {
            // Empty values leave marks[i] as 0 and values2[i] as "", so no span is applied for
            // that slot.
            if (!TextUtil.isEmpty(values[i])) {
                marks[i] = (char)(i + 1); // So we don't collide with format specifiers
                values2[i] = Character.toString(marks[i]) + values[i] + Character.toString(marks[i]);
            } else {
                values2[i] = "";
            }
        }

        // Apply format string to text; the input values are now stashed away in pairs of character markers
        String result = context.getString(formatId, (Object[])values2);

        // Apply style spans on the input strings
        return applySpans(marks, result, styles);
    }

    /// Apply spans to the given separated strings
    /// - parameter markers: Characters that mark each string. Only the first value will be used.
    /// - parameter source: A string that includes indexed substitutable strings marked at their start and end with the given markers.
    /// - parameter styles: The styles to apply, parallel to values; assumes that there is one style
    ///          per marker. If not enough styles, the remaining strings will not be styled.
    public static CharSequence applySpans(char[] markers, CharSequence source, CharacterStyle[][] styles) {
        int length = markers.length;
        SpannableStringBuilder builder = new SpannableStringBuilder(source);

        // Apply style spans
        // We search through the string for all the separators and pull out substrings
        // between the separators, then apply a separate style to each part. Note that we
        // remove the separators at the end of this method as it is not safe to do it
        // while we run since SpannableStringBuilder will move the associated spans.
        // Note that the formatted value may be localized differently than expected, so better
        // to do it by separators than by expected offsets.

        String sourceString = source.toString();
        ArrayList<Pair<Integer, Integer>> parts = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            char mark = markers[i];
            // Only the first two occurrences of each mark are used. The span runs from the opening
            // mark up to the closing mark, and the opening mark is deleted later.
            int first = sourceString.indexOf(mark);
            int last = sourceString.indexOf(mark, first + 1);
            if (first >= 0 && last >= 0) {
                Pair<Integer, Integer> part = new Pair<>(first, last);
                parts.add(part);
                if (styles != null && i < styles.length && styles[i] != null) {
                    CharacterStyle[] marked = styles[i];
                    for (CharacterStyle style : marked) {
                        // Spannable moves an already attached span object, so one CharacterStyle
                        // instance shared across slots ends up only on the last range.
                        builder.setSpan(style, first, last, 0);
                    }
                }
            }
        }

        // Remove the markers; start from the back so the indexes are still accurate
        // Note that we apply the styles while we still have the markers so that
        // if we manipulate the text we won't mess up locations of spans.
        Collections.sort(parts, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return comparePairs((Pair<Integer, Integer>) o1, (Pair<Integer, Integer>) o2);
            }

            // Orders parts by closing index, largest first, so deletions never shift the positions
            // of parts still to be processed.
            public int comparePairs(Pair<Integer, Integer> p1, Pair<Integer, Integer> p2) {
                if (p1.equals(p2)) {
                    return 0;
                }
                else if (p1.second > p2.second){
                    return -1;
                }
                else
                    return 1;
            }
        });
        for (Pair<Integer, Integer> p : parts) {
            builder.delete(p.second, p.second + 1);
            builder.delete(p.first, p.first + 1);
        }
        return builder;
    }

    // --------------------------------------------------------------------
    // Colors

    public static int getPrimaryColor(Context context) {
        // Basic strategy for picking the primary color.
        String accountId = SessionStore.getCurrentAccountId();
        return resolveColor(context, accountId);
    }

    public static int getPortraitColor(Context context, int accountId) {
        String colorId = SessionStore.getAccountId(accountId);
        return resolveColor(context, colorId);
    }

    public static int resolveColor(Context context, String accountId) {
        // A stored 3 gives palette[3 % n]. A stored 0xFF336699 is used as is. Either way, alpha is
        // forced to opaque.
        int colorIndex = getBrandingColor(context, accountId);
        // A stored value with full opacity is a color; anything else is an index into the portrait palette
        return ((colorIndex & 0xFF000000) != 0xFF000000 ? getPortraitColorAt(context, colorIndex) : colorIndex) | 0xFF000000;
    }

    // Returns the palette index of the given color, or 0 if none found
    public static int indexOfColor(@NonNull Context context, @ColorInt int color) {
        int index;
        TypedArray palette = getPortraitColors(context);

        // Theme colors may be transparent; i.e., may have alpha=0 with equivalent color
        // Apply full alpha to the palette colors for comparison
        for (index = 0; index < palette.length(); index++) {
            // Matches only if color is fully opaque. Not found and found at index 0 both return 0.
            if ((palette.getColor(index, 0) | 0xFF000000) == color) {
                break;
            }
        }
        return (index < palette.length()) ? index : 0;
    }

    private static int getBrandingColor(Context context, String colorName) {
        String colorKey = TextViewUtils.getColorKey(colorName);
        // -1 means nothing is stored yet, or a stored opaque color, which assignPortraitColors keeps.
        // After assignPortraitColors, a key that is still missing reads as 0, the first palette entry.
        int index = PreferenceStore.getInt(colorKey, -1);
        if (index < 0) {
            // No color remembered for this account;
            // assign colors to the accounts, then read the stored value again
            TextViewUtils.assignPortraitColors(SessionStore.getAccounts(), ViewUtil.getPortraitColors(context).length());
            index = PreferenceStore.getInt(colorKey, 0);
        }
        return index;
    }

    public static int getPortraitColorAt(Context context, int index) {
        TypedArray palette = getPortraitColors(context);
        // The index wraps around the palette. Java's % keeps the sign, so index must be
        // non-negative.
        index %= palette.length();
        return palette.getColor(index, 0);
    }

    public static TypedArray getPortraitColors(Context context) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.Branding_PortraitColors);
        if (colors.length() == 0) {
            // An empty palette would also make the modulo in getPortraitColorAt divide by zero.
            throw new AssertionError("You must specify colors in Branding_PortraitColors.");
        }
        return colors;
    }

    private static void applyThemeAttribute(Context context, @AttrRes int attrId, ColorAttribute colorAttr) {
        if (colorAttr == null) return;
        // Retrieve theme data for the given attribute id
        TypedValue value = resolveThemeAttribute(context, attrId);
        // A string-typed value points at a color state list resource; any other type is used as
        // the raw color data.
        if (value.type == TypedValue.TYPE_STRING) {
            colorAttr.setColorStateList(CompatUtils.getContextColorStateList(context, value.resourceId));
        } else {
            colorAttr.setColor(value.data);
        }
    }

    @ColorInt
    public static int getThemeColor(Context context, @AttrRes int attrId) {
        ColorAttribute colorAttr = new ColorAttribute();
        applyThemeAttribute(context, attrId, colorAttr);
        // For a state list, this returns its default color.
        return colorAttr.getColorStateList() != null ? colorAttr.getColorStateList().getDefaultColor() : colorAttr.getColor();
    }

    /**
     * @return The theme's color for the attribute; same as {@link #getThemeColor(Context, int)}.
     */
    @ColorInt
    public static int getColorFromAttribute(Context context, @AttrRes int attrId) {
        return getThemeColor(context, attrId);
    }

    public static float getThemeDimension(Context context, @AttrRes int attrId) {
        // Retrieve theme data for the given attribute id
        TypedValue value = resolveThemeAttribute(context, attrId);
        // An attribute that does not resolve leaves the type as TYPE_NULL and falls to the
        // default, which returns 0.
        switch (value.type) {
            case TypedValue.TYPE_ATTRIBUTE:
                return getThemeDimension(context, value.resourceId);
            case TypedValue.TYPE_DIMENSION:
                // We found the entry in our AttributeSet in a screen density corresponding to the current context configuration
                return value.getDimension(context.getResources().getDisplayMetrics());
            default:
                // Some other type of resource was found; this method doesn't work for it
                return 0;
        }
    }

    @NonNull
    private static TypedValue resolveThemeAttribute(Context context, @AttrRes int attrId) {
        Resources.Theme currentTheme = context.getTheme();

        // Retrieve theme data for the given attribute id
        TypedValue value = new TypedValue();
        currentTheme.resolveAttribute(attrId, value, true);
        return value;
    }

    // Sets the image uri and notifies the account so views get updated
    public static boolean setPatientImageUri(Uri picture, String PreferenceKey, int accountId) {
        if (TextUtil.isEmpty(PreferenceKey)) { // No key
            return false;
        }

        // Record the URI of the image
        PreferenceStore.putString(TextViewUtils.getImageUriKey(PreferenceKey), picture.toString());
        // The URI is stored before notifyChanged, so listeners read the new picture.
        SessionStore.setPhotoUri(accountId, picture);

        SessionStore.getAccount(accountId).notifyChanged();

        return true;
    }

    // Clears the image Uri and notifies the account so views get updated
    public static boolean clearPatientImage(String PreferenceKey, int accountId) {
        if (TextUtil.isEmpty(PreferenceKey)) { // No key
            return false;
        }

        PreferenceStore.remove(TextViewUtils.getImageUriKey(PreferenceKey));
        SessionStore.setPhotoUri(accountId, null);

        // Listeners are notified only after the stored URI is removed.
        SessionStore.getAccount(accountId).notifyChanged();

        return true;
    }

    static String getStoredValue(String key) {
        if (TextUtil.isEmpty(key)) { // No key
            return "";
        }
        // A blank key returns "" and never reaches PreferenceStore.
        return PreferenceStore.getString(TextViewUtils.getValueKey(key), "");
    }

    public static boolean storeValue(String val, String key) {
        if (TextUtil.isEmpty(key)) { // No key
            return false;
        }
        // Save to PreferenceStore with namespaced key
        PreferenceStore.putString(TextViewUtils.getValueKey(key), val);
        return true;
    }

    /**
     * Saves a patient's display name (nickname) under the account's key.
     * @return False for an empty account id.
     */
    public static boolean storeDisplayName(String displayName, String accountId) {
        return storeValue(displayName, accountId);
    }

    public static boolean storeColor(@ColorInt int color, String prefKey) {
        if (TextUtil.isEmpty(prefKey)) { // No key
            return false;
        }
        // Save to PreferenceStore with namespaced key, overwriting any previous preference
        color |= 0xFF000000; // Force full opacity
        // Forcing alpha makes resolveColor treat the stored int as a color, not as a palette
        // index.
        PreferenceStore.putInt(TextViewUtils.getColorKey(prefKey), color);
        return true;
    }


    // --------------------------------------------------------------------
    // Other reusable components (probably need activity context or other context to create)

    public static TextView inflateListHeader(LayoutInflater inflater, ViewGroup group, int messageId) {
        // Index -1 appends the header after the group's existing children.
        return inflateListHeaderAt(inflater, group, messageId, -1);
    }

    public static TextView inflateListHeaderAt(LayoutInflater inflater, ViewGroup group, int messageId, int index) {
        // Inflated unattached so that addView below controls the position.
        TextView view = (TextView)inflater.inflate(R.layout.wp_list_header, group, false);
        view.setText(messageId);
        ViewUtil.applyBrandingColors(view);
        group.addView(view, index);
        return view;
    }

    public static void showTalkToServerToast(Context context) {
        Toast.makeText(context, R.string.wp_generic_toast_talktoserver, Toast.LENGTH_SHORT).show();
    }

    public static void showServerErrorToast(Context context) {
        Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    public static void showServerErrorSnackbar(@NonNull View view) {
        Snackbar.make(view, R.string.wp_generic_servererror, Snackbar.LENGTH_SHORT).show();
    }

    public static void applyBrandingColors(TextView tv) {
        tv.setBackgroundColor(SessionStore.getServerColor6());
        tv.setTextColor(SessionStore.getServerColor4());
    }

    /**
     * Sets the color of the status bar to specified color
     * @param activity The calling activity
     * @param color The color to be set for the status bar
     */
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only with translucent status cleared and system bar
        // backgrounds enabled.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Parses a hexadecimal string for a color. Catches failure cases and unifies return value to be the
     * app's "unset" color value.
     *
     * @param colorString The string to parse
     * @return The color, or the app's "unset" color value if the string is not a valid color.
     */
    public static int parseColor(String colorString) {
        if (TextUtil.isEmpty(colorString)) {
            return BrandingColors.unsetColor();
        }

        // "#336699" parses to 0x336699, has no alpha, and becomes 0xFF336699. An explicit "00"
        // alpha is also made opaque. Eight-digit strings with alpha 80 or higher exceed the int
        // range, throw, and return the unset color.
        colorString = colorString.trim();
        if (colorString.startsWith("#")) {
            // Strip out leading "#"
            colorString = colorString.substring(1);
        }

        int color;
        try {
            int radix = 16;
            color = Integer.parseInt(colorString, radix);
            if ((color & 0xFF000000) == 0x00000000) {
                // No alpha given, make the color opaque
                color |= 0xFF000000;
            }
        } catch (NumberFormatException e) {
            color = BrandingColors.unsetColor();
        }

        // Unify black to our "unset" value
        if (color == Color.BLACK) {
            color = BrandingColors.unsetColor();
        }

        return color;
    }

    // --------------------------------------------------------------------
    // Animation code

    // Implicit animation that briefly scales the given view and lowers and restores its opacity, "pulsing" the view
    private static void animatePulse(View target, float scale, float opacity) {
        // Holders for changing values and amount of change to increase them
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, scale, 1.0f);
        // Each property goes from 1 to the target and back to 1, using the animator's default
        // duration.
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, scale, 1.0f);
        PropertyValuesHolder opacities = PropertyValuesHolder.ofFloat("alpha", 1.0f, opacity, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, scaleX, scaleY, opacities);

        animator.start();
    }

    // Implicit animation that briefly makes the view grow bigger and then shrink back to it's original size
    public static void animatePress(View view) {
        // Scales to 110% and dips to 20% opacity before restoring both.
        animatePulse(view, 1.1f, 0.2f);
    }

    //Set icon to TextView
    public static void setTextViewIcon(Context context, TextView view, @DrawableRes int drawableId, int size, int color)
    {
        Drawable icon = ContextCompat.getDrawable(context, drawableId);
        // size is in pixels. The Relative setter uses these bounds as given and places the icon on
        // top.
        icon.setBounds(0, 0, size, size);
        tintDrawableColor(icon, color);
        view.setTextColor(color);
        view.setCompoundDrawablesRelative(null, icon, null, null);
    }

    //Tinting a drawable with our Accent Color
    public static void tintDrawable(Drawable drawable)
    {
        tintDrawableColor(drawable, SessionStore.getServerColor8());
    }

    //Tinting a drawable with a color
    public static void tintDrawableColor(Drawable drawable, int color)
    {
        if(drawable == null)
        {
            return;
        }

        final PorterDuffColorFilter tintFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // mutate() keeps the filter from reaching other drawables that share the same constant
        // state.
        drawable.mutate();
        drawable.setColorFilter(tintFilter);
    }

    public static int getBottomButtonHeight(Context context)
    {
        // The sum is rounded once: button height plus top and bottom margins.
        int height = Math.round(context.getResources().getDimension(R.dimen.wp_general_bottom_button_height) + 2 * context.getResources().getDimension(R.dimen.wp_general_margin));
        return height;
    }

    /**
     * Tints the given drawable with the given color and returns the new drawable. Handles tinting LayerDrawable instances
     * so that only drawables in the R.id.wp_drawable_tintedlayer layer are tinted.
     *
     * @param drawable The drawable to return tinted
     * @param color    The color to tint the drawable
     * @return The given drawable but tinted to the new color.
     */
    public static Drawable tintDrawableWithLayers(@NonNull Drawable drawable, @ColorInt int color)
    {
        LayerDrawable layerDrawable = null;
        Drawable drawableToTint = drawable;
        if (drawable instanceof LayerDrawable)
        {
            // Drawable is a layered drawable. Find the drawable in the layer we should tint
            layerDrawable = (LayerDrawable) drawable;
            // A LayerDrawable with a single layer is tinted as a whole.
            if (layerDrawable.getNumberOfLayers() > 1)
            {
                Drawable tintLayer = layerDrawable.findDrawableByLayerId(R.id.wp_drawable_tintedlayer);
                if (tintLayer != null)
                {
                    // Tint the layer
                    drawableToTint = tintLayer;
                }
                else
                {
                    // No layer to tint, so tint the whole drawable
                    layerDrawable = null;
                }
            }
            else
            {
                // Tint this drawable as it only has one layer, and don't bother setting the drawable to the layer drawable
                layerDrawable = null;
            }
        }

        // Wrapped and mutated so the tint does not leak into shared state. Callers must use the
        // returned drawable, which may not be the object passed in.
        Drawable tintedDrawable = DrawableCompat.wrap(drawableToTint);
        tintedDrawable.mutate();
        DrawableCompat.setTint(tintedDrawable, color);

        if (layerDrawable != null)
        {
            // Puts the wrapped, tinted drawable back into the tint layer.
            layerDrawable.setDrawableByLayerId(R.id.wp_drawable_tintedlayer, tintedDrawable);
            return layerDrawable;
        }
        return tintedDrawable;
    }

    public static float computeCellSize(float containerSize, float idealCellSize, int minCellCount, boolean makeCellsBigger)
    {
        // Container 1000, ideal 100, min 3: 333.33 − 0.5 gives 332.83, which is kept if
        // makeCellsBigger is set and otherwise capped to 100. Container 1000, ideal 300, min 5:
        // 199.5 is below ideal, floor(3.33 − 0.5) + 0.5 truncates to 2, and the result is 1000 /
        // 2.5 = 400.
        float result = containerSize / minCellCount - 0.5f;
        if (result > idealCellSize)
        {
            if (makeCellsBigger)
            {
                result = containerSize / minCellCount - 0.5f;
            }
            else
            {
                result = idealCellSize;
            }
        }
        else
        {
            int minCells = (int) (Math.floor(containerSize / idealCellSize - 0.5f) + 0.5);
            result = containerSize / (minCells + 0.5f);
        }

        return result;
    }

    public static Drawable getHeaderBackground(Context context)
    {
        int headerBackgroundColor = SessionStore.getServerColor1();
        // Any non-opaque server color, including alpha 0, falls back to the theme's colorPrimary.
        if ((headerBackgroundColor & 0xff000000) != 0xff000000)
        {
            // If the color is not fully opaque
            headerBackgroundColor = ViewUtil.getThemeColor(context, R.attr.colorPrimary);
        }

        return new ColorDrawable(headerBackgroundColor);
    }

    /**
     * @return The background of tab bars: the same as the header's.
     */
    public static Drawable getTabBackgroundDrawable(Context context)
    {
        return getHeaderBackground(context);
    }

    public static Drawable getToolbarBackground(Context context)
    {
        int toolbarBackgroundColor = SessionStore.getServerColor6();
        // Same fallback as the header: a non-opaque server color becomes the theme's colorPrimary.
        if ((toolbarBackgroundColor & 0xff000000) != 0xff000000)
        {
            // If the color is not fully opaque
            toolbarBackgroundColor = ViewUtil.getThemeColor(context, R.attr.colorPrimary);
        }

        return new ColorDrawable(toolbarBackgroundColor);
    }

    /**
     * Hide the keyboard for the given activity.
     *
     * @param activity the activity to hide the keyboard for
     */
    public static void hideKeyboard(@NonNull Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        // With nothing focused there is no window token, so the keyboard is left as is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets the provided TextView up to filter text input for numeric-only input and to use the decimal keyboard.
     * @param input The TextView that has been selected for user input.
     */
    public static void setDecimalInput(TextView input) {
        // User's decimal marker as a char
        final char decimalMarker = LocaleUtil.getDecimalSeparator();

        // Three paths: locale-aware digits on API 26 and later, the platform decimal keyboard for
        // '.', and otherwise a custom filter for the local marker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API level 26 added locale awareness for numeric-only keyboards
            input.setKeyListener(DigitsKeyListener.getInstance(LocaleUtil.getLocale(), false, true));
        } else if (decimalMarker == '.') {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            // Hard-code filter to restrict input to digits and the user's decimal marker
            input.setFilters(new InputFilter[] {
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // Only allow typing of a decimal marker for non-whole numbers and only allow one decimal marker
                            boolean hasDecimalMarker = false;

                            // Check for decimal marker issues in start of field
                            for (int i = 0; i < dstart; i++) {
                                // Only text outside the replaced range [dstart, dend) counts, so
                                // replacing the existing marker may insert a new one.
                                if (dest.charAt(i) == decimalMarker) {
                                    hasDecimalMarker = true;
                                    break;
                                }
                            }

                            // Check for decimal marker issues in end of field
                            if (!hasDecimalMarker) {
                                for (int i = dend; i < dest.length(); i++) {
                                    if (dest.charAt(i) == decimalMarker) {
                                        hasDecimalMarker = true;
                                        break;
                                    }
                                }
                            }

                            // Check for illegal characters in source string
                            boolean illegalCharacters = false;
                            StringBuilder legalSourceBuilder = new StringBuilder();
                            for (int i = start; i < end; i++) {
                                char c = source.charAt(i);
                                // With ',' as the marker and dest "1,5", pasting "2,3" keeps "23".
                                // A second marker within one paste is also dropped.
                                if (c == decimalMarker && !hasDecimalMarker) {
                                    // Decimal marker is allowed
                                    hasDecimalMarker = true;
                                    legalSourceBuilder.append(c);
                                } else if(Character.isDigit(c)) {
                                    // Digit is allowed
                                    legalSourceBuilder.append(c);
                                } else {
                                    // Illegal character found, do not return input
                                    illegalCharacters = true;
                                }
                            }

                            // Returning null accepts the source unchanged.
                            if (!illegalCharacters) {
                                // No illegal characters found, allow entire source string to be input
                                return null;
                            } else {
                                // Illegal character found, return input with illegal characters removed
                                if (!(source instanceof Spanned)) {
                                    // No spans in source string, returns a CharSequence
                                    return legalSourceBuilder;
                                } else {
                                    // Copy Spans from original source and return the resulting Spanned
                                    Spanned spannedSource = (Spanned) source;
                                    Spannable spannableLegalSource = new SpannableString(legalSourceBuilder);
                                    TextUtils.copySpansFrom(spannedSource, start, legalSourceBuilder.length(), null, spannableLegalSource, 0);
                                    return spannableLegalSource;
                                }
                            }
                        }
                    }
            });
        }

        // Make sure single line input is enforced
        input.setSingleLine();
    }

    /**
     * Replaces the alpha part of a color with the given alpha value.
     * @param n The alpha value, in the lowest byte.
     * @param c The color that you want to replace the alpha part of.
     * @return The color with the given alpha.
     */
    public static int blendColorAlpha(int n, int c) {
        // Bitmask where only the alpha byte is set
        int alphaMask = 0xFF000000;
        // Bitmask where all RGB bytes are set
        int RGBMask = 0x00FFFFFF;
        //Moves the alpha value into the alpha byte and keeps every RGB bit set
        n = (n << 24) | RGBMask;
        //Makes the color fully opaque so only the new alpha remains after masking
        c = c | alphaMask;
        //Combines the new alpha with the RR GG BB colors
        return n & c;
    }
}
