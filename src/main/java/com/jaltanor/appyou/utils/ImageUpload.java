/*
 * Lets the user pick an image from the gallery, the camera or a third source opened by
 * uploadFromFacebook, then loads it, scales it down, turns it upright, optionally sends it through
 * a crop screen and hands it to a Delegate. The constructor sets the static current to itself and
 * then shows the source chooser, either right away or after a yes on a browser screen. Gallery and
 * camera picks are started with request codes 15301 and 15302, and their results arrive outside
 * this class. imageResult takes the picked Uri, or null for a camera shot, which it reads from the
 * temp file.
 */
package com.jaltanor.appyou.utils;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.vc.common.BrowserVC;
import com.jaltanor.appyou.vc.common.ImageCropVC;

import java.io.File;
import java.io.IOException;

public class ImageUpload {
	/**
	 * Instance waiting for an activity result. It is reset to null only while it still points at
	 * the instance being finished, so an older upload ending can't clear a newer one.
	 */
	public static ImageUpload current = null;
	
	public interface Delegate {
		void saveImage(Img img);
	}
	private Delegate delegate;
	
	private boolean crop;
	
	public ImageUpload(Delegate delegate) {
		this(true, delegate);
	}
	public ImageUpload(boolean crop, Delegate delegate) {
		this.delegate = delegate;
		this.crop = crop;
		current = this;
		
		// Acts only on a yes answer. Buttons are built as cancel, gallery, camera so that their
		// indexes match the switch below, and a Facebook button is appended as index 3 only when
		// FaceIT has an access token.
		BrowserVC.Delegate browserDelegate = new BrowserVC.Delegate() {
			public void browserDialogResult(boolean yes) {
				if(!yes)return;
				
				ME.setUploadNoticeShowed(true);
				
				String[] btns = new String[]{
					C.S(R.string.cancel),
					C.S(R.string.my_photos),
					C.S(R.string.camera)
				};
				
				if(FaceIT.getAccessToken() != null) {
					btns = new String[]{
						btns[0], btns[1], btns[2], "Facebook"
					};
				}
				
				Alert.custom(C.S(R.string.choose_image_source), "", btns, new Alert.ButtonHandler() {
					public void action(int index) {
						// Index 0 (cancel) does nothing and leaves current pointing at this
						// instance.
						switch(index) {
							case 1: uploadFromGallery(); break;
							case 2: uploadFromCamera(); break;
							case 3: uploadFromFacebook(); break;
						}
					}
				});
			}
		};
		
		// When ME.isUploadNoticeShowed() is true, the browser step is skipped by calling the
		// delegate with yes directly. A no from the browser screen ends the flow with current
		// still set.
		if(ME.isUploadNoticeShowed()) {
			browserDelegate.browserDialogResult(true);
		}
		else {
			C.open(VC.ID.BROWSER, new BrowserVC.Params(C.S(R.string.pics_upload_legal), "dn.image|cms|redAlertPictureUpload", browserDelegate), new VC.Conf() {
				public void configure(VC vc) {
					vc.requiresNavBar = true;
				}
			});
		}
	}
	
