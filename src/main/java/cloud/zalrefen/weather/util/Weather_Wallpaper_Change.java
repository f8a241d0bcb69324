/*
 * Overlays a weather picture on the current wallpaper and installs the result as the new
 * wallpaper. setWallPaper copies the wallpaper into a bitmap and saves that copy as a JPEG in the
 * app's data directory. It then passes the copy and the weather bitmap to createWallBitmap, which
 * scales the picture down, draws it over the copy and calls setWallpaper. When the copy cannot be
 * allocated, the drawable id goes to ChangeWallpaperService instead.
 */
package cloud.zalrefen.weather.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cloud.zalrefen.weather.ChangeWallpaperService;
import cloud.zalrefen.weather.ForecastWidget;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Weather_Wallpaper_Change {
	public String tag="ForecastWidget";
	Context context;
	WallpaperManager wall_manager;
	/**
	 * The scale factors of the weather picture, set to 0.8 by each compose call.
	 */
	private float scaleWidth = 1.0f;
	private float scaleHeight = 1.0f;
	
	public Weather_Wallpaper_Change(Context context){
		this.context=context;
		wall_manager = WallpaperManager.getInstance(context);
	}
	
/**
 * r_drawable must name a bitmap resource, since its drawable is cast to BitmapDrawable below.
 */
public void setWallPaper(int r_drawable){
	Log.v(tag,"setWallPaper------------------>");
	
	ContextWrapper contextWrapper=new ContextWrapper(this.context);
	Drawable drawable= contextWrapper.getWallpaper();
	Log.v(tag,"获取桌面壁纸--------------------->");

	Bitmap wall_bitmap=null;
	try {
		// The copy takes the wallpaper's intrinsic size. It keeps an alpha channel (ARGB_8888)
		// only when the drawable is not opaque; opaque wallpapers use the smaller RGB_565.
		wall_bitmap=Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity()!= PixelFormat.OPAQUE? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);
	} catch (OutOfMemoryError e) {
		if (wall_bitmap != null && !wall_bitmap.isRecycled())	wall_bitmap.recycle();
		// When memory runs out, the resource id is passed to ChangeWallpaperService under the
		// "drawableId" extra, and this method does nothing more.
		Intent localIntent = new Intent(this.context, ChangeWallpaperService.class);
		localIntent.putExtra("drawableId", r_drawable);
  		this.context.startService(localIntent);
  		return;
	}	
	
	Canvas canvas =	new Canvas(wall_bitmap);
	drawable.setBounds(0, 0,
			drawable.getIntrinsicWidth(),
			drawable.getIntrinsicHeight());
	drawable.draw(canvas);
	
	Log.v(tag, "r_drawable--------------->"+r_drawable);
	BitmapDrawable bmpDraw = (BitmapDrawable)this.context.getResources().getDrawable(r_drawable);
	Bitmap weather_bmp = bmpDraw.getBitmap();  
	
	
	BufferedOutputStream bos = null;
	try {
		// The unmodified wallpaper is saved at JPEG quality 90 before composing. A failed write is
		// only printed, and composing still goes ahead.
		bos = new BufferedOutputStream(new FileOutputStream(
				"/data/data/" + context.getPackageName() + "/source_Wallpaper.jpg"));
		wall_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		bos.flush();
		Log.v(tag, "sour_wallpaper------------>把当前手机桌面壁纸保存起来");
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} finally {
		try {
			if (bos != null) bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	 createWallBitmap(wall_bitmap, weather_bmp);
	
	// createWallBitmap normally recycles this bitmap already, and the isRecycled check keeps it
	// from being recycled twice.
	if(wall_bitmap != null && !wall_bitmap.isRecycled()) wall_bitmap.recycle();
}

/**
 * 合成当前桌面壁纸与天气图片
 */
public void createWallBitmap(Bitmap sourceBitmap, Bitmap backgroundBitmap ){
	Log.v(tag, "111--------------->合成图片开始");
	// If either bitmap is missing, nothing is composed and the wallpaper stays as it is.
	if(sourceBitmap == null || backgroundBitmap == null) return;
	
	int w = sourceBitmap.getWidth();
	int h = sourceBitmap.getHeight();
	int ww = backgroundBitmap.getWidth();
	int wh = backgroundBitmap.getHeight();
	Bitmap newb=null;
try {
	// The result is always RGB_565, so any transparency in the wallpaper copy is dropped.
	newb = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);     
	Canvas cv = new Canvas(newb);
	cv.drawBitmap(sourceBitmap, 0, 0, null);

	scaleWidth = 0.8f;
    scaleHeight = 0.8f;
    
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);
    
    // The matrix shrinks the weather picture with filtering; for example, a 200x200 picture
    // becomes 160x160.
    Bitmap resizeBmp = Bitmap.createBitmap(backgroundBitmap, 0, 0, ww, wh,matrix, true);	
	
	// The overlay's top-left corner sits at 15% of the width and 20% of the height. On a 480x800
	// wallpaper, the 160x160 overlay covers (72,160) to (232,320).
	int x = (int)(w*0.15);
	int y = (int)(h*0.2);
	
	cv.drawBitmap(resizeBmp, x, y, null);
	cv.save(Canvas.ALL_SAVE_FLAG);
	cv.restore();
} catch (OutOfMemoryError e) {
	// On OutOfMemoryError the source bitmap is recycled; the overlay belongs to the cached resource
	// drawable and stays.
	if(sourceBitmap != null && !sourceBitmap.isRecycled()) sourceBitmap.recycle();
	if(newb != null && !newb.isRecycled()) newb.recycle();
	return;
}

	try {
		// The static flag is raised before setWallpaper runs, and it stays true even if that call
		// throws IOException.
		ForecastWidget.isSetWallPaper = true;
		Log.v(tag,"setBitmap11---------------->把合成的图片设置为墙纸");
		context.setWallpaper(newb);

	} catch (IOException e) {
		e.printStackTrace();
	}
	// The caller's source bitmap is released on this success path as well, so callers must not use
	// it after this call.
	if(sourceBitmap != null && !sourceBitmap.isRecycled()) sourceBitmap.recycle();
	return ;
}

