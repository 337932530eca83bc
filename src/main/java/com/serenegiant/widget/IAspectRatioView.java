package com.serenegiant.widget;

/**
 * A view that keeps the aspect ratio it is given.
 */
public interface IAspectRatioView {
	void setAspectRatio(double ratio);

	void setAspectRatio(int width, int height);

	double getAspectRatio();
}
