package com.lanrino.ioioscript;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's cameras for the first camera view on screen: back camera 0 zooms (0-4), has colour
 * effects and a torch, and records in "high" quality; front camera 1; the view's surface appears, then the camera delivers
 * two NV21 preview frames 0.3 s apart (grey, then with a red top-left third), answers a pending focus
 * request, and the script's OnHost() runs.
 */
public class CameraHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) throws Exception {
        device();
        CamView cam = find(host.activity.mainLayout);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(cam)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, cam.getWidth(), cam.getHeight());
        host.run(500);
        int[] grey = {100, 128, 128}, red = {81, 90, 240};
        feed(host, cam, frame(cam.previewWidth, cam.previewHeight, grey));
        feed(host, cam, frame(cam.previewWidth, cam.previewHeight, red));
        ShadowCamera camera = Shadow.extract(cam.camera);
        if (camera.hasRequestedAutoFocus()) {
            camera.invokeAutoFocusCallback(true, cam.camera);
        }
        host.activity.executeJs("OnHost()", 0, null);
    }

    /** A back camera 0 with zoom, colour effects, a torch and a recording profile, and a front camera 1. */
    public static void device() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", 4);
        params.set("zoom", 0);
        params.set("effect-values", "none,mono,negative,sepia");
        params.set("effect", "none");
        params.set("flash-mode-values", "auto,on,off,torch");
        camera.setParameters(params);
        camera.release();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000,
                30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
    }

    /** Delivers a preview frame, then lets 0.3 s pass. */
    public static void feed(ScriptHost host, CamView cam, byte[] frame) throws InterruptedException {
        ((ShadowCamera) Shadow.extract(cam.camera)).invokePreviewCallback(frame);
        Thread.sleep(300);
        host.run(300);
    }

    /** An NV21 frame: Y, U, V = 100, 128, 128 (grey), with the top-left third in the given Y, U, V. */
    public static byte[] frame(int width, int height, int[] yuv) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean box = x < width / 3 && y < height / 3;
                frame[y * width + x] = (byte) (box ? yuv[0] : 100);
                if (x % 2 == 0 && y % 2 == 0) {
                    int uv = width * height + y / 2 * width + x;
                    frame[uv] = (byte) (box ? yuv[2] : 128);
                    frame[uv + 1] = (byte) (box ? yuv[1] : 128);
                }
            }
        }
        return frame;
    }

    static CamView find(View view) {
        for (int n = 0; view instanceof ViewGroup && n < ((ViewGroup) view).getChildCount(); n++) {
            CamView found = find(((ViewGroup) view).getChildAt(n));
            if (found != null) {
                return found;
            }
        }
        return view instanceof CamView ? (CamView) view : null;
    }
}
