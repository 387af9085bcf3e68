/*
 * Wraps a SurfaceHolder one frame at a time: lock takes a canvas, the draw calls paint on it with
 * one shared Paint whose colour and text size carry over between calls, and unlock posts it. Draw
 * calls made outside a lock do nothing, because each one checks for a canvas.
 */
package talretec.PuniPuniSum;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

/**
 * Drawing helper for PuniPuniSumView: locks the holder's canvas, draws on it with one Paint and
 * posts it back.
 */
public class Graphics{
private SurfaceHolder holder;
private Paint paint;
private Canvas canvas;

public Graphics(SurfaceHolder holder){
	this.holder = holder;
	paint = new Paint();
}

public void lock(){
	// lockCanvas gives null while the surface is not ready, and the draw methods then skip.
	canvas = holder.lockCanvas();
}

public void unlock(){
	// No canvas while the surface is gone: nothing to post.
	if(canvas != null) holder.unlockCanvasAndPost(canvas);
	// Cleared so that draws after posting do nothing until the next lock.
	canvas = null;
}

public void setColor(int color){
	paint.setColor(color);
}

public void setFontSize(int size){
	paint.setTextSize(size);
}

public void drawString(String str, int x, int y){
	if(canvas != null) canvas.drawText(str, x, y, paint);
}

public void drawBitmap(Bitmap bmp, int x, int y){
	if(canvas != null) canvas.drawBitmap(bmp, x, y, null);
}

public void fillRect(int x, int y, int w, int h){
	// Takes a width and height, but drawRect wants right and bottom edges: (10, 20, 5, 5) fills x
	// 10 to 15 and y 20 to 25.
	if(canvas != null) canvas.drawRect(x, y, x + w, y + h, paint);
}

}
