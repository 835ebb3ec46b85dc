package com.jaltezo.sdk.journey.common.camera.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * This view renders the preview for the {@link JalteZoCamera}.
 */
public class JalteZoCameraPreview extends ViewGroup {
  private static final String TAG = "MIDemoApp:Preview";

  public final Context context;
  public final SurfaceView surfaceView;
  /**
   * If {@code true}, it indicates that we received a request to start camera so start the camera as soon as
   * the surface is available.
   */
  public boolean startRequested;
  /**
   * If {@code true}, it indicates that the surface is created and ready to be used.
   */
  public boolean surfaceAvailable;
  @Nullable
  public JalteZoCamera camera;

  public JalteZoCameraPreview(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    startRequested = false;
    surfaceAvailable = false;

    surfaceView = new SurfaceView(context);
    surfaceView.getHolder().addCallback(new SurfaceCallback());
    this.addView(surfaceView);
  }

  public final boolean isPortraitMode() {
    int orientation = context.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) return false;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) return true;
    Log.d(TAG, "isPortraitMode returning false by default");
    return false;
  }

  public final void startCameraIfReady() throws IOException, SecurityException {
    // The camera starts only once both a start request and a live surface exist; whichever arrives
    // second triggers it.
    if (startRequested && surfaceAvailable) {
      camera.start(surfaceView.getHolder());
      // Lays the view out again so onLayout can use the preview size the started camera now
      // reports.
      requestLayout();
      // Cleared only after a successful start, so a failed start is tried again when the surface
      // is next created.
      startRequested = false;
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    Size size;
    // Fallback size used until a camera reports a preview size.
    int width = 320;
    int height = 240;
    if (camera != null && (size = camera.getPreviewSize()) != null) {
      width = size.getWidth();
      height = size.getHeight();
    }

    float aspectRatio = (float) height / width;
    if (!isPortraitMode()) {
      // Outside portrait mode the preview's width and height trade places
      aspectRatio = (float) width / height;
    }

    final int layoutWidth = right - left;
    final int layoutHeight = bottom - top;

    // The surface is scaled to cover the whole view and cropped evenly on both sides. For example,
    // a 640x480 preview in portrait gives 0.75 against a 1080x1920 view at 0.5625, so the width is
    // stretched: (1920*0.75 - 1080)/2 = 180, and the surface spans -180 to 1260.
    if( (aspectRatio > ((float) layoutWidth / layoutHeight) )){
      // Stretch from center in the width direction
      int distDiff = (int) (layoutHeight * aspectRatio - layoutWidth) / 2;
      surfaceView.layout(-distDiff, 0, layoutWidth + distDiff, layoutHeight);
    } else {
      // Stretch from center in the height direction
      int distDiff = (int) (layoutWidth / aspectRatio - layoutHeight) / 2;
      surfaceView.layout(0, -distDiff, layoutWidth, layoutHeight + distDiff);
    }
  }

  public void release() {
    if (camera != null) {
      camera.release();
      camera = null;
    }
    // The surface is released even when no camera was set.
    surfaceView.getHolder().getSurface().release();
  }

  public void start(JalteZoCamera newCamera) throws IOException {
    camera = newCamera;
    if (camera != null) {
      startRequested = true;
      startCameraIfReady();
    }
  }

  public void stop() {
    if (camera != null) {
      camera.stop();
    }
  }

  public class SurfaceCallback implements SurfaceHolder.Callback {
    @Override
    public void surfaceCreated(SurfaceHolder surface) {
      surfaceAvailable = true;
      try {
        startCameraIfReady();
      } catch (IOException e) {
        // Only IOException is caught here; a SecurityException from start passes out of this
        // callback.
        Log.e(TAG, "Could not start camera source.", e);
      }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surface) {
      // Clearing this stops startCameraIfReady from using a destroyed surface.
      surfaceAvailable = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
  }
}
