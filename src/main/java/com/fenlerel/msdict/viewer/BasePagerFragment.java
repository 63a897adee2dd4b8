/*
 * Base for screens of article pages. Subclasses fill in the protected view fields and the adapter,
 * and the click, hint and loading code checks those views for null before using them. Clicks and
 * finished loads go to whichever ArticleFragment the adapter reports as primary; when none is
 * primary, clicks are ignored. A finished load hides the progress bar and shows the current
 * article's title, and shows the audio button only if that article has a sound URL. The first drag
 * on the pager hides the swipe hint.
 */
package com.fenlerel.msdict.viewer;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A screen of article pages: a toolbar with the current page's title and audio button, the share
 * button, a swipe hint and a progress bar that follows the pages' loading.
 */
public abstract class BasePagerFragment extends BaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, ArticleFragment.LoadListener {
    protected Toolbar toolbar;
    protected TextView titleView;
    protected ImageView audioButton;
    protected FloatingActionButton shareButton;
    protected TextView swipeHint;
    protected ProgressBar progressBar;
    protected ViewPager pager;
    /**
     * The current article is found through the adapter's primary fragment.
     */
    protected BasePagerAdapter pagerAdapter;
    protected boolean firstLoad;
    /**
     * The index from the last onPageSelected; it is 0 before any selection.
     */
    protected int position;
    protected String word;

    protected View getToolbarContainer() {
        return toolbar;
    }

    protected void setClickListeners() {
        if (audioButton != null)
            audioButton.setOnClickListener(this);
        if (shareButton != null)
            shareButton.setOnClickListener(this);
    }

    private ArticleFragment getCurrentArticle() {
        // Gives null when there is no adapter yet, before the first primary page, or when the
        // primary page is not an article.
        if (pagerAdapter != null && pagerAdapter.getCurrentFragment() instanceof ArticleFragment)
            return (ArticleFragment) pagerAdapter.getCurrentFragment();
        return null;
    }

    @Override
    public void onClick(View v) {
        ArticleFragment article = getCurrentArticle();
        if (article == null)
            return;
        if (v == audioButton)
            article.playSound();
        else if (v == shareButton)
            article.shareArticle();
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The hint is dropped once the user has swiped.
        if (state == ViewPager.SCROLL_STATE_DRAGGING && swipeHint != null)
            swipeHint.setVisibility(View.GONE);
    }

    @Override
    public void onLoadStarted() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinished() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        ArticleFragment article = getCurrentArticle();
        // When the fragment is no longer added, a late load leaves the title and audio button as
        // they are.
        if (article != null && isAdded()) {
            if (titleView != null)
                titleView.setText(article.getTitle());
            if (audioButton != null)
                audioButton.setVisibility(TextUtils.isEmpty(article.getSoundUrl()) ? View.GONE : View.VISIBLE);
        }
    }
}
