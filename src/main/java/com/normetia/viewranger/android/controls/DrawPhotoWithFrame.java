/*
 * Renders a square photo inside a coloured rounded frame into a new ARGB bitmap, optionally with a
 * downward triangular tail and a one-pixel offset shadow. The static entry point hands the work to
 * a per-thread instance, whose Rect, Path, Point and Paint fields are created on first use and
 * reused between calls. Drawing goes in a fixed order: shadow, then frame fill, then
 * Draw.drawAquaInRect over the frame, then the tail, then the clipped photo on a light grey
 * ground, and last a darker stroke round the photo.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.normetia.viewranger.ui.utils.ScreenUtils;

public class DrawPhotoWithFrame
{
	/**
	 * Sizes are in pixels. picWidth is the side of the square photo area and frameWidth is the
	 * margin round it. tailWidth and tailHeight size the triangle below, and a tailHeight of zero
	 * draws neither the tail nor the shadow.
	 */
	public static class ImageFrameArgs
	{
		public int frameColor = 0xFF000000;
		public int picWidth = 0;
		public int tailHeight = 0;
		public int tailWidth = 0;
		public int frameWidth = 0;
		public boolean expandPicToFillFrame = false;
	}

	/**
	 * There is one drawer per thread, because each instance keeps mutable scratch objects in its
	 * fields.
	 */
	private static ThreadLocal<DrawPhotoWithFrame> drawer = new ThreadLocal<DrawPhotoWithFrame>()
	{
		@Override
		protected DrawPhotoWithFrame initialValue()
		{
			return new DrawPhotoWithFrame();
		}
	};

	public static Bitmap imageWithPicureFrame(Bitmap bitmap, Context context, ImageFrameArgs args)
	{
		return drawer.get().imageWithPicureFrameInner(bitmap, context, args);
	}

	private Bitmap imageWithPicureFrameInner(Bitmap bitmap, Context context, ImageFrameArgs args)
	{
		// A missing bitmap or missing args gives null, but a missing context returns the input
		// bitmap unframed.
		if (bitmap == null)
			return null;
		if (args == null)
			return null;
		if (context == null)
			return bitmap;
		try
		{
			int borderWidth = Math.max(1, ScreenUtils.dp(1));
			int shadowSize = 1;
			// The width adds a shadow pixel on both sides, the height adds one only below, and the
			// tail hangs under the square; e.g. frameWidth 4, picWidth 100 and tailHeight 10 give
			// a 110 by 119 bitmap.
			int w = 2 * args.frameWidth + args.picWidth + shadowSize * 2;
			int h = 2 * args.frameWidth + args.picWidth + args.tailHeight + shadowSize;

			Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(res);

			if (fullInnerRect == null)
				fullInnerRect = new Rect();
			fullInnerRect.left = shadowSize;
			fullInnerRect.top = shadowSize;
			// This insets the rectangle by shadowSize on every side: with the 110 by 119 bitmap it
			// runs from 1,1 to 109,118.
			fullInnerRect.right = w + shadowSize - 2 * shadowSize;
			fullInnerRect.bottom = h + shadowSize - 2 * shadowSize;

			if (topRect == null)
				topRect = new Rect();
			topRect.set(fullInnerRect);
			// Cutting the height to the width makes topRect the square frame body (108 by 108
			// here), leaving the strip below for the tail.
			topRect.bottom = topRect.top + fullInnerRect.width();

			if (topRectF == null)
				topRectF = new RectF();
			topRectF.set(topRect);

			if (corners == null)
				corners = new VRCorners();
			corners.setAll(shadowSize);

			int shadowColor = Draw.getDarkerColor(args.frameColor, 0.6f);
			int mostlyOpaqueShadowColor = Color.argb(210, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));

			if (tailShapeOrN == null)
				tailShapeOrN = new Path();
			tailShapeOrN.reset();

			if (args.tailHeight > 0)
			{
				if (panoAristeraGoniaTail == null)
					panoAristeraGoniaTail = new Point();
				if (katoGoniaTail == null)
					katoGoniaTail = new Point();
				if (panoDexiaGoniaTail == null)
					panoDexiaGoniaTail = new Point();

				// The two top corners of the triangle sit on the square's bottom edge, tailWidth
				// apart around its centre, and the tip is tailHeight below the centre; e.g. centre
				// x 55 and tailWidth 20 give 45 and 65 at y 109, with the tip at 55,119.
				panoAristeraGoniaTail.set(topRect.left + topRect.width() / 2 - args.tailWidth / 2, topRect.top + topRect.height());
				katoGoniaTail.set(topRect.left + topRect.width() / 2, topRect.top + topRect.height() + args.tailHeight);
				panoDexiaGoniaTail.set(topRect.left + topRect.width() / 2 + args.tailWidth / 2, topRect.top + topRect.height());
				getTailPath(tailShapeOrN, panoAristeraGoniaTail, katoGoniaTail, panoDexiaGoniaTail, 0, 0);

				// The shadow is drawn before the frame, so the frame covers all of it except the
				// shifted edge.
				drawShadowForFrame(canvas, topRect, corners, panoAristeraGoniaTail, katoGoniaTail, panoDexiaGoniaTail, mostlyOpaqueShadowColor, shadowSize);

			}

			Draw.fillRectWith(canvas, topRect, corners, args.frameColor, args.frameColor);
			Draw.drawAquaInRect(canvas, topRectF, corners, 1, Draw.GradientDirection.FromTop, 140);

			// When there is no tail the path was only reset, so this draws nothing.
			if (tailShapeOrN != null)
			{
				if (framePaint == null)
					framePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				framePaint.reset();
				framePaint.setColor(args.frameColor);
				canvas.drawPath(tailShapeOrN, framePaint);
			}

			// With a tail, the photo is pushed down by one shadow pixel.
			int tailOffs = args.tailHeight > 0 ? shadowSize : 0;

			if (imgRect == null)
				imgRect = new RectF();
			// The photo area is a square of side picWidth inside the frame margin, e.g. 5,5 to
			// 105,105, or 5,6 to 105,106 with a tail.
			imgRect.left = topRect.left + args.frameWidth;
			imgRect.top = topRect.top + args.frameWidth + tailOffs;
			imgRect.right = imgRect.left + topRect.width() - 2 * args.frameWidth;
			imgRect.bottom = imgRect.top + topRect.width() - 2 * args.frameWidth;

			// Path.addRoundRect takes an x and a y radius for each corner, clockwise from
			// top-left.
			float[] cornerSet = new float[8];
			cornerSet[0] = cornerSet[1] = corners.topL; //topL
			cornerSet[2] = cornerSet[3] = corners.topR; //topR
			cornerSet[4] = cornerSet[5] = corners.btmR; //btmR
			cornerSet[6] = cornerSet[7] = corners.btmL; //btmL

			if (pathImg == null)
				pathImg = new Path();
			pathImg.reset();
			pathImg.addRoundRect(imgRect, cornerSet, Path.Direction.CCW);

			// The clip must be undone before the border stroke, which is drawn over the edge of
			// the photo area.
			canvas.save();

			// path clipping is skipped on hardware accelerated canvases
			boolean ok = true;
			if (Build.VERSION.SDK_INT >= 11)
				ok = !canvas.isHardwareAccelerated();
			if (ok)
				canvas.clipPath(pathImg);

			canvas.drawColor(0xFFf7f7f7);
			float scaleTo = 0.6f;
			{
				// The whole bitmap is scaled into the square when it is at least 60% of the
				// square's width, or, with expandPicToFillFrame, at least 32 pixels wide. With a
				// 100-pixel area, a 60-pixel bitmap is scaled, while a 50-pixel one is centred at
				// its own size with left at 5 + 50 - 25 = 30.
				if (bitmap.getWidth() >= imgRect.width() * scaleTo || (args.expandPicToFillFrame && bitmap.getWidth() >= 32))
					canvas.drawBitmap(bitmap, null, imgRect, null);
				else
				{
					if (smallerRect == null)
						smallerRect = new Rect();
					smallerRect.left = (int) (imgRect.left + imgRect.width() / 2 - bitmap.getWidth() / 2);
					smallerRect.top = (int) (imgRect.top + imgRect.height() / 2 - bitmap.getHeight() / 2);
					smallerRect.right = smallerRect.left + bitmap.getWidth();
					smallerRect.bottom = smallerRect.top + bitmap.getHeight();

					canvas.drawBitmap(bitmap, null, smallerRect, null);
				}
			}

			canvas.restore();

			if (brdrPnt == null)
				brdrPnt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			brdrPnt.reset();
			// The stroke is at least one pixel wide and uses the darkened frame colour rather than
			// the translucent shadow colour.
			brdrPnt.setStrokeWidth(borderWidth);
			brdrPnt.setColor(shadowColor);
			brdrPnt.setStyle(Paint.Style.STROKE);
			canvas.drawPath(pathImg, brdrPnt);

			return res;
		} catch (Throwable t)
		{
		}
		// Any failure, such as createBitmap rejecting a zero or negative size, ends here and
		// yields null.
		return null;
	}

	/**
	 * These are scratch objects, created on first use and reset before each use; they belong to
	 * this thread's instance.
	 */
	private VRCorners corners = null;
	private Rect fullInnerRect = null;
	private Rect topRect = null;
	private RectF topRectF = null;
	private RectF imgRect = null;
	private Path tailShapeOrN = null;
	private Point panoAristeraGoniaTail = null;
	private Point katoGoniaTail = null;
	private Point panoDexiaGoniaTail = null;
	private Paint framePaint = null;
	private Path pathImg = null;
	private Paint brdrPnt = null;
	private Rect smallerRect = null;
	private Path tailShape = null;
	private Paint tailPaint = null;
	private Rect newTopRect = null;

	/**
	 * Fills a copy of the frame rectangle moved right by half the shadow size (at least one pixel)
	 * and down by the full shadow size. When all three points are given, it also fills the tail
	 * triangle moved the same way. With shadowSize 1, the shift is 1 right and 1 down.
	 */
	public void drawShadowForFrame(Canvas c, Rect topRect, VRCorners corners, Point a, Point k, Point d, int color, int shadowSize)
	{
		int shadowX = Math.max((int) (shadowSize * 0.5), 1);

		if (newTopRect == null)
			newTopRect = new Rect();
		newTopRect.set(topRect);
		newTopRect.left += shadowX;
		newTopRect.right += shadowX;
		newTopRect.top += shadowSize;
		newTopRect.bottom += shadowSize;
		Draw.fillRectWith(c, newTopRect, corners, color, color);

		if (a != null && k != null && d != null)
		{
			if (tailShape == null)
				tailShape = new Path();
			tailShape.reset();
			getTailPath(tailShape, a, k, d, shadowX, shadowSize);

			if (tailPaint == null)
				tailPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			tailPaint.reset();
			tailPaint.setColor(color);
			c.drawPath(tailShape, tailPaint);
		}

	}

	/**
	 * Replaces the path's contents with the closed triangle a, k, d, shifted by offsX and offsY; a
	 * null path is ignored.
	 */
	private static void getTailPath(Path path, Point a, Point k, Point d, int offsX, int offsY)
	{
		if (path == null)
			return;
		path.reset();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(a.x + offsX, a.y + offsY);
		path.lineTo(k.x + offsX, k.y + offsY);
		path.lineTo(d.x + offsX, d.y + offsY);
		path.close();
	}

}
