package cn.jiguang.verifysdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView{
	// 开始播放开始时间
	private long startTime = 0;
	// 播放gif动画
	private Movie movie;
	// 当前帧绘制到的bitmap
	private Bitmap gifBitmap;
	private Canvas gifCanvas;
	// 是否正在播放
	private boolean animating = true;

	public GifImageView(Context context) {
		super(context);
	}

	/**
	 * RGB_565 has no alpha channel, so transparent GIF areas are drawn opaque.
	 */
	public void setGifImage(int id) {
		InputStream in = getResources().openRawResource(id);
		movie = Movie.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
		}
		// The frame bitmap has the GIF's own size and is reused for every frame.
		gifBitmap = Bitmap.createBitmap(movie.width(), movie.height(),
				Bitmap.Config.RGB_565);
		gifCanvas = new Canvas(gifBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (animating) {
			drawFrame(canvas);
		}
	}

	/**
	 * 绘制动画每一帧
	 */
	private void drawFrame(Canvas canvas) {
		if (movie == null) {
			return;
		}
		gifCanvas.save();
		// The first drawn frame fixes the start time. Later frames use the time elapsed since
		// then.
		long nowTime = SystemClock.uptimeMillis();
		if (startTime == 0) {
			startTime = nowTime;
		}
		int movieDuration = movie.duration();
		// The elapsed time wraps around the GIF duration, so playback loops. For example, 2500 ms
		// into a 1000 ms GIF shows the frame at 500 ms; a GIF with no duration stays on its first.
		int timeDuration = movieDuration > 0 ? (int) ((nowTime - startTime) % movieDuration) : 0;
		// 设置要播放的时间
		movie.setTime(timeDuration);
		// 将gif动画放在画布上
		movie.draw(gifCanvas, 0f, 0f);
		// 将绘制好的bitmap设置为背景
		BitmapDrawable drawable = new BitmapDrawable(gifBitmap);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(drawable);
		}else {
			//noinspection deprecation
			setBackgroundDrawable(drawable);
		}
		gifCanvas.restore();
		// Invalidating from inside onDraw schedules the next frame, so the view keeps redrawing
		// while animating is true.
		invalidate();
	}
}
