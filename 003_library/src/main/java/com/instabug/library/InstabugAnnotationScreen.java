/*
 * Runs the annotation step for a host reached through _InstabugFeedbackActivity. onCreate loads
 * the screenshot file named by the path of the starting intent's data into AnnotationView and
 * fills the color picker with one swatch per brush color. The host builds its bars and menus from
 * the ids the getters return, then routes menu actions to the public methods here. Send and
 * open-composer both overwrite the screenshot file with the annotated image and finish with their
 * own result code. Cancel sets RESULT_CANCELED and finishes, and back only sets it. AnnotationView
 * keeps strokes in image pixel coordinates, so the same paths draw on screen and onto a full-size
 * copy. onCreate must run first, because the other methods use the fields it sets.
 */
package com.instabug.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The annotation screen: draws the user's strokes over the screenshot file that the starting intent
 * names (its data), and writes the annotated image back to that file on send.
 */
public class InstabugAnnotationScreen {

	/** Result of the activity when the user asks for the composer; the image is written as on send. */
	public static final int RESULT_OPEN_COMPOSER = Activity.RESULT_FIRST_USER;

	private static final String TAG = "InstabugAnnotation";
	/**
	 * Swatches are added in this order, so index 3 is blue. The first entry, red, is the starting
	 * brush.
	 */
	private static final int[] BRUSH_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE};

	/**
	 * The host activity, used for views, results, the title, and callbacks.
	 */
	private final _InstabugFeedbackActivity feedbackActivity;
	private File screenshotFile;
	private AnnotationView annotationView;
	private ViewGroup colorPicker;

	public InstabugAnnotationScreen(_InstabugFeedbackActivity feedbackActivity) {
		this.feedbackActivity = feedbackActivity;
	}

	public int getTopBarContainerId() {
		return R.id.instabug_top_bar_container;
	}

	public int getTopBarLayoutId() {
		return R.layout.instabug_top_bar;
	}

	public int getTopBarId() {
		return R.id.instabug_toolbar;
	}

	public int getTopMenuId() {
		return R.menu.instabug_annotation_top;
	}

	public int getBackIconId() {
		return R.drawable.instabug_ic_back;
	}

	public int getBottomBarContainerId() {
		return R.id.instabug_bottom_bar_container;
	}

	public int getBottomBarLayoutId() {
		return R.layout.instabug_bottom_bar;
	}

	public int getBottomBarId() {
		return R.id.instabug_bottom_bar;
	}

	public int getBottomMenuId() {
		return R.menu.instabug_annotation_bottom;
	}

	public int getPickColorActionId() {
		return R.id.instabug_action_pick_color;
	}

	public int getOpenComposerActionId() {
		return R.id.instabug_action_open_composer;
	}

	public int getClearAnnotationsActionId() {
		return R.id.instabug_action_clear;
	}

	public int getSendActionId() {
		return R.id.instabug_action_send;
	}

	public void onCreate() {
		Activity activity = feedbackActivity.getActivity();
		activity.setContentView(R.layout.instabug_activity_annotation);

		// The intent data must be a URI whose path is the screenshot file. The same file is read
		// here and overwritten on send.
		screenshotFile = new File(activity.getIntent().getData().getPath());
		annotationView = (AnnotationView) activity.findViewById(R.id.instabug_annotation_view);
		// At this point the view may not be laid out yet; onSizeChanged refits the image once it
		// has a size.
		annotationView.setImage(BitmapFactory.decodeFile(screenshotFile.getPath()));
		annotationView.setBrushColor(BRUSH_COLORS[0]);

		colorPicker = (ViewGroup) activity.findViewById(R.id.instabug_color_picker);
		// Each swatch's listener captures its own color, because the loop variable is final.
		for (final int color : BRUSH_COLORS) {
			View swatch = new View(activity);
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					annotationView.setBrushColor(color);
					// Picking a color also hides the picker and tells the host, so it can update
					// its own color indicator.
					colorPicker.setVisibility(View.GONE);
					feedbackActivity.onBrushColorChanged(color);
				}
			});
			// Zero width with weight 1 makes all swatches share the strip equally.
			colorPicker.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}

		// The host is told only after the views and the picker exist.
		feedbackActivity.onViewCreated();
	}

	public void onResume() {
		feedbackActivity.setTitle(feedbackActivity.getActivity().getString(R.string.instabug_annotation_title));
	}

	public void toggleColorPicker() {
		colorPicker.setVisibility(colorPicker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void clearAnnotations() {
		annotationView.clear();
	}

	public void onSendClicked() {
		finishWithImage(Activity.RESULT_OK);
	}

	public void openComposer() {
		finishWithImage(RESULT_OPEN_COMPOSER);
	}

	public void onCancelClicked() {
		Activity activity = feedbackActivity.getActivity();
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}

	/**
	 * Only the result is set here; finishing is left to the caller's own back handling.
	 */
	public void onBackPressed() {
		feedbackActivity.getActivity().setResult(Activity.RESULT_CANCELED);
	}

	public void onDestroy() {
		// setImage(null) recycles the current bitmap.
		annotationView.setImage(null);
	}

	private void finishWithImage(int resultCode) {
		Activity activity = feedbackActivity.getActivity();
		// The format follows the file extension, case-insensitively: .png is written as PNG and
		// any other name as JPEG. Quality 100 matters only for JPEG.
		Bitmap.CompressFormat format = screenshotFile.getName().toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		// Opening the stream truncates the file. try-with-resources closes it even when writing
		// throws.
		try (OutputStream out = new FileOutputStream(screenshotFile)) {
			annotationView.getAnnotatedImage().compress(format, 100, out);
			// The result intent hands the same file URI back to the caller.
			activity.setResult(resultCode, new Intent().setData(Uri.fromFile(screenshotFile)));
		} catch (IOException e) {
			Log.e(TAG, "Could not write the annotated image", e);
			activity.setResult(Activity.RESULT_CANCELED);
		}
		activity.finish();
	}

	/**
	 * Shows the screenshot fitted to the view and keeps the strokes in the image's own coordinates.
	 */
	public static class AnnotationView extends View {

		/**
		 * Converted to view pixels with the display density, then into image pixels, so the width
		 * looks the same on screen at any zoom.
		 */
		private static final float BRUSH_WIDTH_DP = 6;

		/**
		 * Parallel lists: strokes.get(i) is drawn with paints.get(i), so each stroke keeps the
		 * color it was started with.
		 */
		private final List<Path> strokes = new ArrayList<>();
		private final List<Paint> paints = new ArrayList<>();
		/**
		 * imageToView maps bitmap pixels to view pixels. viewToImage is its inverse and maps
		 * touches back into the bitmap.
		 */
		private final Matrix imageToView = new Matrix();
		private final Matrix viewToImage = new Matrix();
		private Bitmap image;
		private int brushColor;

		public AnnotationView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		void setImage(Bitmap image) {
			// The previous bitmap is recycled, so whoever handed it in must not use it afterwards.
			if (this.image != null) {
				this.image.recycle();
			}
			this.image = image;
			fit();
		}

		void setBrushColor(int color) {
			brushColor = color;
		}

		void clear() {
			strokes.clear();
			paints.clear();
			invalidate();
		}

		Bitmap getAnnotatedImage() {
			// Draws on a mutable ARGB_8888 copy at the image's full resolution, leaving the
			// displayed bitmap untouched.
			Bitmap annotated = image.copy(Bitmap.Config.ARGB_8888, true);
			drawStrokes(new Canvas(annotated));
			return annotated;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Refits whenever the view's size changes, since the image may have been set while the
			// view was still 0 by 0.
			fit();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float[] point = {event.getX(), event.getY()};
			// Touches are stored in image coordinates, which keeps strokes in place when the view
			// is resized.
			viewToImage.mapPoints(point);
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setColor(brushColor);
				// Example: density 2 gives 12 view pixels. If the image is shown at half size,
				// mapRadius turns that into 24 image pixels, which is 12 on screen.
				paint.setStrokeWidth(viewToImage.mapRadius(BRUSH_WIDTH_DP * getResources().getDisplayMetrics().density));
				Path stroke = new Path();
				stroke.moveTo(point[0], point[1]);
				strokes.add(stroke);
				paints.add(paint);
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_UP) {
				strokes.get(strokes.size() - 1).lineTo(point[0], point[1]);
			}
			invalidate();
			// Returning true keeps the view receiving the rest of the gesture.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// With no image there is nothing to fit or draw.
			if (image == null) {
				return;
			}
			canvas.save();
			// Image and strokes are drawn through the same matrix, so the strokes scale with the
			// bitmap. restore undoes the matrix for anything drawn later.
			canvas.concat(imageToView);
			canvas.drawBitmap(image, 0, 0, null);
			drawStrokes(canvas);
			canvas.restore();
		}

		private void drawStrokes(Canvas canvas) {
			for (int i = 0; i < strokes.size(); i++) {
				canvas.drawPath(strokes.get(i), paints.get(i));
			}
		}

		private void fit() {
			if (image != null) {
				// CENTER keeps the aspect ratio and centers the image. Example: 160x120 in a
				// 320x480 view scales by min(2, 4) = 2 to 320x240, offset 120 pixels down.
				imageToView.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
						new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
				imageToView.invert(viewToImage);
			}
			invalidate();
		}
	}
}