/**
 * Does the same as createWallBitmap.
 */
public void createWallBitmapTwo(Bitmap sourceBitmap, Bitmap backgroundBitmap ){
	// Scale, placement, the static flag and source recycling all copy createWallBitmap line for
	// line, so an edit to one must be mirrored in the other.
	Log.v(tag, "222--------------->合成图片开始");
	if(sourceBitmap == null || backgroundBitmap == null) return;

	int w = sourceBitmap.getWidth();
	int h = sourceBitmap.getHeight();
	int ww = backgroundBitmap.getWidth();
	int wh = backgroundBitmap.getHeight();
	 
	
	Bitmap newb=null;
try {
	
	newb = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);     
	Canvas cv = new Canvas(newb);
	cv.drawBitmap(sourceBitmap, 0, 0, null);

	scaleWidth = 0.8f;
    scaleHeight = 0.8f;
    
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);
    
    Bitmap resizeBmp = Bitmap.createBitmap(backgroundBitmap, 0, 0, ww, wh,matrix, true);	
	
	int x = (int)(w*0.15);
	int y = (int)(h*0.2);
	
	cv.drawBitmap(resizeBmp, x, y, null);
	cv.save(Canvas.ALL_SAVE_FLAG);
	cv.restore();
} catch (OutOfMemoryError e) {
	if(sourceBitmap != null && !sourceBitmap.isRecycled()) sourceBitmap.recycle();
	if(newb != null && !newb.isRecycled()) newb.recycle();
	return;
}
try {

	ForecastWidget.isSetWallPaper = true;
	Log.v(tag,"setBitmap22---------------->把合成的图片设置为墙纸");

	
	context.setWallpaper(newb);
	

} catch (IOException e) {
	e.printStackTrace();
}
if(sourceBitmap != null && !sourceBitmap.isRecycled()) sourceBitmap.recycle();

return ;
}
	
}
