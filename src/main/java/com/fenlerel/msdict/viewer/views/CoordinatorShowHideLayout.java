/*
 * Lets a checkable button expand or collapse the app bar held as this layout's first child, and
 * keeps the button's checked state in step when the bar moves by scrolling. The button's click
 * listener drives the bar, and an offset listener on the bar drives the button, so setHiderButton
 * needs the first child, an AppBarLayout, already in place.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

/**
 * This CoordinatorShowHideLayout is coordinatior which expands/hides header view with toggle
 * buttons
 *
 */
public class CoordinatorShowHideLayout extends CoordinatorLayout {
	private CompoundButton hiderButton;

	int touchSlop = 0;

	private OnClickListener clickListener;

	private int appBarHeight = 0;
	private int lastOffset = 0;

	public CoordinatorShowHideLayout(Context context) {
		super(context);

		init();
	}

	public CoordinatorShowHideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public CoordinatorShowHideLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void setAppBarExpanded(boolean expanded) {
		// Assumes child 0 is an AppBarLayout; any other first child makes this cast throw. The
		// change is animated.
		AppBarLayout appBar = (AppBarLayout) getChildAt(0);
		appBar.setExpanded(expanded, true);
	}

	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		this.clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(((CompoundButton)v).isChecked())
					setAppBarExpanded(true);
				else
					setAppBarExpanded(false);
			}
		};
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		appBarHeight = getChildAt(0).getHeight();
	}

	public void setHiderButton(CompoundButton hider) {
		this.hiderButton = hider;
		if(hiderButton != null)
			hiderButton.setOnClickListener(this.clickListener);

		AppBarLayout appBar = (AppBarLayout) getChildAt(0);
		appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// AppBarLayout reports 0 when fully expanded and negative offsets as it collapses,
				// so a rising offset, say -120 to -80, checks the button and a falling one
				// unchecks it; a repeated offset changes nothing.
				if(hiderButton != null && lastOffset != verticalOffset)
					hiderButton.setChecked(lastOffset < verticalOffset);
				lastOffset = verticalOffset;
			}
		});

		// Brings the bar into line with the button's current state at hookup.
		if(hider != null)
			setAppBarExpanded(hider.isChecked());
	}
}
