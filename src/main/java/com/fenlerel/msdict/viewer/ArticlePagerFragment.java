package com.fenlerel.msdict.viewer;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.drawables.DrawableFactory;

import java.util.ArrayList;

/**
 * Swipes through the articles of a word list, from the selected one on. It is the host its pages
 * expect: it starts their action modes, shows the text size bar for them, follows their sound link,
 * title and loading, tells the activity of each word opened and hands Back to the page shown.
 */
public class ArticlePagerFragment extends BasePagerFragment implements ArticleFragment.ActionModeStarter,
        ArticleFragment.FontSizeListener, ArticleFragment.SoundUrlListener,
        ArticleFragment.ArticlePresenter.ArticlePresenterCallback {
    private ArrayList<String> articles;
    private SeekBar fontSizeBar;
    private ArticleFragment.WordOpenListener wordOpenListener;

    public static ArticlePagerFragment newInstance(ArrayList<String> articles, int selected) {
        Bundle args = new Bundle();
        args.putStringArrayList("articles", articles);
        args.putInt("selected", selected);
        ArticlePagerFragment fragment = new ArticlePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Where the list was opened from does not change the pager. */
    public static ArticlePagerFragment newInstanceFrom(Fragment source, ArrayList<String> articles, int selected) {
        return newInstance(articles, selected);
    }

    public void bindActivity(MainActivity activity) {
        wordOpenListener = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_article, container, false);
        articles = getArguments().getStringArrayList("articles");
        titleView = (TextView) view.findViewById(R.id.title);
        audioButton = (ImageView) view.findViewById(R.id.icon_audio);
        progressBar = (ProgressBar) view.findViewById(R.id.progressLoadArticle);
        // the share button belongs to the activity layout
        shareButton = (FloatingActionButton) getActivity().findViewById(R.id.fabShare);
        fontSizeBar = (SeekBar) view.findViewById(R.id.seekFontSize);
        fontSizeBar.getProgressDrawable().setColorFilter(DrawableFactory.getArticleFontSeekColor(getActivity()),
                PorterDuff.Mode.SRC_IN);
        setClickListeners();
        pager = (ViewPager) view.findViewById(R.id.pagerArticle);
        // the adapter outlives the view: it holds the state of pages taken off for another screen
        if (pagerAdapter == null)
            pagerAdapter = new ArticlePagerAdapter();
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(getArguments().getInt("selected"));
        return view;
    }

    /** Pages made anew or restored get their host's listeners. */
    @Override
    public void onAttachFragment(Fragment child) {
        super.onAttachFragment(child);
        ArticleFragment page = (ArticleFragment) child;
        page.setActionModeStarter(this);
        page.setFontSizeListener(this);
        page.setUrlListener(this);
        page.setLoadListener(this);
        page.setPopupListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // the articles drop their Share item while the round share button is on
        if (shareButton != null && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("circle_share", true))
            shareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Taken off for another screen, the pages are saved now, while they still have their history
     * and scroll; Back then makes them again from that state.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isRemoving()) {
            pagerAdapter.startUpdate(pager);
            for (Fragment page : getChildFragmentManager().getFragments())
                pagerAdapter.destroyItem(pager, articles.indexOf(((ArticleFragment) page).getArticleUrl()), page);
            pagerAdapter.finishUpdate(pager);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shareButton != null)
            shareButton.setVisibility(View.GONE);
    }

    public boolean canGoBack() {
        return pagerAdapter != null && pagerAdapter.getCurrentFragment() instanceof ArticleFragment
                && ((ArticleFragment) pagerAdapter.getCurrentFragment()).canGoBack();
    }

    public void goBack() {
        ((ArticleFragment) pagerAdapter.getCurrentFragment()).goBack();
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return getActivity().startActionMode(callback);
    }

    @Override
    public void onFontSizeRequested() {
        showFontSize(fontSizeBar.getVisibility() != View.VISIBLE);
    }

    /** Shows or hides the text size bar, which the page shown then follows. */
    private void showFontSize(boolean show) {
        TextSizeState.active = show;
        fontSizeBar.setVisibility(show ? View.VISIBLE : View.GONE);
        fontSizeBar.setOnSeekBarChangeListener(null);
        String size = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("TextSize", "normal");
        fontSizeBar.setProgress("small".equals(size) ? 2 : "normal".equals(size) ? 3
                : "large".equals(size) ? 5 : Integer.parseInt(size));
        fontSizeBar.setOnSeekBarChangeListener((ArticleFragment) pagerAdapter.getCurrentFragment());
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onUrlChanged(String url) {
        onLoadFinished();
    }

    @Override
    public void onPopupWord(String title) {
        if (wordOpenListener != null)
            wordOpenListener.onWordOpened(title, null, false);
    }

    @Override
    public void onPopupRequested() {
        ((MainActivity) getActivity()).showGoPremium("Article_Popup");
    }

    private class ArticlePagerAdapter extends BasePagerAdapter {
        ArticlePagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ArticleFragment.newInstance(articles.get(position));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                super.setPrimaryItem(container, position, object);
                // the article goes to the recent words once it has its title
                ((ArticleFragment) object).saveFavorite();
                showFontSize(false);
                onLoadFinished();
            }
        }
    }
}
