/*
 * Builds the colors and drawables that the viewer's screens take from the current theme, resolving
 * theme attributes against an Activity. Most public getters pass one attribute id to getThemeColor
 * or getThemeDrawable, which follow the attribute to a resource, while getStatusBarColor and
 * getPrimaryColor read the resolved value directly. Button backgrounds are built from these:
 * createStateBackground pairs a pressed and a default GradientDrawable, and createRippleBackground
 * wraps a rounded color background in a RippleDrawable on Lollipop and later, or in a
 * pressed/focused/activated state list on older versions. Most methods check for a null Activity
 * and then return 0, null or an uncolored drawable.
 */
package com.fenlerel.msdict.viewer.drawables;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;

import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.viewer.R;

import java.util.Arrays;

public class DrawableFactory {

    /**
     * Resolves the attribute with references followed, then loads value.resourceId as a color
     * resource, so the attribute is expected to reference a color resource rather than hold a
     * literal color. The boolean from resolveAttribute is not checked. A null activity gives 0,
     * which as an ARGB int is fully transparent black.
     */
    private static int getThemeColor(Activity activity, int attrId) {
        int color = 0;
        if (activity != null) {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(attrId, value, true);
            color = activity.getResources().getColor(value.resourceId);
        }
        return color;
    }

    /**
     * Same lookup as getThemeColor, but loads the resource as a Drawable; returns null when
     * activity is null.
     */
    public static Drawable getThemeDrawable(Activity activity, int attrId) {
        Drawable drawable = null;
        if (activity != null) {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(attrId, value, true);
            drawable = activity.getResources().getDrawable(value.resourceId);
        }
        return drawable;
    }

    public static int getRemoveAdsButtonTextColor(Activity activity) {
        return getThemeColor(activity, R.attr.color_home_remove_ads_button_text);
    }

    public static int getAudioButtonTextColor(Activity activity) {
        return getThemeColor(activity, R.attr.color_home_audio_button_text);
    }

    public static int getOfflineButtonTextColor(Activity activity) {
        return getThemeColor(activity, R.attr.color_home_offline_button_text);
    }

    public static int getPremiumButtonTextColor(Activity activity) {
        return getThemeColor(activity, R.attr.color_home_premium_button_text);
    }

    public static int getWordsTextColor(Activity activity) {
        return getThemeColor(activity, R.attr.color_home_words_text);
    }

    public static Drawable getRemoveAdsButtonBackground(Activity activity) {
        return createRippleBackground(activity, R.attr.color_home_remove_ads_button);
    }

    public static Drawable getAudioButtonBackground(Activity activity) {
        return createRippleBackground(activity, R.attr.color_home_audio_button);
    }

    public static Drawable getOfflineButtonBackground(Activity activity) {
        return createRippleBackground(activity, R.attr.color_home_offline_button);
    }

    public static Drawable getPremiumButtonBackground(Activity activity) {
        return createRippleBackground(activity, R.attr.color_home_premium_button);
    }

    public static Drawable getRemoveAdsIcon(Activity activity) {
        return getThemeDrawable(activity, R.attr.home_remove_ads_icon);
    }

    public static Drawable getAudioIcon(Activity activity) {
        return getThemeDrawable(activity, R.attr.home_audio_icon);
    }

    public static Drawable getOfflineIcon(Activity activity) {
        return getThemeDrawable(activity, R.attr.home_offline_icon);
    }

    public static Drawable getPremiumIcon(Activity activity) {
        return getThemeDrawable(activity, R.attr.home_premium_icon);
    }

    /**
     * Loads a fixed drawable resource rather than a theme attribute, so every theme gets the same
     * card, and activity must be non-null here.
     */
    public static Drawable getHomeTrialCard(Activity activity) {
        return activity.getResources().getDrawable(R.drawable.home_trial_card);
    }

    public static Drawable getThesaurusIcon(Activity activity) {
        return getThemeDrawable(activity, R.attr.home_thesaurus_icon);
    }

    public static Drawable getBuyTickIcon(Activity activity) {
        return getThemeDrawable(activity, R.attr.buy_tick);
    }

    /**
     * Like getPrimaryColor, for colorPrimaryDark.
     */
    public static int getStatusBarColor(Activity activity) {
        int color = 0;
        if (activity != null) {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
            // With references resolved, data holds the final color value itself, so this reads a
            // plain color whether the theme gives it literally or through a reference, unlike
            // getThemeColor, which goes through resourceId.
            color = value.data;
        }
        return color;
    }

    public static int getPrimaryColor(Activity activity) {
        int color = 0;
        if (activity != null) {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            color = value.data;
        }
        return color;
    }

    /**
     * The two int arguments are theme attribute ids, not color values, as getBuyButton shows;
     * createStateBackground resolves them through getThemeColor. The 5 is a corner radius in dp,
     * converted by DisplayUtils.dpToPx.
     */
    public static StateListDrawable createRoundedStateBackground(Activity activity, int backgroundColor, int backgroundColorSelected) {
        return createStateBackground(activity, backgroundColor, backgroundColorSelected, 5);
    }

