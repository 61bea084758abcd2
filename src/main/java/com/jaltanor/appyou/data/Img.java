/*
 * Wraps a bitmap that comes from an app resource, a web download, an upload or an in-memory
 * bitmap, and draws it onto W surfaces as a rectangle, circle, blurred image or nine-patch.
 * Resource and web images are cached in a static Dict under "RES:<resource>" or "WIM:<picId>", so
 * create returns one shared instance per key; temporary images are never cached. Bitmaps are
 * decoded lazily on first draw or size query. A web image starts a download and shows a spinning
 * loader, which a static Anim keeps repainting until the bitmap arrives. Views attach and detach,
 * and the last detach recycles the bitmap and evicts the cache entry.
 */
package com.jaltanor.appyou.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.interfaces.WebIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.utils.W;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class Img {
	private int resId = 0;
	private Bitmap bitmap, blurredBitmap;
	private String id;
	/**
	 * Server id of a web image; stays empty for resource and temp images.
	 */
	private String picId = "";
	private String url = "";
	/**
	 * False means moderation is pending, and draw then adds a translucent overlay with a label.
	 */
	private boolean confirmed = true;
	/**
	 * Shader paints are built per bitmap, so they are nulled whenever the bitmap object is
	 * replaced.
	 */
	private Paint circlePaint, blurredCirclePaint;
	
	/**
	 * Views that use this image; once the list empties, detach destroys the image.
	 */
	private LinkedList<W> attachedViews = new LinkedList<W>();
	private NinePatchDrawable npDrawable;
	
	private boolean transculent; 
	private WebIT downloader;
	private Type type;
	
	private static Dict cache = new Dict();
	
	/**
	 * Shared scratch objects reused by every draw, avoiding allocation per frame.
	 */
	private static Rect rect = new Rect();
	private static RectF rectf = new RectF();
	private static Paint paintAlpha = new Paint();
	private static Paint loaderWhite = new Paint();
	private static Paint loaderGreen = new Paint();
	private static Paint loaderPink = new Paint();
	/**
	 * Current loader angle in degrees, written by loaderAnim on each tick.
	 */
	private static int loaderRotation;
	private static Matrix matrix = new Matrix(); 
	private static Text modPend1 = new Text( null, C.PINK, true );
	private static Text modPend2 = new Text( null, C.PINK, true );
	
	/**
	 * Style bits can be combined, e.g. STYLE_CIRCLE | STYLE_DP = 5 draws a circle sized in dp and
	 * centred on x,y.
	 */
	public static final int STYLE_CIRCLE = 1;
	public static final int STYLE_LEFT_TOP = 2;
	public static final int STYLE_DP = 4;
	public static final int STYLE_BLURRED = 8;
	
	/**
	 * Mode bits for create(resource, mode): TYPE_SOLID decodes as opaque, and TYPE_NINE_PATCH
	 * selects nine-patch drawing.
	 */
	public static final int TYPE_SOLID = 1;
	public static final int TYPE_NINE_PATCH = 2;

	static {
		loaderWhite.setColor( C.WHITE );
		loaderWhite.setStyle( Paint.Style.FILL );
		loaderGreen.setColor( C.GREEN );
		loaderGreen.setStyle( Paint.Style.STROKE );
		loaderPink.setColor( C.PINK );
		loaderPink.setStyle( Paint.Style.STROKE);

		// The label string must contain a newline, because index 1 is read.
		String modPending[] = C.S( R.string.moderation_pending ).split( Pattern.quote( "\n" ) );
		modPend1.setString( modPending[0] );
		modPend2.setString( modPending[1] );
	}

	/**
	 * For shutdown only: it recycles every cached bitmap and leaves the static cache and the
	 * loader list null.
	 */
	public static void closeClass() {
		loaderAnim.stop();
		loaderAnim = null;
		loadingPairs = null;
		
		for( String id : cache.keySet()) {
			if( ((Img)cache.get( id)).bitmap != null) ((Img)cache.get( id)).bitmap.recycle();
		}
		cache = null;
	}

	/**
	 * With useDpi on screens above 2 px per dp, decoding targets xhigh density. When C.maxMemory()
	 * is at most 16, low density is forced and overrides that choice. Opaque images decode as
	 * RGB_565 at half the memory of ARGB, with dithering on API 23 and below.
	 */
	private static Bitmap getRes( int res, boolean transculent, boolean useDpi ) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if( useDpi && C.dp( 1f ) > 2 ) options.inTargetDensity = DisplayMetrics.DENSITY_XHIGH;
		if( C.maxMemory() <= 16) options.inTargetDensity = DisplayMetrics.DENSITY_LOW;
		if( !transculent ) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			if( Build.VERSION.SDK_INT <= 23) options.inDither = true;
		}
		return BitmapFactory.decodeResource( C.resources(), res, options );
	}

	/**
	 * Draws a white disc or rectangle, then two open 270° arcs: an outer pink one at radius 7*dW
	 * that turns twice as fast as the inner green one at 4*dW. dW = sqrt(min(w,h)/16), so a 64×64
	 * box gives dW = 2, a pink radius of 14 and strokes 4 wide.
	 */
	public static void loader( Canvas canvas, float x, float y, float w, float h, boolean circle, float alpha ) {
		int intAlpha = Math.round( 255f * alpha );
		float dX = x + w/2f;
		float dY = y + h/2f;
		float dW = (float) Math.sqrt( Math.min( w, h ) / 16f );

		loaderWhite.setAlpha( intAlpha );
		if( circle ) canvas.drawCircle( dX, dY, Math.min( w, h ) /2f, loaderWhite );
		else canvas.drawRect( x, y, x + w, y + h, loaderWhite );
		rectf.left = dX - 7f * dW; 
		rectf.right = dX + 7f * dW;
		rectf.top = dY - 7f * dW; 
		rectf.bottom = dY + 7f * dW;
		loaderPink.setAlpha( intAlpha );
		loaderPink.setStrokeWidth( 2f * dW );
		canvas.drawArc( rectf, 2* loaderRotation, 270f, false, loaderPink );
		rectf.left = dX - 4f * dW; 
		rectf.right = dX + 4f * dW;
		rectf.top = dY - 4f * dW; 
		rectf.bottom = dY + 4f * dW;  
		loaderGreen.setAlpha( intAlpha );
		loaderGreen.setStrokeWidth( 2f * dW );
		canvas.drawArc( rectf, loaderRotation, 270f, false, loaderGreen );
	}

	private static Anim loaderAnim;
	private static ArrayList<PendingLoad> loadingPairs;
	static {
		loadingPairs = new ArrayList<PendingLoad>();
		// Each tick stores the angle and invalidates every attached view still waiting for a
		// download, so its loader spins. A pair is dropped after the invalidate that follows the
		// bitmap's arrival, which lets the real image draw, or once its view is detached. Pairs in
		// any other view state are kept.
		loaderAnim = new Anim( 0, 360f, 2000, true ) 
		{
			@Override
			protected void update(float progress) {
				loaderRotation = Math.round(progress);
				if( loadingPairs.size() > 0 ) {
					Iterator<PendingLoad> iter = loadingPairs.iterator();
					while( iter.hasNext()) {
						PendingLoad pair = iter.next();
						switch( pair.view.getState()) {
							case ATTACHED: 
								pair.view.invalidate();
								if( pair.image.bitmap != null) iter.remove();
								break;
							case DETACHED: 
								iter.remove();
						}
					}
				}
			}
		};
	}

	public enum Type { 
		 RESOURCE, RESOURCE_NP, WEBIMAGE, TEMP	
	};
	
	/**
	 * Instances come only from the create factories.
	 */
	protected Img() {}
	
	/**
	 * The mode bits apply only when the image is first created. A later call with the same
	 * resource but another mode gets the cached instance with its original flags.
	 */
	public static Img create( int resource, int mode ) {
		String id = C.SF( "RES:%d", resource);
		Img image = (Img)cache.get( id );
		if( image != null ) return image;
		
		
		image = new Img();
		image.type = (mode & TYPE_NINE_PATCH) == 0 ? Type.RESOURCE : Type.RESOURCE_NP;
		image.resId = resource;
		image.transculent = (mode & TYPE_SOLID ) == 0; 
		image.id = id;
		Img.cache.put( image.id, image);
		return image;
	}

	public static Img create( int resource ) {
		return create( resource, 0 );
	}

	/**
	 * Takes url as Object because a Dict value may not be a String; setUrl handles that case.
	 */
	private static Img create( Object url, String picId, boolean isAccepted ) {
		String id = C.SF( "WIM:%s", picId);
		Img img = (Img)cache.get( id );
		if( img != null ) return img;

		img = new Img();
		img.type = Type.WEBIMAGE;
		img.setUrl( url );
		img.picId = picId;
		img.confirmed = isAccepted;
		img.id = id;
		Img.cache.put( img.id, img);
		return img;
	}

	public static Img create( String url, String picId, boolean isAccepted ) {
		return create( (Object)url, picId, isAccepted );
	}

	public static Img create( String url ) {
		return create( (Object)url, url.replace( "http://", "" ), true);
	}

	public static Img create( Dict imageDict ) {
		// The image is confirmed only when the dict's "confirmed" value is exactly 1.
		return create( imageDict.get("url"), imageDict.getString( "id" ), imageDict.getInt( "confirmed" ) == 1 );
	}

	/**
	 * A temp image has no id, so destroy never touches the cache for it.
	 */
	public static Img create( Bitmap bitmap ) {
		Img image = new Img();
		image.type = Type.TEMP;
		image.bitmap =  bitmap;
		return image;
	}
	
	/**
	 * A null or non-String url becomes empty. A url not starting with "http" (which also covers
	 * https) is treated as relative and prefixed with C.webpageUrl(), e.g. "img/a.jpg" becomes
	 * webpageUrl + "img/a.jpg".
	 */
	private void setUrl( Object url ) {
		if( url == null || ( url instanceof String ) == false ) {
			this.url = "";
			return;
		}
		this.url = (String)url;
		if( !this.url.startsWith("http") ) this.url = C.SF("%s%s", C.webpageUrl(), this.url );
	}
	
	/**
	 * Returns an uncached TEMP image with its own bitmap copy; the bitmap must already be loaded.
	 */
	public Img copy() {
		return Img.create( copyBitmap() );
	}
	
	private Bitmap copyBitmap() {
		// getConfig can return null, and ARGB_8888 is then used; the copy keeps the source's
		// mutability.
		return bitmap.copy( bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, bitmap.isMutable()); 
	}
	
	/**
	 * Ignores duplicate views and returns this for chaining.
	 */
	public Img attach( W attachedView ) {
		if( ! attachedViews.contains(attachedView) ) attachedViews.add( attachedView );
		return this;
	}

	public void detach( W attachedView ) {
		attachedViews.remove( attachedView );
		// Runs even if the view was never attached, so detaching from an empty list also destroys.
		if( attachedViews.size() == 0 ) destroy();
	}
	
	public void destroyTemp() {
		if( type == Type.TEMP ) destroy();
	}
	
	/**
	 * The cache entry is evicted only when a bitmap exists, so the next create with that key
	 * builds a fresh instance. A running download is cancelled either way, and callbacks then see
	 * a null downloader and stop.
	 */
	private void destroy() {
		if( bitmap != null ) {
			if( id != null && cache != null ) cache.remove( id );
			bitmap.recycle();
			bitmap = null;
			npDrawable = null;
			circlePaint = null;
			blurredCirclePaint = null;
			if( blurredBitmap != null) {
				blurredBitmap.recycle();
				blurredBitmap = null;
			}
		}
		if( downloader != null ) {
			downloader.cancel();
			downloader = null;
		}
	}
	
	protected void finalize() throws Throwable
	{
		destroy();
	    super.finalize();
	}

	public Type getType() {
		return type;
	}
	
	public String getPicId() {
		return picId;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * && binds tighter than ||, so a RESOURCE_NP image is decoded again on every call, while
	 * RESOURCE decodes only once. It returns 0 for a web image not yet downloaded.
	 */
	public float getW() {
		if( bitmap == null && type == Type.RESOURCE || type == Type.RESOURCE_NP) {
			bitmap = getRes( resId, transculent,  type == Type.RESOURCE );
			npDrawable = null;
			circlePaint = null;
			blurredCirclePaint = null;
		}
		return bitmap != null ? bitmap.getWidth() : 0;
	}

	public float getH() {
		if( bitmap == null && type == Type.RESOURCE || type == Type.RESOURCE_NP) {
			bitmap = getRes( resId, transculent,  type == Type.RESOURCE );
			npDrawable = null;
			circlePaint = null;
			blurredCirclePaint = null;
		}
		return bitmap != null ? bitmap.getHeight() : 0;
	}

	/**
	 * Registers each (image, view) pair once so the loader animation repaints that view, and
	 * starts at most one download per image. On success the bitmap is centre-cropped to a
	 * webImageSize square. On failure the error is reported and the same downloader reconnects
	 * after 10 seconds, unless destroy has nulled it.
	 */
	private void download( final W reportTo ) {
		boolean needsDownload = true;
		for( PendingLoad pair : loadingPairs) {
			if( pair.image == this && pair.view == reportTo) {
				needsDownload = false;
				break;
			}
		}
		if( needsDownload) loadingPairs.add( new PendingLoad( this, reportTo));
		if( downloader != null ) return;
		downloader = new WebIT( url );
		downloader.connect( new WebIT.ImageHandler() {
			@Override
			public void action( Status status, Bitmap bitmap) {
				// A null downloader means destroy ran after the request, so the result is
				// discarded.
				if( downloader == null ) return;
				if( status.isOk() ) {
					downloader = null;
					Img.this.bitmap = bitmap;
					resize( C.webImageSize(), C.webImageSize() );
				} else {
					handleDownloadError(status);
					C.runDelayed( 10000L, new Runnable() {
						@Override
						public void run() {
							if( downloader != null ) downloader.connect();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Has no loader registration and no retry; the handler gets the final status, but is never
	 * called if a download is already running.
	 */
	public void download( final LoadHandler loadHandler ) {
		if( downloader != null ) return;
		downloader = new WebIT( url );
		downloader.connect( new WebIT.ImageHandler() {
			@Override
			public void action( Status status, Bitmap bitmap ) {
				if( status.isOk() ) {
					Img.this.bitmap = bitmap;
					resize( C.webImageSize(), C.webImageSize() );
				} else {
					handleDownloadError(status);
				}
				// Cleared only after handleDownloadError, which reads downloader.curl().
				downloader = null;
				loadHandler.status( status );
			}
		});
	}
	
	/**
	 * A missing URL is only logged to stats, and no internet shows a wait prompt. Any other error
	 * shows a generic retry alert, or in sandbox mode the detailed message with the request, and
	 * is reported to stats.
	 */
	private void handleDownloadError( Status status ) {
		if( status.isCustomError( Status.CUSTOM_ERROR.NO_URL) ) {
			StatsIT.reportProcess( "DB-ERROR", C.SF( "No URL for image: <%s> <%s>", picId, url ) );
			return;
		}
		if( status.isCustomError( Status.CUSTOM_ERROR.NO_INTERNET ) ) {
			C.waitFor( C.S( R.string.check_internet ) );
			return;
		}
		
		String errorId = C.SF( "Img Error - %s - CURL ( %s )", status.toString(), downloader.curl() );
		if( !C.SANDBOX_MODE ) Alert.info( C.S( R.string.error_retry ) );
		else {
			Alert.info( errorId );
			C.LOG(errorId);
		}
		StatsIT.reportProcessWoMe( "ERROR", errorId );
	}
	
	public abstract static class LoadHandler {
		protected abstract void status( Status status );
	}

	/**
	 * Sends the current bitmap. On success the image takes the server's url, id and confirmed
	 * flag, is cropped to web size, becomes a WEBIMAGE and is cached under its new WIM key. Errors
	 * reach the handler through finished.
	 */
	public void upload( final LoadHandler loadHandler ) {
		new SiteIT( SiteIT.ACTION.UPLOAD_PICTURE, Img.this.bitmap) {
			@Override
			protected void finished( Status status) {
				if( status.isError() ) loadHandler.status( status );
			}
			@Override
			protected void answer( Object resultData ) {
				Dict data = (Dict)resultData;
				Img.this.setUrl( data.get("url") );
				Img.this.picId = data.getString( "id" );
				Img.this.confirmed = data.getInt( "confirmed" ) == 1;
				Img.this.resize( C.webImageSize(), C.webImageSize() );
				Img.this.type = Type.WEBIMAGE;
				Img.this.id = C.SF( "WIM:%s", Img.this.picId);
				Img.cache.put( Img.this.id, Img.this);
				loadHandler.status( Status.ok());
			}
		};
	}

	/**
	 * x,y here is the top-left corner. A missing bitmap is decoded for resources, skipped for
	 * TEMP, and for WEBIMAGE triggers a download and a fully opaque loader instead of the image.
	 */
	private void draw( W surface, float x, float y, float w, float h, boolean isCircle, float alpha, boolean blurred )
	{
		if( !C.appIsRunning() ) return;
		int intAlpha = Math.round( 255f * alpha );
		float min = Math.min( w, h);
		float r = min / 2f;
		if( bitmap == null ) {
			switch( type) {
				case TEMP: return;
				case RESOURCE: 
				case RESOURCE_NP:
					bitmap = getRes( resId, transculent, type == Type.RESOURCE );
					npDrawable = null;
					break;
				case WEBIMAGE: download( surface ); loader( surface.getCanvas(), x, y, w, h, isCircle, 1f ); return;
			}
			circlePaint = null;
			blurredCirclePaint = null;
		}
		Bitmap drawBitmap = bitmap;
		if( blurred ) {
			// Builds the blur once: the full bitmap is copied, the original is shrunk to 10×10 and
			// kept as blurredBitmap, then the copy is restored. Stretching the 10×10 bitmap at
			// draw time gives the blur.
			if( blurredBitmap == null ) {
				Bitmap temp = copyBitmap();
				resize( 10, 10 );
				blurredBitmap = bitmap;
				bitmap = temp;
				circlePaint = null;
			}
			drawBitmap = blurredBitmap;
		}
		switch( type ) {
			case TEMP:
			case RESOURCE:
			case WEBIMAGE:
				if( !isCircle ) {
					rect.left = (int)x; rect.right = (int)(x + w); 
					rect.top = (int)y; rect.bottom = (int)(y + h);
					if( alpha == 1f) surface.getCanvas().drawBitmap( drawBitmap, null, rect, null );
					else {
						paintAlpha.setAlpha( intAlpha );
						surface.getCanvas().drawBitmap( drawBitmap, null, rect, paintAlpha );
					}
					// Unconfirmed web images get a 50% white wash and two label lines of size
					// w/10, just above and below the centre.
					if( type == Type.WEBIMAGE && !confirmed) {
						surface.getCanvas().drawRect( rect, V.WHITE_50 );
						modPend1.setSize( w/10f ).draw( surface, x + w/2f, y + h/2f - w/10f );
						modPend2.setSize( w/10f ).draw( surface, x + w/2f, y + h/2f + w/10f );
					}
				} else {
					Paint paint = null; 
					if( !blurred ) {
						if( circlePaint == null) {
							circlePaint = new Paint();
						    circlePaint.setAntiAlias( true );
						    circlePaint.setShader( new BitmapShader( drawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
						}
						paint = circlePaint;
					} else {
						if( blurredCirclePaint == null) {
						    blurredCirclePaint = new Paint();
						    blurredCirclePaint.setAntiAlias( true );
						    blurredCirclePaint.setShader( new BitmapShader( drawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
						}
					    paint = blurredCirclePaint;
					}
					// The shader is scaled to a min×min square at x,y, so the circle shows the
					// whole image. For a 100×60 box this gives a 60 px circle at the left of the
					// box.
					matrix.reset();
				    matrix.setScale( min/drawBitmap.getWidth(), min/drawBitmap.getHeight() );
				    matrix.postTranslate( x, y );
				    paint.getShader().setLocalMatrix( matrix );
					surface.getCanvas().drawCircle( x + r, y+ r, r, paint );
				} 
				break;
			case RESOURCE_NP:
				if( npDrawable == null) {
					byte[] chunk = drawBitmap.getNinePatchChunk();
					// A bitmap without nine-patch data cannot be drawn as a nine-patch and stops
					// with an Error.
					if( chunk == null ) throw new Error( "Fatal error! Simple bitmap used as Nine-patch!");
					npDrawable = new NinePatchDrawable( C.resources(), drawBitmap, chunk, new Rect(), null);
				}
				npDrawable.setBounds(  (int)x, (int)y,  (int)(x+w), (int)(y+h) );
				npDrawable.draw( surface.getCanvas() );
				break;
		}
	}
	
	/**
	 * x,y is the centre, as in the next overload.
	 */
	public void draw( W surface, float x, float y, float w, float h, float alpha ) {
		draw( surface,  x - w/2f, y - h/2f,  w, h, false, alpha, false );
	}
	
	public void draw( W surface, float x, float y, float w, float h ) {
		draw( surface,  x - w/2f, y - h/2f,  w, h, false, 1f, false );
	}

	/**
	 * Coordinates are centred unless STYLE_LEFT_TOP is set; with mode 0, x=100 and w=40 give a
	 * left edge of 80. STYLE_DP then converts all four values from dp, after centring.
	 */
	public void draw( W surface, float x, float y, float w, float h, int mode, float alpha  ) {
		if( (mode & STYLE_LEFT_TOP) == 0 ) {
			x = x - w/2f;
			y = y - h/2f;
		}
		if( (mode & STYLE_DP) != 0) {
			x = C.dp(x);
			y = C.dp(y);
			w = C.dp(w);
			h = C.dp(h);
		}
		draw( surface,  x, y,  w, h, (mode & STYLE_CIRCLE) != 0, alpha, (mode & STYLE_BLURRED) != 0 );
	}

	public void draw( W surface, float x, float y, float w, float h, int mode) {
		draw( surface, x, y, w, h, mode, 1 );
	}

	
	/**
	 * Scales to cover the target while keeping the aspect ratio, then centre-crops. Resizing
	 * 200×100 to 50×50 gives ratio 2 > 1, scaleW = ceil(2*50) = 100 and gap = 25, so columns 25 to
	 * 75 of the 100×50 scale are kept. Resizing 100×200 instead scales to 50×100 with crop = 25
	 * from the top. Intermediate bitmaps are recycled unless createBitmap returned the same
	 * object.
	 */
	public Img resize( int width, int height  ) {
		if( bitmap == null ) return this;
	    float originalW = bitmap.getWidth();
	    float originalH = bitmap.getHeight();
	    float scaleW = width;
	    float scaleH = height;
	    float gap = 0;
	    float crop = 0;
	    if ( originalW/originalH > scaleW/scaleH ) {// oryginał jest szerszy
	        scaleW = (float)Math.ceil( originalW/originalH * scaleH );
	        gap = Math.max( 0, (scaleW - width) / 2f );
	    } else {
	        scaleH = (float)Math.ceil( scaleW / (originalW/originalH) );
	        crop = Math.max( 0, (scaleH - height) / 2f );
	    }
	    // Rejects sizes whose rounded offset would push the crop window outside the scaled bitmap.
	    if( Math.round(gap) + width > scaleW || Math.round(crop) + height > scaleH ) 
	    	throw new IllegalArgumentException( C.SF( "Img resize failed (ow:%f, oh:%f, w:%d, h:%d)", originalW, originalH , width, height ));
		Matrix matrix = new Matrix();
		matrix.postScale( scaleW/originalW, scaleH/originalH );
		Bitmap scaledBitmap = Bitmap.createBitmap( bitmap, 0, 0, (int)originalW, (int)originalH, matrix, false);
		if( bitmap != scaledBitmap ) bitmap.recycle();
		Bitmap newBitmap =  Bitmap.createBitmap( scaledBitmap, Math.round(gap), Math.round(crop), width, height);
		if( scaledBitmap != newBitmap ) scaledBitmap.recycle();
		bitmap = newBitmap;
	    return this;
	}
	
	/**
	 * Draws the source rectangle from (startX,startY) to (finishX,finishY), stretched into a new
	 * newWidth×newHeight ARGB bitmap that replaces the old one.
	 */
	public void cut( int newWidth, int newHeight, int startX, int startY, int finishX, int finishY ) {
		Bitmap newBitmap = Bitmap.createBitmap( newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		rect.set( startX, startY, finishX, finishY );
		rectf.set( 0, 0, newWidth, newHeight);
		canvas.drawBitmap( bitmap, rect, rectf, null);
		if( bitmap != newBitmap ) bitmap.recycle();
		bitmap = newBitmap;
	}

	/**
	 * Returns the internal bitmap itself, which may be null and is recycled by a later destroy,
	 * resize or cut.
	 */
	public Bitmap extractImage() {
		return bitmap;
	}
	
	/**
	 * Pairs an image that is downloading with a view to repaint until it arrives.
	 */
	private static class PendingLoad {
		Img image;
		W view;
		public PendingLoad( Img image, W view)
		{
			this.image = image;
			this.view = view;
		}
	}
}
