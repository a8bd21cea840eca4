/*
 * Exercises the camera screen under Robolectric with a shadow back camera and a display turned to
 * 90 degrees, both set before each test. start() builds the activity and fires the surface
 * callbacks by hand, and renderFrame() pushes a synthetic NV21 frame through the camera's preview
 * callback and polls CameraDrawer until a new bitmap appears. Most tests then compare brightness
 * in the left and right quarters of that bitmap to tell orientation and mirroring apart. Static
 * camera state is cleared after each test.
 */
package com.caltaro.hacktheworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This flag decides whether the activity opens a camera at all; noCameraToastsAndCloses
        // clears it again before building.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // A phone held in landscape: the back camera's sensor is mounted at 90 degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        // The switch test leaves the activity's static cameraId at 1, so it is put back to 0 to
        // keep later tests on the back camera.
        ReflectionHelpers.setStaticField(CameraActivity.class, "cameraId", 0);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Every camera reports a sensor at 90 degrees, so display rotation alone decides whether
        // frames are turned: 90 in setUp, 0 in turnedFramesFillTheTurnedBitmap.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Starts the camera screen and lets the host create its preview surface. */
    private ActivityController<CameraActivity> start() {
        // setup() runs create, start and resume, but the fake surface holder never calls its
        // callbacks on its own, so createSurface is needed before frames reach the screen.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        createSurface(controller.get());
        return controller;
    }

    private static CameraPreview preview(CameraActivity activity) {
        // Private fields are read by name, so renaming preview, camera, processingTask or lock in
        // CameraActivity breaks these tests at run time.
        return ReflectionHelpers.getField(activity, "preview");
    }

    private static Camera camera(CameraActivity activity) {
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static void createSurface(CameraActivity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview(activity)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(17, 320, 240);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times 10 ms apart, about 5 s, idling the main looper on each pass so
        // work posted to the main thread can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** An NV21 frame whose left half is white and whose right half is black. */
    private static byte[] halfBrightFrame(int width, int height) {
        // NV21 holds a full luma plane followed by interleaved chroma at half that size, so
        // 320x240 needs 76,800 + 38,400 = 115,200 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            // i % width is the column: for width 320, columns 0 to 159 get luma 255 and columns
            // 160 to 319 get 0; chroma at 128 below adds no colour.
            frame[i] = (byte) (i % width < width / 2 ? 255 : 0);
        }
        for (int i = width * height; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }

    /** Hands the camera a frame and waits for CameraDrawer to show the rendered bitmap. */
    private static Bitmap renderFrame(CameraActivity activity) throws InterruptedException {
        CameraDrawer drawer = activity.findViewById(R.id.cameraDrawer);
        // Clearing the field first makes the wait see only the bitmap drawn from this frame, not
        // one left from an earlier frame.
        drawer.bitmap = null;
        shadowOf(camera(activity)).invokePreviewCallback(
                halfBrightFrame(preview(activity).getCameraPreviewWidth(), preview(activity).getCameraPreviewHeight()));
        waitFor(() -> drawer.bitmap != null);
        return drawer.bitmap;
    }

    /** Brightest channel value in the columns from to to. */
    private static int brightest(Bitmap bitmap, int from, int to) {
        int max = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = from; x < to; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Takes the largest of red, green and blue over every row of columns from
                // (inclusive) to to (exclusive), so 0 means the region is fully black.
                max = Math.max(max, Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel))));
            }
        }
        return max;
    }

    @Test
    public void liveViewDrawsFramesAsCharactersInEachLettersMode() throws Exception {
        for (int mode = 0; mode <= 3; mode++) {
            // commit() writes synchronously, so the mode is stored before the activity is built.
            app.getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE).edit().putInt("LETTERS_MODE", mode).commit();
            ActivityController<CameraActivity> controller = start();
            CameraActivity activity = controller.get();
            assertEquals(View.GONE, activity.findViewById(R.id.button_cameraSide).getVisibility());
            assertEquals(320, preview(activity).getCameraPreviewWidth());
            assertEquals(240, preview(activity).getCameraPreviewHeight());
            // The buffer handed to the camera holds 12 bits per pixel: 320 * 240 * 12 / 8 =
            // 115,200 bytes.
            assertEquals(320 * 240 * 12 / 8, shadowOf(camera(activity)).getAddedCallbackBuffers().get(0).length);

            Bitmap bitmap = renderFrame(activity);
            assertEquals(320, bitmap.getWidth());
            // The white half sits on the left of the frame, so at display rotation 90 the left
            // quarter must hold bright characters and the right quarter none, in every letters
            // mode.
            assertTrue("mode " + mode, brightest(bitmap, 0, 80) > 100);
            assertEquals("mode " + mode, 0, brightest(bitmap, 240, 320));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void noCameraToastsAndCloses() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();

        assertEquals("Camera not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoSavesTheNextFrameInPictures() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity activity = start().get();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HackTheWorld");

        // Storage not mounted: nothing is written.
        activity.onClick_Photo(null);
        // The press alone saves nothing; the photo comes from the frame rendered after it, and
        // with storage unmounted that save ends in the failure toast.
        renderFrame(activity);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_save_photo_in_phone_gallery), ShadowToast.getTextOfLatestToast());
        // list() gives null when the folder was never created, which also counts as nothing
        // written.
        assertTrue(folder.list() == null || folder.list().length == 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowToast.reset();
        renderFrame(activity);
        assertNull("a frame without a press saves nothing", ShadowToast.getTextOfLatestToast());
        activity.onClick_Photo(null);
        renderFrame(activity);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.photo_saved_in_phone_gallery_), ShadowToast.getTextOfLatestToast());
        File[] photos = folder.listFiles();
        assertEquals(1, photos.length);
        // Names are thermalcamera_, eight digits, an underscore, six digits and .jpg; the file is
        // also handed to the media scanner.
        assertTrue(photos[0].getName().matches("thermalcamera_\\d{8}_\\d{6}\\.jpg"));
        Bitmap photo = android.graphics.BitmapFactory.decodeStream(new java.io.FileInputStream(photos[0]));
        assertEquals(320, photo.getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photos[0].getPath()));
    }

    @Test
    public void photoAsksForStoragePermission() {
        // Storage permission is not granted in this test, so the press must request it.
        CameraActivity activity = start().get();

        activity.onClick_Photo(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_msg_write), shadowOf(dialog).getMessage().toString());
        // The positive button asks again, as a new request object with the same code 1002.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.take_picture), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchOpensTheOtherCameraWithMirroredFrames() throws Exception {
        // A front camera makes two cameras, which shows the switch button.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_cameraSide).getVisibility());
        Camera back = camera(activity);

        activity.findViewById(R.id.button_cameraSide).performClick();

        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The new camera gets no preview until the surface callbacks run again.
        createSurface(activity);
        Bitmap bitmap = renderFrame(activity);
        // Frames from the front camera are mirrored, so the white left half of the frame ends up
        // in the right quarter.
        assertEquals(0, brightest(bitmap, 0, 80));
        assertTrue(brightest(bitmap, 240, 320) > 100);
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        renderFrame(activity);
        Camera first = camera(activity);

        // A surface destroyed and created again for the same preview queues a new buffer.
        int queued = shadowOf(first).getAddedCallbackBuffers().size();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview(activity)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        createSurface(activity);
        assertEquals(queued + 1, shadowOf(first).getAddedCallbackBuffers().size());

        controller.pause();
        // Pausing releases the camera and drops the processing task reference; resume then opens a
        // new Camera object.
        assertTrue(shadowOf(first).isReleased());
        assertNull(ReflectionHelpers.getField(activity, "processingTask"));

        controller.resume();
        assertNotSame(first, camera(activity));
        createSurface(activity);
        assertNotNull(renderFrame(activity));

        // A pause while the worker waits for the frame lock lets it finish instead of waiting 3 s.
        Object lock = ReflectionHelpers.getField(activity, "lock");
        CountDownLatch held = new CountDownLatch(1);
        // This thread holds the activity's frame lock for 300 ms, so the worker handling the next
        // frame blocks on it.
        new Thread(() -> {
            synchronized (lock) {
                held.countDown();
                LockSupport.parkNanos(300_000_000L);
            }
        }).start();
        // await() returns only once the lock is held, and the 50 ms sleep below lets the worker
        // reach it before the pause.
        held.await();
        shadowOf(camera(activity)).invokePreviewCallback(halfBrightFrame(320, 240));
        Thread.sleep(50);
        long pausedAt = System.currentTimeMillis();
        controller.pause();
        // Pause must return within 2 s, well short of the 3 s wait named in the comment above.
        assertTrue(System.currentTimeMillis() - pausedAt < 2000);
    }

    @Test
    public void turnedFramesFillTheTurnedBitmap() throws Exception {
        // Display at 0 with the sensor at 90: frames are turned clockwise by 90 degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        Bitmap bitmap = renderFrame(start().get());

        // Width and height swap: the 320x240 frame becomes a 240x320 bitmap.
        assertEquals(240, bitmap.getWidth());
        assertEquals(320, bitmap.getHeight());
        // The white left half becomes the top half.
        assertTrue(brightest(Bitmap.createBitmap(bitmap, 0, 130, 240, 30), 0, 240) > 100);
        assertEquals(0, brightest(Bitmap.createBitmap(bitmap, 0, 180, 240, 140), 0, 240));
    }

    @Test
    public void previewPicksCameraModesAndTheLargestSizeWithinTheBudget() {
        // 1280x720 gives a budget of 460,800 pixels.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(1280);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(720);
        // Built without createSurface so the parameter lists below are in place before the surface
        // callbacks choose modes.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // Raw keys fill the lists the camera reports as supported; the test expects shade over
        // auto, auto over night and continuous-video over auto.
        parameters.set("whitebalance-values", "auto,shade");
        parameters.set("scene-mode-values", "auto,night");
        parameters.set("focus-mode-values", "auto,continuous-video");
        parameters.set("preview-size-values", "320x240,640x480,800x600");
        camera.setParameters(parameters);

        createSurface(activity);
        parameters = camera.getParameters();
        assertEquals("shade", parameters.getWhiteBalance());
        assertEquals("auto", parameters.getSceneMode());
        assertEquals("continuous-video", parameters.getFocusMode());
        // 640x480 is 307,200 pixels, within 460,800, while 800x600 is 480,000 and over it, so 640
        // wins.
        assertEquals(640, parameters.getPreviewSize().width);

        // When no size fits, the smallest is taken.
        parameters.set("preview-size-values", "1024x768,800x600");
        camera.setParameters(parameters);
        createSurface(activity);
        // 800x600 (480,000) and 1024x768 (786,432) both exceed the budget, so the smaller, 800, is
        // picked.
        assertEquals(800, camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void yuvToArgbConvertsAndClampsEachTwoByTwoBlock() {
        // 4x2 luma, then one chroma pair per 2x2 block: the first byte feeds red, the second blue.
        byte[] frame = {10, (byte) 200, 50, 60, 100, (byte) 150, 70, 80, (byte) 228, (byte) 128, (byte) 128, (byte) 128};
        // Traced for pixel 0: luma 10 with the red byte 100 above 128 gives red 110, green falls
        // below zero and clamps to 0, and blue stays 10 because its byte is 128; pixel 1, luma
        // 200, would reach red 300 and clamps to 255. Pixels 2, 3, 6 and 7 share the block with
        // neutral chroma and stay grey.
        int[] expected = {0xFF6E000A, 0xFFFF81C8, 0xFF323232, 0xFF3C3C3C, 0xFFC81D64, 0xFFFA4F96, 0xFF464646, 0xFF505050};
        assertArrayEquals(expected, CameraActivity.yuvToArgb(frame, new int[8], 4, 2));

        // The mirrored version reverses each row, so every pixel keeps its colour and moves to
        // column 3 minus its column.
        int[] mirrored = {0xFF3C3C3C, 0xFF323232, 0xFFFF81C8, 0xFF6E000A, 0xFF505050, 0xFF464646, 0xFFFA4F96, 0xFFC81D64};
        assertArrayEquals(mirrored, CameraActivity.yuvToArgbMirrored(frame, new int[8], 4, 2));
    }
}