    public static StateListDrawable createSquareStateBackground(Activity activity, int backgroundColor, int backgroundColorSelected) {
        return createStateBackground(activity, backgroundColor, backgroundColorSelected, 0);
    }

    public static StateListDrawable getBuyButton(Activity activity) {
        return createRoundedStateBackground(
                activity,
                R.attr.color_buy_button,
                R.attr.color_buy_button_pressed);
    }

    public static StateListDrawable getPromoBuyButton(Activity activity) {
        return createRoundedStateBackground(
                activity,
                R.attr.color_buy_button_promo,
                R.attr.color_buy_button_promo_pressed);
    }

    /**
     * A StateListDrawable uses the first entry whose states match, so the enabled entry must come
     * before the empty catch-all; in the other order the inactive arrow would show in every state.
     */
    public static StateListDrawable getRightArrowButton(Activity activity) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_enabled }, getThemeDrawable(activity, R.attr.right_active));
        drawable.addState(new int[] {}, getThemeDrawable(activity, R.attr.right_inactive));
        return drawable;
    }

    public static StateListDrawable getLeftArrowButton(Activity activity) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_enabled }, getThemeDrawable(activity, R.attr.left_active));
        drawable.addState(new int[] {}, getThemeDrawable(activity, R.attr.left_inactive));
        return drawable;
    }

    // itemId is the id of a navigation drawer entry
    public static StateListDrawable getDrawerIconState(Activity activity, int itemId) {
        StateListDrawable drawable = new StateListDrawable();

        // Each known item id maps to a selected/unselected pair, for example 201 gives
        // drawer_recent_active while selected and drawer_recent otherwise. An id not listed here
        // falls through with no states added, so the returned drawable has nothing to draw.
        switch (itemId) {
            case 100:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_home_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_home));
                break;
            case 101:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_dictionary_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_dictionary));
                break;
            case 102:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_special_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_special));
                break;
            case 104:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_go_premium_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_go_premium));
                break;
            case 201:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_recent_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_recent));
                break;
            case 202:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_favorites_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_favorites));
                break;
            case 301:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_wotd_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_wotd));
                break;
            case 402:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_invite_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_invite));
                break;
            case 501:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_settings_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_settings));
                break;
            case 502:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_help_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_help));
                break;
            case 503:
                drawable.addState(new int[] {android.R.attr.state_selected},
                        getThemeDrawable(activity, R.attr.drawer_about_active));
                drawable.addState(new int[] {},
                        getThemeDrawable(activity, R.attr.drawer_about));
                break;
        }

        return drawable;
    }

    public static int getDrawerTextSelectedColor(Activity activity) {
        return getThemeColor(activity, R.attr.color_drawer_text_selected);
    }

    public static int getDrawerTextColor(Activity activity) {
        return getThemeColor(activity, R.attr.color_drawer_text);
    }

    /**
     * Resolves the same attribute as getAudioButtonTextColor and so returns the same value.
     */
    public static int getAudioButtonTextColorFallback(Activity activity) {
        return getThemeColor(activity, R.attr.color_home_audio_button_text);
    }

    /**
     * Builds the same background as getAudioButtonBackground, a new instance on each call.
     */
    public static Drawable getAudioButtonBackgroundAgain(Activity activity) {
        return createRippleBackground(activity, R.attr.color_home_audio_button);
    }

    public static int getArticleFontSeekColor(Activity activity) {
        return getThemeColor(activity, R.attr.color_article_font_seek);
    }

    public static Drawable getArticleTextActive(Activity activity) {
        return getThemeDrawable(activity, R.attr.article_text_active);
    }

    public static Drawable getArticleTextInactive(Activity activity) {
        return getThemeDrawable(activity, R.attr.article_text_inactive);
    }

    public static Drawable getArticleStarActive(Activity activity) {
        return getThemeDrawable(activity, R.attr.article_star_active);
    }

    public static Drawable getArticleStarInactive(Activity activity) {
        return getThemeDrawable(activity, R.attr.article_star_inactive);
    }

    public static Drawable getArticleStarInactiveWotd(Activity activity) {
        return getThemeDrawable(activity, R.attr.article_star_inactive_wotd);
    }

    public static Drawable getSearchIcon(Activity activity) {
        return getThemeDrawable(activity, R.attr.search);
    }

    public static StateListDrawable getOxfordDictionaryButton(Activity activity) {
        return createSquareStateBackground(activity,
                R.attr.color_oxford_dictionary,
                R.attr.color_oxford_dictionary_pressed);
    }

    public static StateListDrawable getMoreDictionariesButton(Activity activity) {
        return createSquareStateBackground(activity,
                R.attr.color_oxford_more_dictionaries,
                R.attr.color_oxford_more_dictionaries_pressed);
    }

    /**
     * cornerRadius is in dp and backgroundColorResId is a theme attribute id passed to
     * getThemeColor. With a null activity the GradientDrawable is returned with neither radius nor
     * color set, not null as createStateBackground returns.
     */
    public static Drawable createRoundedColorBackground(Activity activity, int backgroundColorResId, int cornerRadius) {
        GradientDrawable stateDrawableDefault = new GradientDrawable();
        if (activity != null) {
            stateDrawableDefault.setCornerRadius(DisplayUtils.dpToPx(cornerRadius));
            stateDrawableDefault.setColor(getThemeColor(activity, backgroundColorResId));
        }
        return stateDrawableDefault;
    }

    /**
     * The ripple and mask colors are computed from the theme color the attribute resolves to.
     */
    public static Drawable createRippleBackground(Activity activity, int backgroundColorResId) {
        // The theme color is resolved twice, once for the ripple here and once inside
        // createRoundedColorBackground, which draws the content with a 2 dp radius. For an
        // attribute resolving to 0xFF3366CC, the ripple is 0xFF4070D6, the mask 0xFF3366CC, and
        // the content the original color.
        return RippleDrawables.createRippleOrStateDrawable(getThemeColor(activity, backgroundColorResId),
                createRoundedColorBackground(activity, backgroundColorResId, 2));
    }

    /**
     * Helpers that turn one color and one content drawable into touch feedback, choosing by
     * platform version.
     */
    public static class RippleDrawables {

        /**
         * Adds 10 to each of red, green and blue, clamped at 255, and keeps alpha; for example
         * (250, 100, 0) becomes (255, 110, 10). The clamp stops a channel from exceeding 255.
         */
        private static int lightenColor(int color) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int a = Color.alpha(color);

            r = r + 10 > 255 ? 255 : r + 10;
            g = g + 10 > 255 ? 255 : g + 10;
            b = b + 10 > 255 ? 255 : b + 10;

            return Color.argb(a, r, g, b);
        }

        private static Drawable createRoundRectDrawable(int pressedColor) {
            // Eight radii give an x and y radius for each of the four corners, all 3;
            // RoundRectShape takes them in pixels, unlike the dp radii elsewhere in this class. A
            // null inner rectangle makes the shape solid.
            float[] outerRadii = new float[8];
            Arrays.fill(outerRadii, 3f);
            RoundRectShape r = new RoundRectShape(outerRadii, null, null);
            // This shape becomes the ripple's mask, limiting where the ripple is drawn to a
            // rounded rectangle.
            ShapeDrawable shapeDrawable = new ShapeDrawable(r);
            shapeDrawable.getPaint().setColor(pressedColor);
            return shapeDrawable;
        }

        public static Drawable createRippleOrStateDrawable(int rippleColor, Drawable contrastDrawable) {
            // RippleDrawable exists only from Lollipop; on older versions rippleColor is not used
            // and a light gray pressed state stands in for the ripple.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    new RippleDrawable(
                            ColorStateList.valueOf(lightenColor(rippleColor)),
                            contrastDrawable,
                            createRoundRectDrawable(rippleColor)) :
                    createPressedStateDrawable(contrastDrawable);
        }

        private static StateListDrawable createPressedStateDrawable(Drawable contrastDrawable) {
            // One ColorDrawable serves all three highlight states, so pressed, focused and
            // activated look the same, and it is light gray whatever the theme.
            ColorDrawable highlightDrawable = new ColorDrawable(Color.LTGRAY);

            final StateListDrawable backgroundDrawable = new StateListDrawable();
            backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, highlightDrawable);
            backgroundDrawable.addState(new int[]{android.R.attr.state_focused}, highlightDrawable);
            backgroundDrawable.addState(new int[]{android.R.attr.state_activated}, highlightDrawable);
            // Added last because the first matching entry wins; the empty state set matches
            // everything, so any entry after it would never be reached.
            backgroundDrawable.addState(new int[]{}, contrastDrawable);
            return backgroundDrawable;
        }
    }

    /**
     * Returns null for a null activity, so callers of the state-background builders must allow for
     * that. Both shapes get the same radius; only their colors differ.
     */
    private static StateListDrawable createStateBackground(Activity activity, int backgroundColorResId, int backgroundColorSelectedResId, int cornerRadius) {
        StateListDrawable backgroundDrawable = null;
        if (activity != null) {
            GradientDrawable stateDrawableDefault = new GradientDrawable();
            GradientDrawable stateDrawableSelected = new GradientDrawable();

            stateDrawableDefault.setCornerRadius(DisplayUtils.dpToPx(cornerRadius));
            stateDrawableSelected.setCornerRadius(DisplayUtils.dpToPx(cornerRadius));

            stateDrawableDefault.setColor(getThemeColor(activity, backgroundColorResId));
            stateDrawableSelected.setColor(getThemeColor(activity, backgroundColorSelectedResId));

            backgroundDrawable = new StateListDrawable();
            // Pressed comes before the empty catch-all so that the selected color shows while the
            // view is pressed; reversed, the default color would always win.
            backgroundDrawable.addState(new int[] {android.R.attr.state_pressed}, stateDrawableSelected);
            backgroundDrawable.addState(new int[] {}, stateDrawableDefault);
        }

        return backgroundDrawable;
    }
}
