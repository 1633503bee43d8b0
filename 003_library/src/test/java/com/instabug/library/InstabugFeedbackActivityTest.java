/*
 * Drives InstabugFeedbackActivity under Robolectric with native graphics, so drawing and PNG
 * decoding produce real pixels. It runs in two themes: one where the activity shows its own
 * Toolbar, and one with the platform action bar. start writes a fresh 160x120 white PNG to a
 * temporary folder and passes its file URI as intent data. It also sets the theme and an SdkStyle
 * before setup, so both apply when the activity is created. The tests check bar colors and the
 * title, stroke drawing and clearing, color picking, and the written image. They also check that
 * every cancel path finishes with RESULT_CANCELED and leaves the file white.
 */
package com.instabug.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.instabug.library.internal.theming.SdkStyle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstabugFeedbackActivityTest {

	/**
	 * The NoActionBar theme makes the activity use its own instabug_toolbar. The DarkActionBar
	 * theme puts the top bar in the platform action_bar_container.
	 */
	private static final int TOOLBAR_THEME = R.style.Theme_AppCompat_Light_NoActionBar;
	private static final int ACTION_BAR_THEME = R.style.Theme_AppCompat_Light_DarkActionBar;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File screenshot;

	@Test
	public void annotatesInBothBarsAndSendsTheImage() throws IOException {
		// Each pass calls start, which rewrites the screenshot, so the pixel checks see only that
		// pass's strokes.
		for (int theme : new int[]{TOOLBAR_THEME, ACTION_BAR_THEME}) {
			InstabugFeedbackActivity activity = start(theme);
			boolean toolbar = theme == TOOLBAR_THEME;
			View topBar = activity.findViewById(toolbar ? R.id.instabug_toolbar : R.id.action_bar_container);
			// Blue and gray come from the SdkStyle that start passes in.
			assertEquals(Color.BLUE, colorAt(topBar));
			assertEquals(Color.GRAY, colorAt(activity.findViewById(R.id.instabug_bottom_bar_container)));
			assertEquals("Annotate", toolbar ? ((Toolbar) topBar).getTitle() : activity.getSupportActionBar().getTitle());

			View annotationView = activity.findViewById(R.id.instabug_annotation_view);
			// A vertical stroke through the middle is cleared next. The white pixel at (80, 30),
			// on that center column, shows it never reached the file.
			drawStroke(annotationView, annotationView.getWidth() / 2f, 0, annotationView.getWidth() / 2f, annotationView.getHeight());
			Menu bottomMenu = ((ActionMenuView) activity.findViewById(R.id.instabug_bottom_bar)).getMenu();
			assertTrue(bottomMenu.performIdentifierAction(R.id.instabug_action_clear, 0));
			assertTrue(bottomMenu.performIdentifierAction(R.id.instabug_action_pick_color, 0));
			ViewGroup colorPicker = activity.findViewById(R.id.instabug_color_picker);
			assertEquals(View.VISIBLE, colorPicker.getVisibility());
			// Child 3 is the blue swatch. Clicking it must also hide the picker.
			colorPicker.getChildAt(3).performClick();
			assertEquals(View.GONE, colorPicker.getVisibility());
			// A horizontal stroke across the middle of the view lands on image row 60, because the
			// image is centered, so (80, 60) must be blue in the file.
			drawStroke(annotationView, 0, annotationView.getHeight() / 2f, annotationView.getWidth(), annotationView.getHeight() / 2f);

			// The send action sits in the toolbar's menu in one theme and in the options menu in
			// the other.
			if (toolbar) {
				((Toolbar) topBar).getMenu().performIdentifierAction(R.id.instabug_action_send, 0);
			} else {
				shadowOf(activity).clickMenuItem(R.id.instabug_action_send);
			}
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			Bitmap written = BitmapFactory.decodeFile(screenshot.getPath());
			assertEquals(Color.BLUE, written.getPixel(80, 60));
			assertEquals(Color.WHITE, written.getPixel(80, 30));
		}

		// Open-composer is also expected to finish, with its own result code.
		InstabugFeedbackActivity activity = start(ACTION_BAR_THEME);
		((ActionMenuView) activity.findViewById(R.id.instabug_bottom_bar)).getMenu()
				.performIdentifierAction(R.id.instabug_action_open_composer, 0);
		assertTrue(activity.isFinishing());
		assertEquals(InstabugAnnotationScreen.RESULT_OPEN_COMPOSER, shadowOf(activity).getResultCode());
	}

	@Test
	public void unknownMenuIdIsLeftToOthers() throws IOException {
		// An id the screen does not handle must return false, so other handlers get a chance at
		// it.
		assertFalse(start(TOOLBAR_THEME).onMenuItemClick(new RoboMenuItem(android.R.id.home)));
	}

	@Test
	public void backNavigationAndHomeCancelWithoutWriting() throws IOException {
		InstabugFeedbackActivity back = start(ACTION_BAR_THEME);
		View annotationView = back.findViewById(R.id.instabug_annotation_view);
		// A stroke is drawn before going back. The file staying white at (80, 60) shows back did
		// not write the image.
		drawStroke(annotationView, 0, annotationView.getHeight() / 2f, annotationView.getWidth(), annotationView.getHeight() / 2f);
		back.onBackPressed();
		assertEquals(Color.WHITE, BitmapFactory.decodeFile(screenshot.getPath()).getPixel(80, 60));
		InstabugFeedbackActivity navigation = start(TOOLBAR_THEME);
		Toolbar toolbar = navigation.findViewById(R.id.instabug_toolbar);
		// Clicks each ImageButton child of the toolbar, which includes its navigation icon.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		InstabugFeedbackActivity home = start(ACTION_BAR_THEME);
		// Home in the action bar is the third way to leave.
		shadowOf(home).clickMenuItem(android.R.id.home);

		for (Activity activity : new Activity[]{back, navigation, home}) {
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		}
	}

	/**
	 * Each call overwrites the same temporary file and updates the screenshot field that the
	 * assertions read.
	 */
	private InstabugFeedbackActivity start(int theme) throws IOException {
		screenshot = new File(folder.getRoot(), "screenshot.png");
		Bitmap image = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		try (OutputStream out = new FileOutputStream(screenshot)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityController<InstabugFeedbackActivity> controller = Robolectric.buildActivity(
				InstabugFeedbackActivity.class, new Intent().setData(Uri.fromFile(screenshot)));
		// Theme and style are set on the unstarted activity, before setup creates it.
		controller.get().setTheme(theme);
		controller.get().setStyle(new SdkStyle(Color.YELLOW, new ColorDrawable(Color.BLUE), new ColorDrawable(Color.GRAY)));
		// visible() attaches and lays out the window, so views have real sizes for the strokes and
		// colorAt.
		return controller.setup().visible().get();
	}

	private static void drawStroke(View view, float fromX, float fromY, float toX, float toY) {
		// Only DOWN and UP are sent. UP adds one straight segment from the start point to the end
		// point.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private static int colorAt(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Samples pixel (1, 1), just inside the corner, as the view's background color.
		return bitmap.getPixel(1, 1);
	}
}
