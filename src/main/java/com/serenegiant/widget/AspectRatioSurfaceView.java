/*
 * A SurfaceView that sizes itself to a requested width-to-height ratio. setAspectRatio stores the
 * ratio and posts a relayout on the main looper when the new value differs by more than a tiny
 * tolerance. onMeasure then shrinks one dimension of the offered space, after removing padding, so
 * the content area matches the ratio, and passes exact specs to the superclass. While the ratio is
 * the initial -1 or 0, measurement is left to the superclass unchanged.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.serenegiant.uvccamera.BuildConfig;

public class AspectRatioSurfaceView extends SurfaceView implements IAspectRatioView {
	private static final boolean DEBUG = BuildConfig.DEBUG;
	private static final String TAG = AspectRatioSurfaceView.class.getSimpleName();

	private double mRequestedAspect = -1.0;

	public AspectRatioSurfaceView(Context context) {
		this(context, null, 0);
	}

	public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void setAspectRatio(double ratio) {
		if (ratio < 0) {
			throw new IllegalArgumentException();
		}
		// Changes smaller than the tolerance are ignored and trigger no relayout. For example,
		// going from 1.333333 to 1.3333335 is skipped.
		if (Math.abs(mRequestedAspect - ratio) > 0.000001f) {
			mRequestedAspect = ratio;
			// requestLayout はメインスレッドで実行する
			new Handler(Looper.getMainLooper()).post(() -> { requestLayout(); });
		}
	}

	@Override
	public void setAspectRatio(int width, int height) {
		// The division is done in double, so a height of 0 gives positive infinity rather than an
		// exception.
		setAspectRatio(width / (double) height);
	}

	@Override
	public double getAspectRatio() {
		return mRequestedAspect;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRequestedAspect > 0) {
			int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
			int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

			final int horizontalPadding = getPaddingLeft() + getPaddingRight();
			final int verticalPadding = getPaddingTop() + getPaddingBottom();

			initialWidth -= horizontalPadding;
			initialHeight -= verticalPadding;
			// Example with no padding: offered 1080x1080 with 16/9 requested gives a view ratio of
			// 1 and a difference of 0.778, so the height becomes (int)(1080 / 1.778) = 607.
			// Offered 1920x1080 with 4/3 requested gives a difference of -0.25, so the width
			// becomes 1440.
			final double viewAspectRatio = (double)initialWidth / initialHeight;
			final double aspectDifference = mRequestedAspect / viewAspectRatio - 1;
			// Within 1% the offered specs pass through unchanged, keeping their original modes.
			if (Math.abs(aspectDifference) > 0.01) {	//  誤差範囲は1/100
				if (aspectDifference > 0) {
					// width priority
					initialHeight = (int) (initialWidth / mRequestedAspect);
				} else {
					// height priority
					initialWidth = (int) (initialHeight * mRequestedAspect);
				}
				// Padding is added back because the ratio applies only to the content area.
				// EXACTLY makes the superclass take these sizes.
				initialWidth += horizontalPadding;
				initialHeight += verticalPadding;
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