	private void uploadFromGallery() {
		// On refusal current is cleared, so no instance is left waiting for a result that never
		// comes.
		Perm.request(Perm.STORAGE, new Perm.Handler() {
			public void result(boolean success) {
				if(success) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					C.activity().startActivityForResult(intent, 15301);
				}
				else if(ImageUpload.this == current) {
					current = null;
				}
			}
		});
	}
	
	private void uploadFromCamera() {
		Perm.request(Perm.STORAGE, new Perm.Handler() {
			public void result(boolean success) {
				if(success) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its photo to the temp file through a FileProvider content
					// Uri. getUriForFile throws if this authority isn't declared for the app.
					Uri sharedImgUri = FileProvider.getUriForFile(C.activity(), "com.jaltanor.appyou.provider", getTempFile());
					intent.putExtra(MediaStore.EXTRA_OUTPUT, sharedImgUri);
					C.activity().startActivityForResult(intent, 15302);
				}
				else if(ImageUpload.this == current) {
					current = null;
				}
			}
		});
	}
	
	private void uploadFromFacebook() {
		C.open(VC.ID.FB_ALBUM, new VC.Conf() {
			public void configure(VC vc) {
				vc.requiresNavBar = true;
			}
		});
	}
	
	/**
	 * Uses a folder named after the package on external storage, created on first use. Every
	 * camera shot reuses the same file name, so each one overwrites the last.
	 */
	private File getTempFile() {
		File photo = new File(Environment.getExternalStorageDirectory(), C.activity().getPackageName());
		if(!photo.exists()) {
			photo.mkdir();
		}
		return new File(photo, "appyou_temp.jpg");
	}
	
	public void imageResult(Uri imageUri) {
		File tempFile = null;
		String imgPath;
		int orientation;
		
		// A null Uri means the camera path: the rotation comes from the photo's EXIF data instead
		// of the media store.
		if(imageUri == null) {
			tempFile = getTempFile();
			imgPath = tempFile.getPath();
			
			// If EXIF can't be read, the orientation stays normal. The switch turns EXIF codes
			// into degrees, and every other code, flips included, becomes 0.
			orientation = ExifInterface.ORIENTATION_NORMAL;
			try {
				ExifInterface exifInterface = new ExifInterface(imgPath);
				orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}catch(IOException e){}
			
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90: orientation = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: orientation = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: orientation = 270; break;
				default: orientation = 0; break;
			}
		}
		else {
			// A Uri the media store can't answer (no cursor, no row, no column) gives no path and 0
			// degrees, and the load error below.
			String[] path = new String[]{ MediaStore.Images.ImageColumns.DATA };
			Cursor cursor = C.activity().getContentResolver().query(imageUri, path, null, null, null);
			imgPath = null;
			if(cursor != null) {
				if(cursor.moveToFirst() && cursor.getColumnIndex(path[0]) >= 0) imgPath = cursor.getString(cursor.getColumnIndex(path[0]));
				cursor.close();
			}
			
			path = new String[]{ MediaStore.Images.ImageColumns.ORIENTATION };
			cursor = C.activity().getContentResolver().query(imageUri, path, null, null, null);
			orientation = 0;
			if(cursor != null) {
				if(cursor.moveToFirst() && cursor.getColumnIndex(path[0]) >= 0) orientation = cursor.getInt(cursor.getColumnIndex(path[0]));
				cursor.close();
			}
		}
		
		// The first decode reads only the size. At 90 or 270 degrees the stored width becomes the
		// upright height.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		int h = options.outHeight;
		if(orientation == 90 || orientation == 270) {
			h = options.outWidth;
		}
			
		// Halves until the height is under 800: 3000 gives 1500, then 750, so the scale is 4. A
		// height of 0 (file not readable) keeps the scale at 1.
		int scale = 1;
		while(h >= 800) {
			h/= 2;
			scale *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		
		Bitmap source = BitmapFactory.decodeFile(imgPath, options);
		// This return leaves current set and the temp file in place.
		if(source == null) {
			Alert.info(C.S(R.string.image_load_error));
			return;
		}
		
		Matrix orientationFix = new Matrix();
		orientationFix.postRotate(orientation);
		// createBitmap can return source itself when nothing changes, so source is recycled only
		// when a new bitmap was made.
		Bitmap result = Bitmap.createBitmap(source, 0,0, source.getWidth(), source.getHeight(), orientationFix, true);
		if(source != result)source.recycle();
		
		if(tempFile != null) {
			tempFile.delete();
		}
		
		Img img = Img.create(result);
		
		// With crop, the delegate is reached later from the crop screen's callback, which holds
		// this instance directly. Without crop, it is called at once.
		if(this.crop) {
			C.open(VC.ID.IMAGE_CROP, new ImageCropVC.Params(img, new ImageCropVC.Delegate() {
				public void imageCropResult(Img img) {
					saveImage(img);
				}
			}), new VC.Conf() {
				public void configure(VC vc) {
					vc.requiresNavBar = true;
				}
			});
		}
		else {
			saveImage(img);
		}
		
		// Runs before any crop finishes, so a new upload can start while the crop screen is open.
		if(this == current)current = null;
	}
	
	public void saveImage(Img img) {
		delegate.saveImage(img);
	}
}
