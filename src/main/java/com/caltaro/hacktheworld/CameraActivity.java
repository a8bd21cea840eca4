/*
 * Turns the live camera preview into a picture made of coloured characters, and can save that
 * picture as a JPEG. onCreate reads the text settings from MainActivity and measures the glyphs.
 * onResume opens the camera and attaches a CameraPreview, whose frames reach PreviewFrameListener.
 * That listener starts a single FrameTask on the first frame and afterwards only hands it each new
 * buffer. The task converts YUV to ARGB, rotates the back camera's image, draws one character per
 * sampled pixel and posts the bitmap to the CameraDrawer. The object lock guards camera, preview
 * and drawView between that worker and releaseCamera.
 */
package com.caltaro.hacktheworld;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class CameraActivity extends Activity {
    private Camera camera;
    private CameraPreview preview;
    private CameraDrawer drawView;
    private FrameTask processingTask;
    private RelativeLayout previewContainer;

    private Paint textPaint;

    private String charset;
    private int charIndex = 0;
    private int[] charWidths;
    private int lineHeight;
    private Random random = new Random();
    private int charsetMode; // 0=custom text, 1 and 3=symbols and letters, 2=digits

    private boolean hasFrontCamera = false;

    /**
     * Fractions of the longer screen side used as the text size for each size setting. They are
     * static and onCreate lowers them on large displays, so the lowered values stay for the rest
     * of the process.
     */
    private static float fontScaleSmall = 0.0125f, fontScaleMedium = 0.02F, fontScaleLarge = 0.031F, fontScaleHuge = 0.05F;

    /**
     * Static, so the camera chosen with onClick_CameraSide (0 or 1) is kept when the activity is
     * recreated; FrameTask treats 0 as the back camera and anything else as mirrored.
     */
    private static int cameraId;

    /**
     * Held by the worker while it draws a frame and by releaseCamera while it tears down, so the
     * camera, preview and drawView are not released partway through a frame.
     */
    private Object lock = new Object();
    /**
     * Set on the UI thread by enableCapture; cleared by the worker once it saves the next rendered
     * frame, or by releaseCamera.
     */
    boolean capturePending = false;

    public static int backCameraOrientation, frontCameraOrientation;

    /**
     * Mounting angle of camera 0, read in onCreate; 90 is kept if the query fails or the API level
     * is too old. computeRotation derives the pixel rotation from it.
     */
    private int sensorOrientation = 90;
    int rotationDegrees = 0;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        int displayWidth, displayHeight;
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
            displayHeight = size.y;
        } else {
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
        }
        // Above this pixel count every size setting uses a smaller fraction. For example, 1280x720
        // is 921600 pixels, so medium text becomes 0.014 × 1280 = 17 px after truncation instead
        // of 25.
        if (displayWidth * displayHeight > 896000) {
            fontScaleSmall = 0.009f;
            fontScaleMedium = 0.014f;
            fontScaleLarge = 0.02F;
            fontScaleHuge = 0.035F;
        }

        if (hasCameraFeature(this)) {
            // Only camera 0's sensor angle is read here, even if camera 1 is used later.
            int selectedCameraId = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                try {
                    Camera.getCameraInfo(selectedCameraId, cameraInfo);
                    sensorOrientation = cameraInfo.orientation;
                } catch (RuntimeException re) {
                    //Can't get this info
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                int numCameras = Camera.getNumberOfCameras();
                // Any second camera is taken to be the front one: it makes the switch button
                // visible and gets its display orientation from id 1.
                if (numCameras > 1) {
                    hasFrontCamera = true;
                }
                DebugLog.e("Number of cameras=" + numCameras);
                backCameraOrientation = getDisplayOrientation(0);
                if (hasFrontCamera) {
                    frontCameraOrientation = getDisplayOrientation(1);
                }
                DebugLog.e("Camera back=" + backCameraOrientation + " front=" + frontCameraOrientation);

            }

            if (hasFrontCamera) {
                findViewById(R.id.button_cameraSide).setVisibility(View.VISIBLE);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int screenMax = screenWidth > screenHeight ? screenWidth : screenHeight;

            charsetMode = MainActivity.getLettersMode(this);
            int textSizeMode = MainActivity.getTextSize(this);

            // Small is the default for any textSizeMode other than 1 to 3.
            int textSize = (int) (fontScaleSmall * screenMax);
            switch (textSizeMode) {
                case 1:
                    textSize = (int) (fontScaleMedium * screenMax);
                    break;
                case 2:
                    textSize = (int) (fontScaleLarge * screenMax);
                    break;
                case 3:
                    textSize = (int) (fontScaleHuge * screenMax);
                    break;
                default:
                    break;
            }
            int textFace = MainActivity.getTextFace(this);
            Typeface baseTypeface = Typeface.MONOSPACE;
            switch (textFace) {
                case 1:
                    baseTypeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    baseTypeface = Typeface.SERIF;
                    break;
                default:
                    break;
            }
            int textStyle = Typeface.NORMAL;
            // Bold and italic together give BOLD_ITALIC; either one alone picks its own style.
            if (MainActivity.isTextBold(this) && MainActivity.isTextItalic(this)) {
                textStyle = Typeface.BOLD_ITALIC;
            } else if (MainActivity.isTextItalic(this)) {
                textStyle = Typeface.ITALIC;
            } else if (MainActivity.isTextBold(this)) {
                textStyle = Typeface.BOLD;
            }

            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.create(baseTypeface, textStyle));
            textPaint.setTextSize(textSize);

            Rect bounds = new Rect();
            // T, j and q together span both ascender and descender, so this height is the row step
            // renderCharacters uses; rows are drawn edge to edge with no extra spacing.
            textPaint.getTextBounds("Tjq", 0, 3, bounds);
            lineHeight = bounds.height();

            // Mode 0 cycles through the user's text, 1 and 2 pick random characters, and 3 uses
            // the same symbol set as 1 but picks each character by pixel colour in
            // renderCharacters.
            switch (charsetMode) {
                case 0:
                    charset = MainActivity.getCustomText(this);
                    break;
                case 1:
                case 3:
                    charset = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_'abcdefghijklmnopqrstuvwxyz{|}Z";
                    break;
                case 2:
                    charset = "0123456789";
                    break;
                default:
                    break;
            }

            // Advance widths are measured once per charset position, so renderCharacters can step
            // x on each frame without measuring text.
            charWidths = new int[charset.length()];
            for (int i = 0; i < charWidths.length; i++) {
                charWidths[i] = (int) textPaint.measureText(String.valueOf(charset.charAt(i)));
            }

        } else {
            showErrorAndFinish("Camera not found.");
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int getDisplayOrientation(int cameraId) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees = 0;
            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {
                // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Stops the worker first and waits at most 3 s for the notify at the end of its loop. The wait
     * is outside the frame lock so a worker waiting for the lock can finish its frame. Then, under
     * the frame lock so it cannot interleave with a frame being drawn, releases the camera and
     * views.
     */
    private void releaseCamera() {
        // Drops any photo request so it is not applied to frames after a restart.
        capturePending = false;

        if (processingTask != null) {
            synchronized (processingTask) {
                processingTask.running = false;
                try { // wait for the processing task to stop
                    processingTask.wait(3000);
                } catch (Exception e) {
                }
            }
            // With the field cleared, the next preview frame starts a fresh FrameTask sized for
            // whichever camera is open then.
            processingTask = null;
        }
        synchronized (lock) {
            if (camera != null) {
                // Removing the callback before release stops further frames from reaching
                // PreviewFrameListener.
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
            if (preview != null && previewContainer != null) {
                previewContainer.removeView(preview);
                preview = null;
            }
            if (drawView != null) {
                // With no bitmap, the drawer shows its loading text if it redraws before a new
                // frame arrives.
                drawView.bitmap = null;
                drawView = null;
            }

            System.gc();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startPreview();
    }

    /**
     * Does nothing while a camera is already open. On success it gets the drawer and container
     * from the layout and registers the buffered frame listener. It then adds the CameraPreview at
     * index 0, beneath the other children, as a 1×1 view, so the character picture rather than the
     * raw preview fills the screen.
     */
    private void startPreview() {
        if (camera == null) {
            camera = openCamera();
            if (camera == null) {
                showErrorAndFinish("Camera not found.");
            } else {
                drawView = (CameraDrawer) findViewById(R.id.cameraDrawer);
                previewContainer = (RelativeLayout) findViewById(R.id.camera_preview);

                camera.setPreviewCallbackWithBuffer(new PreviewFrameListener());

                preview = new CameraPreview(this, camera);
                previewContainer.addView(preview, 0, new RelativeLayout.LayoutParams(1, 1));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static Camera openCamera() {
        Camera c = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                c = Camera.open(cameraId);
            } else {
                c = Camera.open();
            }
        } catch (Exception e) {
        }
        return c;
    }

    private boolean hasCameraFeature(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    public void showErrorAndFinish(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1002: {
                // An empty result array means the request was cancelled, and it is handled like a
                // denial. A grant only shows a hint and does not arm a capture, so the user taps
                // the photo button again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.take_picture, Toast.LENGTH_SHORT).show();
                } else {
                    // Permission denied
                    showDialog(3);
                }
            }
        }
    }

    public void onClick_Photo(View view) {
        // From Android M the storage permission is checked at run time. Without it, a request with
        // code 1002 is made and no capture is armed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                enableCapture();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1002);
            }
        } else {
            enableCapture();
        }
    }

    private void enableCapture() {
        capturePending = true;
    }

    public void onClick_CameraSide(View view) {
        // Toggles between ids 0 and 1 and reopens the camera; the button is only visible when more
        // than one camera exists.
        cameraId = cameraId == 0 ? 1 : 0;
        releaseCamera();
        startPreview();
    }

    /**
     * Uses the same back-camera formula as getDisplayOrientation but starts from the stored
     * sensorOrientation, and also stores the display angle in rotationDegrees. A sensor at 90 with
     * the display rotated 90 gives (90 − 90 + 360) % 360 = 0, so no rotation is applied.
     */
    private int computeRotation() {
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 270;
                break;
        }
        return (sensorOrientation - rotationDegrees + 360) % 360;
    }

    class PreviewFrameListener implements Camera.PreviewCallback {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onPreviewFrame(byte[] data, Camera currentCamera) {
            // Drops frames that have no data, that arrive before the preview size is known, or
            // that arrive after teardown has cleared drawView.
            if (data == null) return;

            int width = CameraActivity.this.preview.getCameraPreviewWidth();
            int height = CameraActivity.this.preview.getCameraPreviewHeight();
            if (width == 0 || drawView == null) return;

            // A single FrameTask serves all frames: the first usable frame creates it with the
            // preview size, and later frames only replace its pending buffer.
            if (processingTask != null) {
                processingTask.setFrame(data);
            } else {
                processingTask = new FrameTask(width, height);
                processingTask.setFrame(data);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The thread pool executor keeps this endless loop from occupying the serial
                    // default executor that execute() uses from Honeycomb on.
                    processingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    processingTask.execute();
                }
            }
        }
    }

    public static boolean isSdCardMounted() {
        boolean canSave = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            canSave = true;
        }
        return canSave;
    }


    /**
     * Worker whose doInBackground loops until running is cleared, handling one pending frame at a
     * time. The constructor fixes the frame size and rotation, so a task only fits the camera and
     * display orientation it was created for; releaseCamera discards it, and a new one is built on
     * the next frame.
     */
    class FrameTask extends AsyncTask<Void, Void, Void> {

        public boolean running = false;
        private Bitmap frameBitmap = null;
        private Canvas frameCanvas = null;
        private byte[] pendingFrame = null;
        private int[] rotatedPixels = null;
        private int[] pixels = null;
        private int width, height;
        private int rotation;

        public FrameTask(int width, int height) {
            this.running = true;
            this.width = width;
            this.height = height;
            // Both arrays hold one ARGB value per preview pixel. renderCharacters reads
            // rotatedPixels, which is pointed at pixels itself for frames that are not rotated.
            this.pixels = new int[width * height];
            this.rotatedPixels = new int[width * height];
            rotation = computeRotation();
            initBuffers();
        }

        public void setFrame(byte[] frame) {
            this.pendingFrame = frame;
        }

        @Override
        protected Void doInBackground(Void... args) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            while (running) {
                if (pendingFrame != null) {
                    // Conversion, drawing and saving all happen under lock, so releaseCamera
                    // cannot release anything partway through. preview is checked again here
                    // because it may have been cleared while this thread waited for the lock.
                    synchronized (lock) {
                        if (preview != null && frameBitmap != null) {
                            // Camera 1 is converted mirrored and never rotated; camera 0 is
                            // rotated by the angle fixed at construction.
                            if (cameraId == 0) {
                                yuvToArgb(pendingFrame, pixels, width, height);
                            } else {
                                yuvToArgbMirrored(pendingFrame, pixels, width, height);
                            }

                            if (rotation != 0 && cameraId == 0) {
                                //Rotate 90,180,270 only for backcamera
                                switch (rotation) { //rotation is already in degrees.
                                    case 90:
                                        rotate90(pixels, rotatedPixels);
                                        break;
                                    case 180:
                                        rotate180(pixels, rotatedPixels);
                                        break;
                                    case 270:
                                        rotate270(pixels, rotatedPixels);
                                        break;
                                }
                            } else {
                                rotatedPixels = pixels;
                            }
                            pendingFrame = null;

                            renderCharacters();

                            if (capturePending) {
                                capturePending = false;
                                // The saved image is the rendered character bitmap, not the camera
                                // frame, and it is written on this worker thread while the lock is
                                // held.
                                saveBitmap(frameBitmap);
                            }

                            // onProgressUpdate later runs on the UI thread and passes the shared
                            // frameBitmap to the drawer.
                            publishProgress(); //Non-blocking

                            // Without returning the buffer, the camera delivers no further frames.
                            preview.queueCallbackBuffer();
                        }
                    }
                } else {
                    // No frame yet: yield and poll again, so the loop spins until the next buffer
                    // arrives or running is cleared.
                    Thread.yield();
                }
            }

            //cleanup
            frameBitmap = null;
            pixels = null;
            pendingFrame = null;
            System.gc();

            // Wakes releaseCamera, which waits on this task's monitor after clearing running; if
            // it already gave up after 3 s, nothing is waiting.
            synchronized (this) {
                try {
                    notify();
                } catch (Exception e) {
                }
            }
            return null;
        }

        /**
         * Samples the pixels once per character cell. Rows are lineHeight apart, and within a row
         * x advances by the width of the character just drawn, so each glyph takes the colour of
         * the pixel at its top-left corner. The canvas is cleared to black first, and charIndex
         * restarts at 0, so custom text begins with its first character on every frame.
         */
        private void renderCharacters() {
            charIndex = 0;
            frameCanvas.drawColor(Color.BLACK);
            // Walks the bitmap's size, which is the rotated one for 90 and 270.
            int rowLength = frameBitmap.getWidth();
            for (int y = 0; y < frameBitmap.getHeight(); y += lineHeight) {
                for (int x = 0; x < rowLength; ) {
                    int pixel = rotatedPixels[x + y * rowLength];
                    textPaint.setColor(pixel);

                    switch (charsetMode) {
                        case 0:

                            // ascent is negative, so subtracting it moves the baseline down until
                            // the glyph's top sits at row y.
                            frameCanvas.drawText(String.valueOf(charset
                                            .charAt(charIndex)), x, y - textPaint.ascent(),
                                    textPaint);
                            x += charWidths[charIndex];
                            charIndex++;
                            // Custom text wraps around and carries on across row ends, so a short
                            // text repeats over the whole picture.
                            if (charIndex > charset.length() - 1) {
                                charIndex = 0;
                            }

                            break;
                        case 1:
                        case 2:
                            charIndex = random.nextInt(charset.length());
                            frameCanvas.drawText(String.valueOf(charset
                                    .charAt(charIndex)), x, y - textPaint.ascent(), textPaint);
                            x += charWidths[charIndex];
                            break;
                        case 3:
                            // pick the character from the pixel's colour value
                            int intensity = pixel & 0x00FFFFFF;
                            // Scales the 24-bit RGB value onto the charset. 0 gives −1 / 0xFFFFFF
                            // = 0, since Java division truncates toward zero. 0xFFFFFF gives
                            // (0xFFFFFF × n − 1) / 0xFFFFFF = n − 1 for a charset of length n. Red
                            // holds the top bits, so it weighs most in the choice, and every index
                            // stays within the charset.
                            charIndex = ((intensity) * charset.length() - 1) / 0x00FFFFFF;
                            frameCanvas.drawText(String.valueOf(charset
                                            .charAt(charIndex)), x, y - textPaint.ascent(),
                                    textPaint);
                            x += charWidths[charIndex];
                            break;
                        default:
                            break;
                    }


                }
            }

        }

        /**
         * For 90 and 270 the bitmap is height × width, matching the row length the rotate methods
         * write with; for example, a 640x480 preview becomes a 480x640 bitmap. 0 and 180 keep the
         * preview's shape.
         */
        private void initBuffers() {
            switch (rotation) {
                case 0:
                case 180:
                    frameBitmap = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);
                    break;
                case 90:
                case 270:
                    frameBitmap = Bitmap.createBitmap(height, width,
                            Bitmap.Config.ARGB_8888);
                    break;
            }

            frameCanvas = new Canvas(frameBitmap);
        }

        /**
         * Writes source pixel (x, y) to row x, column height − y − 1 of a height-wide image,
         * turning it clockwise. With width 4 and height 2, the top-left pixel lands at index 1,
         * the right end of the first output row.
         */
        private void rotate90(int[] source, int[] dest) {
            int p;
            for (int y = 0; y < height; y++) {
                p = width * y;
                for (int x = 0; x < width; x++)
                    dest[height * x + (height - y - 1)] = source[x + p];
            }
        }

        private void rotate180(int[] source, int[] dest) {
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    dest[height * x + (height - y - 1)] = source[(width - x - 1) * height
                            + y];
        }

        /**
         * Writes source pixel (x, y) to row width − x − 1, column y of a height-wide image,
         * turning it counter-clockwise. With width 4 and height 2, the top-left pixel lands at
         * index 6, the start of the last row.
         */
        private void rotate270(int[] source, int[] dest) {
            int p;
            for (int y = 0; y < height; y++) {
                p = width * y;
                for (int x = 0; x < width; x++)
                    dest[(width - x - 1) * height + y] = source[x + p];
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread; drawView may already be null if releaseCamera ran after the
            // frame was posted.
            if (frameBitmap != null && drawView != null) {
                drawView.setNewBitmap(frameBitmap);
            }
        }

        /**
         * Writes the bitmap as a JPEG at quality 90 into a folder under the public Pictures
         * directory, named to the current second; two captures within one second share a name, and
         * the later one overwrites the earlier. Only a successful write goes to the media scanner,
         * which makes it show up in the gallery. The toast is posted to the UI thread because this
         * runs on the worker.
         */
        private void saveBitmap(Bitmap bitmap) {
            boolean saved = false;
            File savedFile = null;
            if (isSdCardMounted()) {
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HackTheWorld");

                // The result is ignored; if the folder is missing, opening the stream fails and
                // the save is reported as failed.
                folder.mkdirs();
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyyMMdd_HHmmss");
                String date = dateFormat.format(new Date());
                String photoFile = "thermalcamera" + "_" + date + ".jpg";

                savedFile = new File(folder, photoFile);

                try {
                    FileOutputStream out = new FileOutputStream(savedFile);
                    try {
                        saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    DebugLog.e("" + e.getMessage());
                    saved = false;
                }
                if (saved) {
                    MediaScannerConnection.scanFile(CameraActivity.this,
                            new String[]{savedFile.getPath()}, null, null);
                }
            }

            final int messageId = saved ? R.string.photo_saved_in_phone_gallery_ : R.string.unable_to_save_photo_in_phone_gallery;
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(CameraActivity.this, messageId, Toast.LENGTH_SHORT).show();
                }
            });

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        switch (id) {
            case 3:
                dialog.setTitle(R.string.permission_title);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setMessage(R.string.permission_msg_write);
                dialog.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(CameraActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1002);
                    }
                });
                dialog.setNegativeButton(R.string.permission_cancel, null);
                return dialog.create();
        }
        return null;
    }

    /**
     * Converts a 4:2:0 frame: a full-size luma plane followed by interleaved chroma pairs, one
     * pair per 2×2 pixel block, each chroma byte centred by subtracting 128. i walks the top row
     * of each row pair two pixels at a time, and k walks the chroma bytes. At each row end i jumps
     * one extra row, so the next pass starts two rows down. With width 4, i = 2 ends the row,
     * becomes 6, then 8 after the step, which is the start of row 2.
     */
    public static int[] yuvToArgb(byte[] yuv, int[] argb, int width, int height) {
        final int size = width * height;
        int u, v, y1, y2, y3, y4;

        for (int i = 0, k = 0; i < size; i += 2, k += 2) {
            y1 = yuv[i] & 0xff;
            y2 = yuv[i + 1] & 0xff;
            y3 = yuv[width + i] & 0xff;
            y4 = yuv[width + i + 1] & 0xff;

            u = yuv[size + k] & 0xff;
            v = yuv[size + k + 1] & 0xff;
            u = u - 128;
            v = v - 128;

            argb[i] = yuvPixelToArgb(y1, u, v);
            argb[i + 1] = yuvPixelToArgb(y2, u, v);
            argb[width + i] = yuvPixelToArgb(y3, u, v);
            argb[width + i + 1] = yuvPixelToArgb(y4, u, v);

            if (i != 0 && (i + 2) % width == 0) {
                i += width;
            }
        }
        return argb;
    }

    /**
     * Same traversal as yuvToArgb, but each output index is flipped within its row, giving the
     * horizontally mirrored image used for camera 1.
     */
    public static int[] yuvToArgbMirrored(byte[] yuv, int[] argb,
                                          int width, int height) {
        final int size = width * height;
        int u, v, y1, y2, y3, y4;

        for (int i = 0, k = 0; i < size; i += 2, k += 2) {
            y1 = yuv[i] & 0xff;
            y2 = yuv[i + 1] & 0xff;
            y3 = yuv[width + i] & 0xff;
            y4 = yuv[width + i + 1] & 0xff;

            u = yuv[size + k] & 0xff;
            v = yuv[size + k + 1] & 0xff;
            u = u - 128;
            v = v - 128;

            argb[mirroredIndex(i, width, height)] = yuvPixelToArgb(y1, u, v);
            argb[mirroredIndex(i + 1, width, height)] = yuvPixelToArgb(y2, u,
                    v);
            argb[mirroredIndex(width + i, width, height)] = yuvPixelToArgb(
                    y3, u, v);
            argb[mirroredIndex(width + i + 1, width, height)] = yuvPixelToArgb(
                    y4, u, v);

            if (i != 0 && (i + 2) % width == 0) {
                i += width;
            }
        }
        return argb;
    }

    // mirrors the index horizontally within its row
    private static int mirroredIndex(int originalIndex, int width, int height) {
        // Adds width − 2·col − 1 to the index, moving column col to width − 1 − col in the same
        // row. For width 640, index 645 (row 1, column 5) becomes 645 + 640 − 10 − 1 = 1274, which
        // is row 1, column 634.
        return originalIndex
                + (width - originalIndex % width * 2 - 1);
    }

    /**
     * Applies the given weights to luma and the centred chroma values, clamps each channel to
     * 0–255 and packs the result with full alpha. For example, y = 128 with both chroma values 0
     * gives opaque grey 0xFF808080.
     */
    private static int yuvPixelToArgb(int y, int u, int v) {
        int b = y + (int) (1.000 * v);
        int g = y - (int) (v * 0.344F + u * 0.714F);
        int r = y + (int) (1.000 * u);
        b = b > 255 ? 255 : (b < 0 ? 0 : b);
        g = g > 255 ? 255 : (g < 0 ? 0 : g);
        r = r > 255 ? 255 : (r < 0 ? 0 : r);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

}
