package com.instabug.library.internal.theming;

import android.graphics.drawable.Drawable;

/**
 * Colours and backgrounds of the SDK's bars, handed to a screen before it is created.
 */
public class SdkStyle {

	public final int headerForegroundColor;
	public final Drawable headerBackgroundDrawable;
	public final Drawable toolbarBackgroundDrawable;

	public SdkStyle(int headerForegroundColor, Drawable headerBackgroundDrawable, Drawable toolbarBackgroundDrawable) {
		this.headerForegroundColor = headerForegroundColor;
		this.headerBackgroundDrawable = headerBackgroundDrawable;
		this.toolbarBackgroundDrawable = toolbarBackgroundDrawable;
	}
}
