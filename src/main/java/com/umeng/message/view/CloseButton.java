/*
 * Draws a round close button: a black filled circle with a white outline and a white X, on a
 * transparent background. Stroke width and inset are fixed in dp at construction, and the geometry
 * is recomputed from the current size on every draw.
 */
package com.umeng.message.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Button;

import com.umeng.message.proguard.DisplayUtils;

public class CloseButton extends Button {

	private Paint paint;
	private float crossHalf;
	private float centerX, centerY, radius;
	private int inset;
	private float strokeWidth;

	public CloseButton(Context context) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		paint = new Paint();
		inset = DisplayUtils.dipToPx(context, 1.0f);
		strokeWidth = DisplayUtils.dipToPx(context, 2.0f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		centerX = this.getWidth() / 2;
		centerY = this.getHeight() / 2;
		// The divisions are integer. For example, a 41x41 view gives centre 20, and with a 2-pixel
		// inset it gives radius 18 and crossHalf about 12.73.
		radius = Math.min(this.getHeight(), this.getWidth()) / 2 - inset;
		// 1.4142 ≈ √2: the cross ends lie on the circle
		crossHalf = radius / 1.4142f;

		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(centerX, centerY, radius, paint);

		// The same Paint is reused, so color and style must be reset for the outline and cross.
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(centerX, centerY, radius, paint);

		canvas.drawLine(centerX - crossHalf, centerY - crossHalf, centerX
				+ crossHalf, centerY + crossHalf, paint);
		canvas.drawLine(centerX + crossHalf, centerY - crossHalf, centerX
				- crossHalf, centerY + crossHalf, paint);
	}

}
