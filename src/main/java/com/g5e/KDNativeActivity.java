/*
 * Hosts the app's native code as its activity. onCreate loads the native library named by the
 * manifest (or "main"), starts the KDNativeContext, initialises notifications, and hands the
 * package name to native creation. Lifecycle, configuration, intent, activity-result and
 * permission events are then forwarded to the native context or the native methods, each before
 * the matching superclass call. Destruction tears down native state and ends the process. Static
 * helpers attach and detach overlay views on top of a NativeActivity.
 */
package com.g5e;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class KDNativeActivity extends KDNativeActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

	public KDNativeActivity() {
		super();

		m_NativeContext = new KDNativeContext(this);
		m_BackupManager = new BackupManager(this);
	}
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Any Throwable while loading or starting native code is printed and the activity
		// finishes. Execution still falls through to super.onCreate, which Android requires every
		// onCreate to call.
		try {
			// Load the native library
			String libName = KDUtils.getManifestValue(this, "android.app.lib_name");
			if (libName == null)
				libName = "main";
			
			System.loadLibrary(libName);
						
			// Notify Native side about Activity & Context creation
			m_NativeContext.start();

			// Initialize notifications
			KDNativeNotification.init( this );

			// Create Native Activity Part
			List<String> tmpImagePaths = new ArrayList<>();
			// The package name is the only entry in the path array given to native creation.
			tmpImagePaths.add(getPackageName());

			String[] imagePaths = tmpImagePaths.toArray(new String[tmpImagePaths.size()]);
			onCreateNative(imagePaths);
		}
		catch(Throwable exc)
		{
			exc.printStackTrace();
			finish();
		}
		
		// Boot up Java stuff
		super.onCreate(savedInstanceState);

		// On API 28 and up, each insets change (such as a display cutout) goes through the
		// configuration-change path with a null Configuration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					m_NativeContext.onConfigurationChanged(null);
					return v.onApplyWindowInsets(insets);
				}
			});
		}
    }
	  
	@Override
    protected void onDestroy() {
		onDestroyNative();
		super.onDestroy();

		// After native and framework teardown the context is stopped and the process exits with
		// status 0, so nothing outlives this activity.
		m_NativeContext.stop();
		System.runFinalizersOnExit( true );
		System.exit(0);
    }
	
	@Override
    protected void onNewIntent(Intent intent) {
		m_NativeContext.onNewIntent( this, intent );
	}
	
	@Override
	protected void onResume() {
		onResumeNative();
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		onPauseNative();
		
		super.onPause();

		// When the activity is finishing, onDestroy is posted right after pause, so native
		// teardown and process exit happen without waiting for the system's destroy callback.
		if (isFinishing()) {
			m_Handler.post(new Runnable() {
				public void run() {
					onDestroy();
				}});
		}
		
		//Notify backup manager
		m_BackupManager.dataChanged(); 
	}
	
	@Override
	public void onBackPressed()
	{
		// Back button is ignored
	}


	@Override
	public boolean onSearchRequested() {
		// Only on devices whose manufacturer is "Amazon" does search get default handling.
		// Elsewhere, returning true consumes the request.
		if ("Amazon".equals(Build.MANUFACTURER))
			return super.onSearchRequested();
		else
			return true;
	}
		    
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		m_NativeContext.onConfigurationChanged( newConfig );
		super.onConfigurationChanged(newConfig);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes only to the native context, and the superclass is not called.
		m_NativeContext.onActivityResult( requestCode, resultCode, data );
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		m_NativeContext.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}
	
    @Override 
	protected void attachBaseContext(Context newBase) {
        // The stored language override is applied before the base context is attached, so this
        // activity's resources use it.
        super.attachBaseContext( KDNativeApplication.applyLanguageOverride( newBase ) );
    }

	// Native callbacks
	private native void onCreateNative(String[] paths);
	private native void onDestroyNative();
	private native void onResumeNative();
	private native void onPauseNative();

	// Fields
	private final BackupManager m_BackupManager;
	private final KDNativeContext m_NativeContext;
	
	public static void addContentView(Activity activity, View contentView) {
		// A NativeActivity draws to its own surface, so the view is added as a separate
		// full-screen transparent window. That window copies the cutout mode (API 28 and up) and
		// the system UI visibility so it matches the activity. Other activities get the view added
		// to their content, filling the parent.
		if(activity instanceof NativeActivity) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				params.layoutInDisplayCutoutMode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
			}
			contentView.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			activity.getWindowManager().addView(contentView, params);
		} else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL);
			activity.addContentView(contentView, lp);
		}
	}

	public static void removeContentView(Activity activity, View contentView) {
		if(activity instanceof NativeActivity) {
			// A null window token means the view is not attached, so removal is skipped.
			if(contentView.getWindowToken() != null)
				activity.getWindowManager().removeView(contentView);
		} else {
			// Outside a NativeActivity, the view is detached from whatever parent holds it, if
			// any.
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null) {
				parent.removeView(contentView);
			}
		}
	}
}
