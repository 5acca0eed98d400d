/*
 * Runs a full-screen camera magnifier. It opens the device camera and hands it to the CameraView,
 * then wires buttons for rotate, capture, flash, freeze, colour filter and options, plus a zoom
 * slider. Rotation, zoom, torch, colour effect, the exit-dialog answer and a destroy counter are
 * kept in a GameOption. That object is read from save_file.bin on resume and written on stop and
 * destroy. Captures are saved as JPEG files under the app's external files folder, either from the
 * camera's picture callback or, while frozen, from the frozen bitmap. A static instance lets the
 * Handler subclasses and decodeAndRotate reach the current activity, so onCreate must set it
 * before any of them run.
 */
package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.z.a_2;
import com.obdeto.magnifierqr.zoomer.scanner.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class MagnifierActivity extends Activity {
	ImageButton rotateButton;
	ImageButton shotButton;
	ImageButton flashButton;
	ImageButton freezeButton;
	ImageButton optionButton;
	ImageButton filterButton;
	SeekBar zoomSlider;
	TextView zoomText;
	ZoomImageView freezeView;
	/**
	 * makeFolder and buildFilePath append this to a root path; its leading slash is what separates
	 * it from that root.
	 */
	static String folderName = "/Magnifier";
	/**
	 * Set only by takePictureOrSave; PictureTakenCallback, the failure branch of takePictureOrSave
	 * and releaseCamera clear it.
	 */
	boolean capturing = false;
	/**
	 * Static, so it keeps pointing at the view of whichever instance ran onCreate last;
	 * restoreState and syncStateFromCamera read it.
	 */
	public static CameraView cameraView;
	/**
	 * Non-null only between callback b of loadInterstitialAd storing it and callback d in
	 * toggleFreeze clearing it; toggleFreeze treats null as "freeze at once".
	 */
	private a_2 interstitialAd;
	/**
	 * Message 0 opens the preference screen on the current instance; other codes are ignored.
	 */
	static class PreferenceHandler extends Handler {
		public void handleMessage( Message msg ) {
			switch( msg.what ) {
			case 0:
				instance.openPreferences();
				break;
			}
		}
	}
	/**
	 * Posts a message instead of calling openPreferences directly, so the screen opens when the
	 * handler processes its queue rather than inside the click.
	 */
	public void requestPreferences() {
		preferenceHandler.sendEmptyMessage( 0 );
	}
	private static Handler preferenceHandler = new PreferenceHandler();
	/**
	 * Message 0 shows the exit dialog on the current instance; onBackPressed sends it.
	 */
	static class DialogHandler extends Handler {
		public void handleMessage( Message msg ) {
			switch( msg.what ) {
			case 0:
				instance.showExitDialog();
				break;
			}
		}
	}
	private static Handler dialogHandler = new DialogHandler();
	/**
	 * Null when no camera is open or Camera.open failed; every button listener and the zoom slider
	 * return early on null.
	 */
	public Camera camera = null;
	/**
	 * False while the picture is frozen; toggleFreeze and onBackPressed branch on it.
	 */
	boolean previewing = true;
	/**
	 * The flash state this activity last requested, which drives the cycle in cycleFlashMode; only
	 * the torch case is mirrored into state.torch by setFlashOff and setFlashTorch.
	 */
	enum FlashMode {
		FLASH_MODE_OFF,
		FLASH_MODE_ON,
		FLASH_MODE_TORCH,
	};
	FlashMode flashMode = FlashMode.FLASH_MODE_OFF;
	/**
	 * Non-null makes takePictureOrSave save this bitmap instead of using the camera; in this class
	 * showFrozenImage sets it and clearFrozenImage clears it.
	 */
	Bitmap frozenBitmap = null;
	GameOption state = new GameOption();
	/**
	 * Holds two preferences, which loadPreferences rereads on every resume.
	 */
	class Settings {
		boolean keepScreenOn = false;
		boolean showRotateButton = true;
	};
	Settings settings = new Settings();
	static MagnifierActivity instance;
	Camera.PictureCallback pictureCallback = new PictureTakenCallback();
	/**
	 * checkCameraCapabilities sets these two flags to true, and nothing in this class sets them
	 * back to false.
	 */
	boolean supportsOnFlash = false;
	boolean supportsTorch = false;
	/**
	 * The effect currently on the camera: 0 none, 1 negative, 2 mono; state.colorEffect is the
	 * saved copy.
	 */
	int colorEffect = 0;
	/**
	 * Held only while keepScreenOn is set, from acquireWakeLock until releaseWakeLock; null
	 * otherwise.
	 */
	PowerManager.WakeLock wakeLock = null;
	/**
	 * Reads only when the file has bytes; a missing file, an empty file or a read error leaves
	 * state with its current values.
	 */
	private void loadState() {
		try {
			FileInputStream inputStream = openFileInput( "save_file.bin" );
			if( inputStream.available() != 0 ) {
				state.load( new DataInputStream( inputStream ) );
			}
		} catch( Exception e ) {
		}
	}
	/**
	 * Maps state.colorEffect 1 to "negative" and 2 to "mono". Any other value, 0 included, leaves
	 * both the camera effect and colorEffect as they are. colorEffect changes only if
	 * getParameters succeeds.
	 */
	void applySavedColorEffect() {
		switch( state.colorEffect ) {
		case 1:
			try {
				Camera.Parameters params = this.camera.getParameters();
				params.setColorEffect("negative");
				this.colorEffect = 1;
				this.camera.setParameters(params);
			} catch( Exception e ) {
			}
			break;
		case 2:
			try {
				Camera.Parameters params = this.camera.getParameters();
				params.setColorEffect("mono");
				this.colorEffect = 2;
				this.camera.setParameters(params);
			} catch( Exception e ) {
			}
			break;
		}
	}
	/**
	 * Rotation and zoom go to the camera view here; torch and colour effect are applied later by
	 * checkCameraCapabilities.
	 */
	private void restoreState() {
		loadState();
		cameraView.set_view_rotate( state.rotation );
		cameraView.set_view_zoom_only_value( state.zoom );
	}
	/**
	 * Overwrites save_file.bin in private app storage; any exception is caught and ignored.
	 */
	private void saveState() {
		try {
			FileOutputStream fileOutputStream = openFileOutput( "save_file.bin", Context.MODE_PRIVATE );
			state.save( new DataOutputStream( fileOutputStream ) );
		} catch( Exception e ) {
		}
	}
	/**
	 * File.mkdir creates only the last path level and returns false if it already exists; the
	 * result is not checked.
	 */
	public static void makeFolder( String rootPath ) {
		File folder = new File( rootPath + folderName );
		folder.mkdir();
	}
	/**
	 * Copies the view's current rotation and zoom into state before saving, so the next
	 * restoreState can reapply them.
	 */
	private void syncStateFromCamera() {
		state.rotation = cameraView.get_view_rotate();
		state.zoom = cameraView.get_view_zoom();
		saveState();
	}
	public static void scanMediaFile( String mediaFilePath, Context context ) {
		Intent intent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
		Uri uri = Uri.parse( "file://" + mediaFilePath );
		intent.setData( uri );
		context.sendBroadcast( intent );
	}
	/**
	 * Any failure to start the activity, such as no app handling the market scheme, is ignored.
	 */
	private void openMarket() {
		try {
			String url = "market://details?id=com.example.zoomapp";
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( url ) );
			startActivity( intent );
		} catch( Exception e ) {
		}
	}
	private void showExitDialog() {
		showDialog( 1 );
	}
	/**
	 * Uses request code 1; onActivityResult only calls super, and the changed settings are picked
	 * up by loadPreferences in onResume.
	 */
	private void openPreferences() {
		startActivityForResult( new Intent().setClass( this, PreferenceActivi.class ), 1 );
	}
	/**
	 * The defaults match the Settings initialisers: the screen may sleep and the rotate button is
	 * shown.
	 */
	private void loadPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
		settings.keepScreenOn = preferences.getBoolean( "option_keep_screen_on", false );
		settings.showRotateButton = preferences.getBoolean( "option_show_rotate_button", true );
	}
	class RotateClickListener implements View.OnClickListener {
		public void onClick( View v ) {
			if( camera == null )
				return;
			rotateView();
		}
	};
	class ShotClickListener implements View.OnClickListener {
		public void onClick( View v ) {
			if( camera == null )
				return;
			takePictureOrSave();
		}
	};
	/**
	 * Saves the captured bytes, first rotated by the view rotation and re-encoded, falling back to
	 * the raw bytes, then restarts the preview, which the camera stops in order to take a picture.
	 */
	class PictureTakenCallback implements Camera.PictureCallback {
		public void onPictureTaken( byte[] data, Camera c ) {
			boolean succeeded = false;
			try {
				String root = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();

				MagnifierActivity.makeFolder( root );
				String nameOnly = buildPictureName();
				String pathname = buildFilePath( root, nameOnly );
				File attempt = new File( pathname );
				// viewRotate is passed on to Matrix.postRotate, which takes degrees.
				succeeded = saveRotatedJpeg( attempt, data, cameraView.viewRotate );
				if( !succeeded ) {
					// Same path, so whatever the failed rotated write left is replaced by the
					// camera's own JPEG bytes.
					succeeded = writeBytes( attempt, data );
				}
				showSaveResult( pathname, succeeded );
				if( succeeded )
					scanMediaFile( pathname, MagnifierActivity.this );
				camera.startPreview();
			} catch( Exception e ) {
				// Restarted on the error path too, or the view would stay on the stopped preview.
				camera.startPreview();
			}
			// Cleared once the callback has run, or when takePicture throws or the camera is
			// released. Until then, shutter and flash taps are ignored.
			capturing = false;
		}
	};
	public void takePictureOrSave() {
		// If paused, save the still.
		if( frozenBitmap != null ) {
			savePicture();
			playShutterSound();
			return;
		}
		if( capturing || camera == null )
			return;
		// Set before the call, so a tap arriving while takePicture is running is refused.
		capturing = true;
		try {
			// Actually get a picture.
			camera.takePicture( null, null, null, pictureCallback );
		} catch( Exception e ) {
			// No callback follows a failed takePicture, so the flag is cleared and the preview
			// restarted here.
			capturing = false;
			camera.startPreview();
		}
	}
	/**
	 * MediaActionSound exists from API level 16, which is what the NewApi suppression covers.
	 */
	@SuppressLint("NewApi")
	void playShutterSound() {
			new MediaActionSound().play( MediaActionSound.SHUTTER_CLICK );
	}
	/**
	 * Writes frozenBitmap as a quality-100 JPEG to the Magnifier folder and reports the outcome;
	 * only a successful write is sent to the media scanner.
	 */
	void savePicture() {
		String root = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
		MagnifierActivity.makeFolder( root );
		String nameOnly = buildPictureName();
		String pathname = buildFilePath( root, nameOnly );
		boolean writeSucceeded = false;
		File attemptFile = new File( pathname );
		try( FileOutputStream fileStream = new FileOutputStream( attemptFile ) ) {
			frozenBitmap.compress( Bitmap.CompressFormat.JPEG, 100, fileStream );
			fileStream.flush();
			fileStream.close();
			writeSucceeded = true;
		} catch( Exception e ) {
		}
		showSaveResult( pathname, writeSucceeded );
		if( writeSucceeded ) {
			scanMediaFile( pathname, this );
		}
	}
	/**
	 * Returns true only when the whole array was written and flushed; the second close by
	 * try-with-resources has no effect on an already closed FileOutputStream.
	 */
	private boolean writeBytes( File file, byte[] data ) {
		boolean writeSucceeded = false;
		try( FileOutputStream fileStream = new FileOutputStream( file ) ) {
			fileStream.write( data );
			fileStream.flush();
			fileStream.close();
			writeSucceeded = true;
		} catch( Exception e ) {
		}
		return writeSucceeded;
	}
	/**
	 * Returns false when decoding, rotating or writing fails, so PictureTakenCallback can fall
	 * back to writeBytes.
	 */
	private boolean saveRotatedJpeg( File file, byte[] data, float rotation ) {
		boolean writeSucceeded = false;
		try {
			Bitmap rotatedBitmap = decodeAndRotate( data, rotation );
			if( rotatedBitmap == null )
				return false;
			try( FileOutputStream fileStream = new FileOutputStream( file ) ) {
				rotatedBitmap.compress( Bitmap.CompressFormat.JPEG, 100, fileStream );
				fileStream.flush();
				fileStream.close();
				writeSucceeded = true;
			}
		} catch( Exception e ) {
		}
		return writeSucceeded;
	}
	@SuppressLint("WrongConstant")
	static Bitmap decodeAndRotate( byte[] data, float rotation ) {
		Bitmap result = null;
		try {
			Bitmap input = BitmapFactory.decodeByteArray( data, 0, data.length );
			Matrix matrix = new Matrix();
			matrix.postRotate( rotation );
			result = Bitmap.createBitmap( input, 0, 0, input.getWidth(), input.getHeight(), matrix, true );
		} catch( Exception e ) {
		} catch( OutOfMemoryError e ) {
			// Uses the static instance, because this static method has no activity of its own.
			Toast.makeText( instance, instance.getString( R.string.out_of_memory ), Toast.LENGTH_SHORT ).show();
		}
		return result;
	}
	@SuppressLint("WrongConstant")
	static String buildPictureName() {
		Calendar cal = Calendar.getInstance();
		int millisecond = (int) (System.currentTimeMillis() % 1000);
		return String.format( "picture_%d_%d_%d_%d_%d_%d_%d", cal.get( Calendar.YEAR ),
				cal.get( Calendar.MONTH ) + 1, cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.HOUR_OF_DAY ),
				cal.get( Calendar.MINUTE ), cal.get( Calendar.SECOND ), millisecond );
	}
	/**
	 * For root R and name N the result is R/Magnifier/N.jpg.
	 */
	public static String buildFilePath( String root, String nameOnly ) {
		return root + folderName + "/" + nameOnly + ".jpg";
	}
	@SuppressLint("WrongConstant")
	void showSaveResult( String pathname, boolean writeSucceeded ) {
		// The success text is followed directly by the path; no separator is added here.
		String message = writeSucceeded ? getString( R.string.picture_saved ) + pathname : getString( R.string.picture_failed );
		Toast.makeText( this, message, Toast.LENGTH_SHORT ).show();
	}
	class FreezeClickListener implements View.OnClickListener {
		public void onClick( View v ) {
			if( camera == null )
				return;
			toggleFreeze();
		}
	} ;
	class FlashClickListener implements View.OnClickListener {
		public void onClick( View v ) {
			if( camera == null )
				return;
			cycleFlashMode();
		}
	};
	class FilterClickListener implements View.OnClickListener {
		public void onClick( View v ) {
			if( camera == null )
				return;
			cycleColorEffect();
		}
	};
	/**
	 * Cycles none, negative, mono, then back to none. If setParameters throws, colorEffect has
	 * already advanced, the exception reaches the caller, and state.colorEffect is left unchanged.
	 */
	public void cycleColorEffect() {
			Camera.Parameters params = this.camera.getParameters();
			switch(this.colorEffect) {
				case 0:
					params.setColorEffect("negative");
					this.colorEffect = 1;
					break;
				case 1:
					params.setColorEffect("mono");
					this.colorEffect = 2;
					break;
			case 2:
				params.setColorEffect("none");
				this.colorEffect = 0;
				break;
			}
			this.camera.setParameters(params);
			switch(this.colorEffect) {
				case 0:
					this.state.colorEffect = 0;
					break;
				case 1:
					this.state.colorEffect = 1;
					break;
				case 2:
					this.state.colorEffect = 2;
					break;
			}
	}

	/**
	 * With torch support the cycle is off, torch, off; without it, off, on, off. From ON the torch
	 * is reached only if supportsTorch became true after ON was chosen.
	 */
	public void cycleFlashMode() {
		if( capturing || camera == null )
			return;
		switch( flashMode ) {
		case FLASH_MODE_OFF:
			if( supportsTorch ) {
				setFlashTorch();
			} else {
				setFlashOn();
			}
			break;
		case FLASH_MODE_ON:
			if( supportsTorch ) {
				setFlashTorch();
			} else {
				setFlashOff();
			}
			break;
		case FLASH_MODE_TORCH:
			setFlashOff();
			break;
		}
	}
	/**
	 * Starts a load with a fresh request. Callback a logs the value of c() on its argument and
	 * drops any held object; callback b stores the delivered object for toggleFreeze.
	 */
	public void loadInterstitialAd(){

		f_2 adRequest = new f_2.a_2().c();
		a_2.a(this,getString(R.string.intersitial_id), adRequest, new com.google.android.gms.ads.z.b_2() {
			@Override
			public void a(com.google.android.gms.ads.l loadAdError) {
				Log.i("TAG", loadAdError.c());
				interstitialAd = null;
			}

			@Override
			public void b(a_2 i) {
				interstitialAd = i;
				Log.i("TAG", "onAdLoaded");
			}
		});

	}
	/**
	 * When an object is held, freezing waits until callback a runs on dismissal; otherwise the
	 * freeze happens at once. Both paths start a new load after freezing. Unfreezing never
	 * involves it.
	 */
	public void toggleFreeze() {
		if( previewing ) {
			if (interstitialAd != null) {
				interstitialAd.b(new com.google.android.gms.ads.k() {
					@Override
					public void a() {
						Log.d("TAG", "The ad was dismissed.");
						freezePreview();
						loadInterstitialAd();
					}

					@Override
					public void d() {
						// Called when fullscreen content is shown.
						// Drop the reference so the ad is not
						// shown a second time.
						interstitialAd = null;
						Log.d("TAG", "The ad was shown.");
					}
				});
				// Called only after the callbacks are installed, so the dismissal is seen.
				interstitialAd.d(MagnifierActivity.this);
			} else {
				freezePreview();
				loadInterstitialAd();
			}
		} else
			resumePreview();
	}
	/**
	 * Marks the preview as frozen and hides the controls; frozenBitmap stays null until
	 * showFrozenImage receives a bitmap.
	 */
	void freezePreview() {
		previewing = false;
		cameraView.enableCapture();
		hideControls();
	}
	/**
	 * Restarts the camera preview and reinstalls the view's preview callback, then drops the
	 * frozen bitmap so takePictureOrSave uses the camera again.
	 */
	void resumePreview() {
		previewing = true;
		camera.startPreview();
		cameraView.installPreviewCallback();
		clearFrozenImage();
		showControls();
	}
	@SuppressLint("WrongConstant")
	void clearFrozenImage() {
		frozenBitmap = null;
		freezeView.setVisibility( View.GONE );
	}
	/**
	 * The mode is recorded even when "on" is unsupported, so the cycle still advances.
	 * state.torch is not touched, so this mode is not restored on resume.
	 */
	void setFlashOn() {
		flashMode = FlashMode.FLASH_MODE_ON;
		try {
			if( supportsOnFlash ) {
				Camera.Parameters params = camera.getParameters();
				params.setFlashMode( "on" );
				camera.setParameters( params );
			}
		} catch( Exception e ) {
		}
	}
	/**
	 * state.torch is cleared before the camera call, so even if that call fails the torch is not
	 * restored on the next resume.
	 */
	void setFlashOff() {
		flashMode = FlashMode.FLASH_MODE_OFF;
		this.state.torch = 0;
		try {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode( "off" );
			camera.setParameters( params );
			flashButton.setImageResource(R.drawable.brightness);

		} catch( Exception e ) {
		}
	}
	/**
	 * torch 1 makes restoreFlashFromState turn the torch back on at the next resume.
	 */
	void setFlashTorch() {
		flashMode = FlashMode.FLASH_MODE_TORCH;
		this.state.torch = 1;
		try {
			if( supportsTorch ) {
				Camera.Parameters params = camera.getParameters();
				params.setFlashMode( "torch" );
				camera.setParameters( params );
				flashButton.setImageResource(R.drawable.brightness);

			}
		} catch( Exception e ) {
		}
	}
	public void setListeners() {
		rotateButton.setOnClickListener( new RotateClickListener() );
		shotButton.setOnClickListener( new ShotClickListener() );
		flashButton.setOnClickListener( new FlashClickListener() );
		freezeButton.setOnClickListener( new FreezeClickListener() );
		filterButton.setOnClickListener(new FilterClickListener());
		optionButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				if( camera == null )
					return;
				requestPreferences();
			}
		} );
		zoomSlider.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				// fromUser is false for setProgress calls such as those from setZoomProgress, so
				// those do not touch the camera or state.
				if( !fromUser || camera == null )
					return;
				try {
					Camera.Parameters params = camera.getParameters();
					// A camera zoom index between 0 and the maximum that checkCameraCapabilities
					// set as the slider's max.
					params.setZoom( progress );
					camera.setParameters( params );
				} catch( Exception e ) {
				}
				updateZoomText( progress );
				state.zoom = progress;
				cameraView.set_view_zoom_only_value( progress );
			}
			public void onStartTrackingTouch( SeekBar seekBar ) {
			}
			public void onStopTrackingTouch( SeekBar seekBar ) {
			}
		} );
	}
	/**
	 * Each view is updated only if it is non-null, independently of the other.
	 */
	void setZoomProgress( int progress ) {
		if( zoomSlider != null )
			zoomSlider.setProgress( progress );
		if( zoomText != null )
			updateZoomText( progress );
	}
	void updateZoomText( int progress ) {
		// The value shown is the slider position plus 10, so position 5 formats 15 and then gets
		// an x suffix.
		String text = DecimalFormatter.format( progress + 10 );
		zoomText.setText( text + "x" );
	}
	@SuppressLint("WrongConstant")
	void hideControls() {
		zoomSlider.setVisibility( View.INVISIBLE );
		if( settings.showRotateButton )
			rotateButton.setVisibility( View.GONE );
		filterButton.setVisibility( View.GONE );
		optionButton.setVisibility( View.INVISIBLE );
		if( supportsTorch )
			flashButton.setVisibility( View.GONE );
	}
	@SuppressLint("WrongConstant")
	void showControls() {
		zoomSlider.setVisibility( View.VISIBLE );
		if( settings.showRotateButton )
			rotateButton.setVisibility( View.VISIBLE );
		filterButton.setVisibility( View.VISIBLE );
		optionButton.setVisibility( View.VISIBLE );
		if( supportsTorch )
			flashButton.setVisibility( View.VISIBLE );
	}
	@SuppressLint("WrongConstant")
	void showFrozenImage( Bitmap bitmap ) {
		if( bitmap != null ) {
			frozenBitmap = bitmap;
			freezeView.setImageBitmap( bitmap );
			freezeView.setVisibility( View.VISIBLE );
		} else {
			resumePreview();
			Toast.makeText( this, getString( R.string.freeze_failed ), Toast.LENGTH_SHORT ).show();
		}
	}
	@SuppressLint("WrongConstant")
	void hideFlashButton() {
		flashButton.setVisibility( View.GONE );
	}
	void restoreFlashFromState() {
		// Only a positive value acts; 0 leaves the flash mode as it is.
		if( this.state.torch > 0)
			setFlashTorch();
	}
	/**
	 * Parameters come from this.camera; c is only checked for null. A parameter error stops the
	 * capability scan but not the restores that follow it.
	 */
	void checkCameraCapabilities(Camera c) {
		if (c != null) {
			try {
				Camera.Parameters params = this.camera.getParameters();
				if (params.isZoomSupported())
					zoomSlider.setMax(params.getMaxZoom());
				else
					zoomSlider.setMax(0);
				List<String> flashModes = params.getSupportedFlashModes();
				if (flashModes == null) {
					hideFlashButton();
				} else {
					Iterator<String> iterator = flashModes.iterator();
					while (iterator.hasNext()) {
						String value = iterator.next();
						if (value.equals("torch"))
							this.supportsTorch = true;
						if (value.equals("on"))
							this.supportsOnFlash = true;
					}
					// Without torch the button is hidden even when on is supported.
					if (!this.supportsTorch)
						hideFlashButton();
				}
			} catch (Exception e) {
			}
			restoreFlashFromState();
			applySavedColorEffect();
			updateRotateButtonVisibility();
		}
	}
	@SuppressLint("WrongConstant")
	void updateRotateButtonVisibility() {
		rotateButton.setVisibility(settings.showRotateButton ? View.VISIBLE : View.GONE);
	}
	/**
	 * requestWindowFeature only works before setContentView, which is why onCreate calls this
	 * first.
	 */
	public void setFullscreenWindow() {
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
	}
	@SuppressLint("InvalidWakeLockTag")
	public void acquireWakeLock() {
		// Never takes a second lock while one is held; onPause releases it, so each resume
		// acquires it again when the setting is on.
		if( !settings.keepScreenOn || wakeLock != null )
			return;
		PowerManager powerManager = ( PowerManager )getSystemService( Context.POWER_SERVICE );
		if( powerManager != null ) {
			wakeLock = powerManager.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Mag" );
			if( wakeLock != null )
				wakeLock.acquire();
		}
	}
	public void releaseWakeLock() {
		if( wakeLock != null ) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	void rotateView() {
		cameraView.rotateDisplay();
	}
	@SuppressLint("WrongConstant")
	void openCamera() {
		if( camera == null ) {
			try {
				camera = Camera.open();
			} catch( RuntimeException e ) {
				Toast.makeText( instance, getString( R.string.camera_already_used ), Toast.LENGTH_LONG ).show();
			}
			cameraView.setCamera( camera );
		}
	}
	/**
	 * The view and the preview callback are detached before release, so neither keeps using a
	 * released camera.
	 */
	void releaseCamera() {
		if( camera != null ) {
			cameraView.setCamera( null );
			camera.setPreviewCallback( null );
			camera.release();
			camera = null;
			// A released camera never delivers the picture of a capture still in progress.
			capturing = false;
		}
	}
	public boolean onTouchEvent( MotionEvent event ) {
		return super.onTouchEvent( event );
	}
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
	}
	/**
	 * While frozen, back only unfreezes. The exit dialog is shown until OK or No has answered it.
	 */
	@Override
	public void onBackPressed() {
		if( !previewing ) {
			toggleFreeze();
			return;
		}
		if( state.exitDialogAnswered == 0 ) {
			dialogHandler.sendEmptyMessage( 0 );
			return;
		}
		// Releasing before finish frees the camera without waiting for onStop.
		releaseCamera();
		finish();
	}
	@Override
	public void onPause() {
		// Only the wake lock is dropped here; the camera stays open until onStop.
		releaseWakeLock();
		super.onPause();
	}
	/**
	 * onStop released the camera so other apps can use it; the surface callbacks set it up again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		openCamera();
	}
	/**
	 * Preferences load first because acquireWakeLock and updateRotateButtonVisibility read
	 * settings. restoreState must precede the capability check, which applies the saved torch
	 * and colour effect.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadPreferences();
		restoreState();
		checkCameraCapabilities( camera );
		acquireWakeLock();
	}
	@Override
	protected void onStop() {
		// State is read from the camera view while the camera is still attached, then the camera
		// is released.
		syncStateFromCamera();
		releaseCamera();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		bumpCounterAndSave();
		// Does nothing when onStop has already released the camera.
		releaseCamera();
		super.onDestroy();
	}
	/**
	 * Adds one to destroyCount per destroyed activity, then saves.
	 */
	private void bumpCounterAndSave() {
		state.destroyCount++;
		syncStateFromCamera();
	}
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Must be set first, because the handlers, decodeAndRotate and openCamera's toast all go
		// through instance.
		instance = this;
		( ( MagnifierApp )getApplicationContext() ).registerActivity( this );
		setFullscreenWindow();
		setContentView( R.layout.megnifire_main );

		// Start loading the ad in the background.
		AdView adView = findViewById(R.id.adView);
		f_2 adRequest = new f_2.a_2()
				.c();
		adView.b(adRequest);
		loadInterstitialAd();

		// Views are looked up before openCamera and setListeners, which both use them.
		freezeView = findViewById( R.id.freeze_view );
		cameraView = findViewById( R.id.camera_view );
		rotateButton = findViewById( R.id.rotate_2 );
		shotButton = findViewById( R.id.shot_2);
		flashButton = findViewById( R.id.flash_2 );
		freezeButton = findViewById( R.id.freeze_2 );
		filterButton = findViewById( R.id.filter_2 );
		optionButton = findViewById( R.id.option_2 );
		zoomSlider = findViewById( R.id.zoom_slider );
		zoomText = findViewById( R.id.zoom_text );
		cameraView.set_main_activity( this );
		openCamera();
		setListeners();
	}
	/**
	 * Only id 1 is built. Every button and cancel finishes the activity. OK and No set
	 * exitDialogAnswered to 1; Later leaves it unchanged.
	 */
	@Override
    protected Dialog onCreateDialog( int id ) {
		switch( id ) {
		case 1:
			return new AlertDialog.Builder( MagnifierActivity.this )
				.setIcon( R.drawable.icon )
				.setTitle( R.string.dialog_title )
				.setMessage( R.string.dialog_message )
				.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int whichButton ) {
						// finish leads to onStop, which saves this answer with the rest of state.
						state.exitDialogAnswered = 1;
						openMarket();
						finish();
					}
				} ).setNeutralButton( R.string.dialog_later, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int whichButton ) {
						finish();
					}
				} ).setNegativeButton( R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int whichButton ) {
						state.exitDialogAnswered = 1;
						finish();
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
					public void onCancel( DialogInterface dialog ) {
						finish();
					}
				} ).create();
		}
		return null;
    }
}
