/*
 * Hosts an annotation screen in an appcompat activity and turns its layout, menu and icon ids into
 * a themed top bar and bottom action bar. onCreate builds the helper and lets it set up. It then
 * uses the support action bar or, when there is none, inflates a Toolbar into the helper's
 * container. Finally it tints icons with the style's foreground color and applies backgrounds. The
 * bottom ActionMenuView is filled later in onViewCreated. Clicks and lifecycle events are
 * forwarded to the helper by comparing item ids against the ids it reports.
 */
package com.instabug.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.view.SupportMenuInflater;
import android.support.v7.internal.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.instabug.library.internal.theming.SdkStyle;

public class InstabugFeedbackActivity extends ActionBarActivity implements _InstabugFeedbackActivity,
		ActionMenuView.OnMenuItemClickListener, View.OnClickListener, Toolbar.OnMenuItemClickListener {

	/**
	 * Supplies every resource id used here and receives every user action; created in onCreate
	 * before any other field is touched.
	 */
	private InstabugAnnotationScreen annotationScreen;
	private Toolbar mToolbar;
	private ActionMenuView mActionMenuView;
	/**
	 * Set through setStyle; must be non-null before onCreate reaches the tinting and background
	 * steps, which read it without a check.
	 */
	private SdkStyle mSdkStyle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built first because every layout, menu and view id below is read from it.
		annotationScreen = new InstabugAnnotationScreen(this);
		annotationScreen.onCreate();

		// Without a support action bar, the top menu goes on an inflated Toolbar; otherwise it
		// arrives through onCreateOptionsMenu.
		if (getSupportActionBar() == null) {

			getLayoutInflater().inflate(annotationScreen.getTopBarLayoutId(),
					(ViewGroup) findViewById(annotationScreen.getTopBarContainerId()));

			mToolbar = (Toolbar) findViewById(annotationScreen.getTopBarId());
			mToolbar.inflateMenu(annotationScreen.getTopMenuId());

			Menu menu = mToolbar.getMenu();

			for (int i = 0; i < menu.size(); i++) {
				Drawable newIcon = menu.getItem(i).getIcon();
				// mutate() gives this item its own drawable state, so the filter does not leak to
				// other users of the icon; SRC_IN keeps the icon's shape and replaces its color.
				newIcon.mutate().setColorFilter(mSdkStyle.headerForegroundColor, PorterDuff.Mode.SRC_IN);
				menu.getItem(i).setIcon(newIcon);
			}

			mToolbar.setOnMenuItemClickListener(this);

		}

		setToolBarBackground(mSdkStyle.toolbarBackgroundDrawable);
		setTopBarBackground(mSdkStyle.headerBackgroundDrawable);

		setDismissIcon(getResources().getDrawable(annotationScreen.getBackIconId()));
	}

	/**
	 * Both paths end in onCancelClicked: home-as-up clicks arrive in onOptionsItemSelected as
	 * android.R.id.home, Toolbar navigation clicks arrive in onClick.
	 */
	private void setDismissIcon(Drawable backDrawable) {
        if(mSdkStyle != null) {
            backDrawable.setColorFilter(mSdkStyle.headerForegroundColor, PorterDuff.Mode.SRC_ATOP);
        }


        if (getSupportActionBar() != null) {
            // Any exception from the action bar calls is ignored and the activity continues
            // without the indicator.
            try {
                getSupportActionBar().setHomeAsUpIndicator(backDrawable);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception ex) {
            }
        } else {
            mToolbar.setNavigationIcon(backDrawable);
            mToolbar.setNavigationOnClickListener(this);
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {


        // Same menu and tinting as the Toolbar path in onCreate, used when the action bar hosts
        // the options menu.
        new SupportMenuInflater(this).inflate(annotationScreen.getTopMenuId(), menu);

        for(int i = 0; i < menu.size(); i ++ ){
            Drawable newIcon = menu.getItem(i).getIcon();
            newIcon.mutate().setColorFilter(mSdkStyle.headerForegroundColor, PorterDuff.Mode.SRC_IN);
            menu.getItem(i).setIcon(newIcon);
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void setTitle(String title) {
		// mToolbar is only assigned when the action bar is null, so this choice matches the one
		// made in onCreate.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		} else {
			mToolbar.setTitle(title);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setTopBarBackground(Drawable headerBackgroundDrawable) {

		if (getSupportActionBar() != null) {
			getSupportActionBar().setBackgroundDrawable(headerBackgroundDrawable);
		} else {
			mToolbar.setBackgroundDrawable(headerBackgroundDrawable);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void setToolBarBackground(Drawable toolbarBackgroundDrawable) {
		// Colors the bottom-bar container, the view that onViewCreated inflates the ActionMenuView
		// into.
		findViewById(annotationScreen.getBottomBarContainerId()).setBackgroundDrawable(toolbarBackgroundDrawable);
	}

	public void setStyle(SdkStyle sdkStyle) {
		mSdkStyle = sdkStyle;
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated() {
		getLayoutInflater().inflate(annotationScreen.getBottomBarLayoutId(),
				(ViewGroup) findViewById(annotationScreen.getBottomBarContainerId()));

		mActionMenuView = (ActionMenuView) findViewById(annotationScreen.getBottomBarId());
		new SupportMenuInflater(this).inflate(annotationScreen.getBottomMenuId(), mActionMenuView.getMenu());
		mActionMenuView.setOnMenuItemClickListener(this);

		// Walks the item views the ActionMenuView has created for the bottom menu.
		for (int j = 0; j < mActionMenuView.getChildCount(); j++) {
			final View childActionView = mActionMenuView.getChildAt(j);

			if (childActionView instanceof ActionMenuItemView) {

				// TextView compound drawables come as four slots (left, top, right, bottom); only
				// non-null slots are tinted.
				for (int drawablePosition = 0; drawablePosition < ((ActionMenuItemView) childActionView)
						.getCompoundDrawables().length; drawablePosition++) {

					if (((ActionMenuItemView) childActionView).getCompoundDrawables()[drawablePosition] != null) {
						// Copied to a final local because the anonymous Runnable can only capture
						// final variables.
						final int finalDrawablePosition = drawablePosition;
						// Tint the item's drawable once the view has been laid out
						childActionView.post(new Runnable() {
							@Override
							public void run() {
								((ActionMenuItemView) childActionView).getCompoundDrawables()[finalDrawablePosition]
										.setColorFilter(mSdkStyle.headerForegroundColor, PorterDuff.Mode.SRC_ATOP);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Brush color changes need no change in the bars.
	 */
	@Override
	public void onBrushColorChanged(int color) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		annotationScreen.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Helper is told first; super then finishes the activity.
		annotationScreen.onBackPressed();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		annotationScreen.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Serves both the ActionMenuView and the Toolbar listener, so top and bottom menu clicks land
	 * here. Returns true when the id matches a helper action, false otherwise so the caller can
	 * handle it.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		if (item.getItemId() == annotationScreen.getPickColorActionId()) {
			annotationScreen.toggleColorPicker();
			return true;

		} else if (item.getItemId() == annotationScreen.getOpenComposerActionId()) {

			annotationScreen.openComposer();
			return true;

		} else if (item.getItemId() == annotationScreen.getClearAnnotationsActionId()) {

			annotationScreen.clearAnnotations();
			return true;

		}else if (item.getItemId() == annotationScreen.getSendActionId()) {
			annotationScreen.onSendClicked();
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// android.R.id.home comes from the home-as-up indicator enabled in setDismissIcon.
		if (item.getItemId() == android.R.id.home) {
			annotationScreen.onCancelClicked();
			return true;
		}else if (item.getItemId() == annotationScreen.getSendActionId()) {
			annotationScreen.onSendClicked();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Only registered as the Toolbar's navigation listener, so every click here means cancel.
		annotationScreen.onCancelClicked();
	}
}
