package com.instabug.library;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * The activity side of the annotation screen: the screen reaches its host through these calls.
 */
public interface _InstabugFeedbackActivity {

	Activity getActivity();

	void setTitle(String title);

	void setTopBarBackground(Drawable headerBackgroundDrawable);

	void setToolBarBackground(Drawable toolbarBackgroundDrawable);

	void onViewCreated();

	void onBrushColorChanged(int color);
}
