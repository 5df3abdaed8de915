/*
 * Shows a live camera preview on a SurfaceView and turns preview frames into results for a script.
 * The surface callbacks drive the camera's life: surfaceCreated opens it, surfaceChanged picks the
 * preview size and focus mode and registers onPreviewFrame, and surfaceDestroyed releases it.
 * onPreviewFrame converts each NV21 frame to pixels. Those pixels feed lastFrame, up to two image
 * views, colour sampling, UDP JPEG streaming and grid motion detection. Results reach the IEvent
 * listener as named events. The setters and configure methods change fields that the preview
 * callback reads; the parameter setters need an open camera. lastFrame is shared under bitmapLock
 * and lumaData under lumaLock.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.FaceDetector;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import unnamed.CardViewImpl;
import unnamed.JpegBuffer;
import unnamed.ScriptUtils;

/**
 * The view registers itself as the holder callback in the constructor, as the preview callback in
 * surfaceChanged, and as the picture callback in takePicture.
 */
public class CamView extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback, Camera.PictureCallback {
    public Context context;
    /**
     * The camera that surfaceCreated opens. The constructor sets it from the settings string.
     */
    public int cameraId = 0;
    public int cameraCount = 1;
    /**
     * Stays 1 unless the constructor finds a front-facing camera. It is compared with cameraId to
     * choose mirroring and the direction of the 90-degree photo and frame rotation.
     */
    public int frontCameraId = 1;
    public Camera camera;
    public SurfaceHolder surfaceHolder;
    public ImageViewIF previewView;
    public IEvent eventListener;
    /**
     * Holds the most recently constructed view.
     */
    public static CamView instance;
    /**
     * previewBitmap is created once and refilled each frame while useBitmap is set. viewBitmap is
     * non-null only while setPreviewView has a target, and onPictureTaken uses it to decide
     * whether to show the saved photo.
     */
    public Bitmap previewBitmap, viewBitmap;
    public JpegBuffer jpegBuffer;
    public volatile boolean autoFocusRunning = false;
    public volatile boolean soundEnabled = true;
    public String photoEventName, colorEventName, focusEventName, cameraReadyEventName;
    public String settings;
    public long fpsTimer = System.currentTimeMillis();
    public int frameCount = 0;
    /**
     * The latest processed frame: either previewBitmap itself or a rotated copy of it, replaced
     * under bitmapLock.
     */
    public Bitmap lastFrame;
    public FaceDetector faceDetector;
    public int faceLimit;
    public MediaRecorder recorder;
    public ImageView[] imageViews = new ImageView[2];
    public Bitmap[] bitmaps = new Bitmap[2];
    public Object bitmapLock = new Object();
    public long lastFrameTime = 0;
    public boolean useBitmap = false, useYuv = false, autoRotate = true;
    /**
     * -999 means not set. The preview then follows the display rotation, and photos and frames get
     * the automatic 90-degree correction.
     */
    public int previewOrientation = -999, photoRotation = -999;
    public int videoWidth = 0, videoHeight = 0;
    public int previewWidth, previewHeight;
    public boolean recording = false, previewing = false;
    public DatagramSocket udpSocket;
    public DatagramPacket udpPacket;
    public byte sendBuffer[];
    public String streamHost = "";
    /**
     * frameRateLimit caps processed frames per second only while no image views are attached.
     * jpegQuality and packetSize apply to streamed frames.
     */
    public int streamPort = 0, jpegQuality = 80, frameRateLimit = 20, packetSize = 8800;
    public String resolutionName = "";
    public boolean takingPicture = false;
    public boolean abgrFormat = false;
    public boolean motionDetect = false;
    /**
     * motionData holds one value per grid cell, motionWidth times motionHeight entries, filled row
     * by row.
     */
    public int motionWidth = 3, motionHeight = 3, motionData[], motionThreshold = 1, motionIntervalMs = 500;
    public long lastMotionTime = 0;
    public String motionEventName;
    public Bitmap motionBitmap;
    public ImageView motionImageView;
    /**
     * Allocated at first use with the preview size. It is then shared by the RGB conversion, the
     * image view copies and the motion difference image.
     */
    public int pixelBuffer[];
    public ArrayList<PointF> samplePoints;
    public int sampleSize = 1;
    public float sampleIntervalMs = 20;
    public long lastSampleTime = 0;
    public boolean saveMotionPictures = false;
    public String saveDirectory = "/sdcard";
    public String fileNamePattern = "snap#";
    public String pictureFilePath;
    /**
     * fileIndex cycles from 1 to maxFileIndex in the names of motion-triggered pictures.
     */
    public int maxFileIndex = 10, fileIndex = 1;
    /**
     * A copy of the whole NV21 frame, chroma included, refreshed on every frame while useYuv is
     * set.
     */
    public byte lumaData[];
    public Object lumaLock = new Object();

    public CamView(Context context, Activity activity, IEvent eventListener,
                   String settings) {
        super(context);
        if( CardViewImpl.logEnabled) Log.d("Nxt", "CamView in");

        this.context = context;
        this.settings = settings;
        this.eventListener = eventListener;
        instance = this;

        // Counts the cameras and looks up the front-facing one through reflection. Any failure is
        // logged and keeps whatever values were set before it.
        try {
            // Try to get frontCameraId
            Class cameraClass = Class.forName("android.hardware.Camera");
            Method method;

            method = cameraClass.getMethod("getNumberOfCameras");
            if (method != null) {
                cameraCount = (Integer) method.invoke(null);
                Class cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
                Object cameraInfo = cameraInfoClass.newInstance();
                Field facingField = null;
                if (cameraInfo != null) {
                    facingField = cameraInfo
                            .getClass()
                            .getField("facing");
                }

                Method getCameraInfo = cameraClass.getMethod("getCameraInfo", int.class,
                        cameraInfoClass);

                if (getCameraInfo != null && facingField != null) {
                    // If several cameras face front, the last one found wins.
                    for (int i = 0; i < cameraCount; i++) {
                        getCameraInfo.invoke(null, i, cameraInfo);
                        if (facingField.getInt(cameraInfo)
                                == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            try {
                                // Only checks that open(int) exists; no camera is opened here.
                                method = cameraClass.getMethod("open", int.class);
                                if (method != null) {
                                    if( CardViewImpl.logEnabled) Log.d("Nxt",
                                            "Id of front camera: " + i);
                                    frontCameraId = i;
                                }
                            } catch (RuntimeException ex) {
                                Log.e("Nxt", "Camera failed to open: "
                                        + ex.getLocalizedMessage());
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("Nxt", "Exception: Getting camera info", ex);
        }

        // Get the camera resolution
        if (settings.indexOf("cif") > -1) {
            resolutionName = "CIF";
        } else if (settings.indexOf("qvga") > -1) {
            resolutionName = "QVGA";
        } else if (settings.indexOf("svga") > -1) {
            resolutionName = "SVGA";
        } else if (settings.indexOf("vga") > -1) {
            resolutionName = "VGA";
        } else if (settings.indexOf("uxga") > -1) {
            resolutionName = "UXGA";
        } else if (settings.indexOf("xga") > -1) {
            resolutionName = "XGA";
        }

        // Later checks override earlier ones. So "front cam0" selects camera 0, and cam3 beats
        // every other choice.
        if (settings.indexOf("front") > -1) {
            cameraId = frontCameraId;
        }

        if (settings.indexOf("cam0") > -1) {
            cameraId = 0;
        }

        if (settings.indexOf("cam1") > -1) {
            cameraId = 1;
        }

        if (settings.indexOf("cam2") > -1) {
            cameraId = 2;
        }

        if (settings.indexOf("cam3") > -1) {
            cameraId = 3;
        }

        if (settings.indexOf("nosound") > -1) {
            soundEnabled = false;
        }

        // Slow bitmap copying can be optional
        if (settings.indexOf("usebitmap") > -1) {
            useBitmap = true;
        }

        // Raw YUV frame data can optionally be kept for luminance reads
        if (settings.indexOf("useyuv") > -1) {
            useYuv = true;
        }

        if (settings.indexOf("abgr") > -1) {
            abgrFormat = true;
        }

        if (settings.indexOf("norotate") > -1) {
            autoRotate = false;
        }

        if( CardViewImpl.logEnabled) Log.d("Nxt", "Camera starting...");
        try {
            // Once this callback is registered, the surface's lifecycle calls surfaceCreated,
            // surfaceChanged and surfaceDestroyed, which open, configure and release the camera.
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
            if( CardViewImpl.logEnabled) Log.d("Nxt", "Getting surface");
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception ex) {
            Log.e("Nxt", "CamView constructor failed: " + ex.toString());
        }

        if( CardViewImpl.logEnabled) Log.d("Nxt", "CamView out");
    }

    public void setFocusEventName(String eventName) {
        focusEventName = eventName;
    }

    public void setMotionEventName(String eventName) {
        motionEventName = eventName;
    }

    public void setPhotoEventName(String eventName) {
        photoEventName = eventName;
    }

    public void setCameraReadyEventName(String eventName) {
        cameraReadyEventName = eventName;
    }

    /**
     * The stored angle also makes surfaceChanged reapply it instead of following the display
     * rotation.
     */
    public void setPreviewOrientation(int orientation) {
        previewOrientation = orientation;
        setDisplayOrientation(camera, previewOrientation);
    }

    /**
     * Reads, changes and writes back the camera parameters. This needs an open camera and a key
     * and value the driver accepts, or setParameters throws.
     */
    public void setStringParameter(String key, String val) {
        Camera.Parameters p = camera.getParameters();
        p.set(key, val);
        camera.setParameters(p);
    }

    public void setIntParameter(String key, int value) {
        Camera.Parameters p = camera.getParameters();
        p.set(key, value);
        camera.setParameters(p);
    }

    /**
     * Example: asking for 1000x750 when 1024x768 and 1280x720 are supported. 1280x720's ratio,
     * 1.78, is outside 0.12 of 1.33, so 1024x768 is chosen.
     */
    public void setPictureSize(int x, int y) {
        Camera.Parameters p = camera.getParameters();
        Camera.Size best = findNearestSize(
                p.getSupportedPictureSizes(),
                x,
                y);
        p.setPictureSize(best.width, best.height);
        if( CardViewImpl.logEnabled) Log.d("Nxt", "Setting nearest picture size: "
                + best.width + "x" + best.height);
        camera.setParameters(p);
    }

    public void setPhotoRotation(int val) {
        photoRotation = val;
    }

    /**
     * The view's drawable must be a BitmapDrawable or the cast throws. Passing null detaches the
     * preview target.
     */
    public void setPreviewView(ImageViewIF imageView) {
        viewBitmap = null;
        previewView = null;
        if (imageView != null) {
            previewView = imageView;
            BitmapDrawable drawable = (BitmapDrawable) previewView
                    .getDrawable();
            viewBitmap = drawable.getBitmap();
        }
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * value is a zoom index from 0 to getMaxZoom2().
     */
    public void setZoom(int value) {
        Camera.Parameters p = camera.getParameters();
        p.setZoom(value);
        camera.setParameters(p);
    }

    /**
     * Runs at most one focus thread. It refocuses every 500 ms until autoFocusRunning is cleared
     * by stopPreview, surfaceDestroyed or a non-macro focus mode.
     */
    public final void startAutoFocus() {
        if (autoFocusRunning) {
            return;
        }
        autoFocusRunning = true;

        new Thread(new Runnable() {
            public void run() {
                if( CardViewImpl.logEnabled) Log.d("Nxt", "Starting auto-focus thread");
                // The flag is volatile and read on every pass, so the thread ends within about 500
                // ms after it is cleared.
                while (autoFocusRunning) {
                    triggerFocus();
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {

                    }
                }
                if( CardViewImpl.logEnabled) Log.d("Nxt", "Stopping auto-focus thread");
            }
        }).start();
    }

    /**
     * On failure, previewing keeps its old value. surfaceCreated reads previewing to restart the
     * preview when the surface is recreated.
     */
    public void startPreview() {
        try {
            if( CardViewImpl.logEnabled) Log.d("Nxt", "Starting preview");
            camera.startPreview();
            previewing = true;
            if (settings.indexOf("macro") > -1) {
                startAutoFocus();
            }
        } catch (Exception ex) {
            Log.e("Nxt",
                    "Failed to start camera preview: " + ex.toString());
        }
    }

    /**
     * Does nothing unless a recording is running. The recorder is released before lock, which
     * hands the camera back to this view.
     */
    public void stopRecording() {
        if (recording) {
            recorder.stop();
            recorder.release();
            camera.lock();
            recording = false;
        }
    }

    /**
     * Clearing autoFocusRunning ends the focus thread, if one is running.
     */
    public void stopPreview() {
        camera.stopPreview();
        autoFocusRunning = false;
        previewing = false;
    }

    /**
     * An empty host turns streaming off and closes the socket, so the next stream opens a new one.
     * A non-empty host sets useBitmap, because frames are streamed from lastFrame. A host of
     * "SmartWatch" leaves every setting unchanged.
     */
    public void configureStreaming(String host, int port, int quality,
                                   int frameRate, int packetSize) {
        if (host.equals("SmartWatch")) {
            return;
        }

        streamHost = host;
        if (host.length() > 0) {
            streamPort = port;
            jpegQuality = quality;
            frameRateLimit = frameRate;
            this.packetSize = packetSize;
            useBitmap = true;
        } else {
            if (udpSocket != null) {
                udpSocket.close();
                udpSocket = null;
            }
        }
    }

    /**
     * Only one capture runs at a time. Calls made while takingPicture is set are dropped, and the
     * flag is cleared in onPictureTaken, or here when the capture cannot be started.
     */
    public void takePicture(String path) {
        // The path is resolved against IOIOScript.mainDir before it is stored for onPictureTaken.
        path = ScriptUtils.resolvePath(path, IOIOScript.mainDir);
        try {
            if (takingPicture) {
                if( CardViewImpl.logEnabled) Log.d("Nxt", "Already taking picture");
                return;
            }

            pictureFilePath = path;

            takingPicture = true;
            if( CardViewImpl.logEnabled) Log.d("Nxt", "TakePicture playsound=" + soundEnabled);

            if (soundEnabled) {
                // The shutter callback plays a key-click sound. Passing null skips it.
                camera.takePicture(shutterCallback, null, this);
            } else {
                camera.takePicture(null, null, this);
            }
        } catch (Exception ex) {
            takingPicture = false;
            Log.e("Nxt", "TakePicture failed!", ex);
        }
    }

    /**
     * Splits one JPEG-compressed frame into UDP datagrams. Each datagram is an 8-byte header
     * followed by up to packetSize bytes of JPEG. The header holds four 16-bit little-endian
     * values: packet index, packet count, width and height.
     */
    public final void sendFrame(Bitmap bitmap, int width, int height) {
        try {
            if (jpegBuffer == null) {
                jpegBuffer = new JpegBuffer();
            } else {
                jpegBuffer.reset();
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality,
                    jpegBuffer);
            byte[] frameData = jpegBuffer.getBuffer();
            int dataLeft = jpegBuffer.getCount();

            // The socket and destination are fixed at the first send. A new host or port takes
            // effect only after configureStreaming has closed the socket with an empty host.
            if (udpSocket == null) {
                udpSocket = new DatagramSocket();
                udpSocket.setSendBufferSize(184320);
                udpPacket = new DatagramPacket(new byte[1],
                        1, InetAddress
                        .getByName(streamHost),
                        streamPort);
            }
            // Example: a 20000-byte JPEG with packetSize 8800 gives sendSize 8800 and totalPackets
            // 2 + 1 = 3. Packets carry 8800, 8800 and 2400 bytes.
            int sendSize = Math.min(dataLeft, packetSize);
            int totalPackets = dataLeft / sendSize
                    + (dataLeft % sendSize > 0 ? 1 : 0);
            int frameIndex = 0;
            int frameOffset = 0;

            if (sendBuffer == null) {
                // Allocated once, with room for a 3-byte-per-pixel frame plus the header, then
                // reused for every packet.
                sendBuffer = new byte[3 * width * height + 8];
            }

            while (dataLeft > 0) {
                sendBuffer[0] = (byte) frameIndex;
                sendBuffer[1] = (byte) (frameIndex >> 8);
                sendBuffer[2] = (byte) totalPackets;
                sendBuffer[3] = (byte) (totalPackets >> 8);
                sendBuffer[4] = (byte) width;
                sendBuffer[5] = (byte) (width >> 8);
                sendBuffer[6] = (byte) height;
                sendBuffer[7] = (byte) (height >> 8);

                int len = Math.min(sendSize, dataLeft);
                System.arraycopy(frameData, frameOffset,
                        sendBuffer, 8, len);
                udpPacket.setData(sendBuffer, 0,
                        8 + len);
                dataLeft -= len;
                frameOffset += len;
                udpSocket.send(udpPacket);
                frameIndex++;
            }
        } catch (Exception ex) {
            Log.e("Nxt",
                    "Exception:",
                    ex);
        }
    }

    /**
     * Makes two passes. The first keeps sizes whose width/height ratio is within 0.12 of the
     * preferred one and picks the smallest height difference. If none fits, the second ignores the
     * ratio. On ties the earlier size in the list wins. Example: for 640x480, the list 1280x720,
     * 800x600, 640x480 rejects 1280x720 on ratio and picks 640x480, which has height difference 0.
     * A null list returns null.
     */
    public final Camera.Size findNearestSize(List<Camera.Size> sizes, int preferredWidth,
                                             int preferredHeight) {
        double TARGET_RATIO = preferredWidth / ((double) preferredHeight);
        double MAX_TOLERANCE = 0.12;
        Camera.Size optimal = null;
        double minDiffHeight = Double.MAX_VALUE;

        if (sizes == null) {
            return null;
        }

        double fallbackMinDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            if( CardViewImpl.logEnabled) Log.d("Nxt", "Supported picture size = " + size.width + "x"
                    + size.height);
            double ratio = size.width / ((double) size.height);

            if (Math.abs(ratio - TARGET_RATIO) > MAX_TOLERANCE) {
                continue;
            }

            if (Math.abs(size.height - preferredHeight) < minDiffHeight) {
                optimal = size;
                minDiffHeight = Math.abs(size.height - preferredHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimal == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - preferredHeight) < fallbackMinDiff) {
                    optimal = size;
                    fallbackMinDiff = Math.abs(size.height - preferredHeight);
                }
            }
        }

        return optimal;
    }

    /**
     * data must hold at least one element, because data[0] is read unconditionally. For example,
     * {3,0,7} becomes "[3,0,7]".
     */
    public String toJsonArray(int[] data) {
        String json = "[" + data[0];
        for (int i = 1; i < data.length; i++) {
            json += "," + data[i];
        }
        json += "]";
        return json;
    }

    /**
     * Motion pictures are saved only when the directory resolves to non-null. fileCount bounds the
     * index that replaces # in pattern.
     */
    public void configureSaving(String dir, String pattern, int fileCount) {
        String resolvedDir = ScriptUtils.resolvePath(dir, IOIOScript.mainDir);
        saveMotionPictures = (resolvedDir != null);
        saveDirectory = resolvedDir;
        fileNamePattern = pattern;
        maxFileIndex = fileCount;
    }

    /**
     * Reports the average color at each sample point at most once per sampleIntervalMs. Points are
     * fractions of the sampled frame's size. For example, (0.5, 0.5) on 320x240 with sampleSize 3 reads x
     * = 160..162 at y = 120. Each point is reported as [b,g,r].
     */
    public final void sampleColors(Bitmap bitmap) {
        // The interval check runs before any work, so frames arriving faster than sampleIntervalMs
        // cost nothing here.
        if (System.currentTimeMillis() - lastSampleTime < sampleIntervalMs) {
            return;
        }
        lastSampleTime = System.currentTimeMillis();

        String colors = "[";
        for (PointF p : samplePoints) {
            int r = 0;
            int g = 0;
            int b = 0;

            for (int j = 0; j < sampleSize; j++) {
                int x = (int) ((p.x * bitmap.getWidth()) + j);
                int y = (int) (p.y * bitmap.getHeight());

                // Columns past the right edge are skipped, but the sum is still divided by
                // sampleSize below.
                if (x < bitmap.getWidth() && y < bitmap.getHeight()) {
                    // getPixel returns ARGB, so the low byte is blue, bits 8-15 green and bits
                    // 16-23 red.
                    b += bitmap.getPixel(x, y) & 0xff;
                    g += bitmap.getPixel(x, y) >> 8 & 0xff;
                    r += bitmap.getPixel(x, y) >> 16 & 0xff;
                }
            }
            r = r / sampleSize;
            g = g / sampleSize;
            b = b / sampleSize;
            colors += (colors.length() > 1) ? ",[" : "[";
            colors += b + "," + g + "," + r + "]";
        }
        colors += "]";
        // Example event text: "colors([[10,20,30],[0,0,255]])" for an event named colors with two
        // points.
        eventListener.OnEvent(colorEventName + "(" + colors + ")");
    }

    /**
     * Both target bitmaps must be mutable and previewWidth by previewHeight, or setPixels throws.
     * Errors are logged and the frame is skipped.
     */
    public void copyToImageViews() {
        try {
            if (bitmaps[0] != null) {
                bitmaps[0].setPixels(pixelBuffer, 0, previewWidth, 0, 0, previewWidth,
                        previewHeight);
                imageViews[0].postInvalidate();
            }

            if (bitmaps[1] != null) {
                bitmaps[1].setPixels(pixelBuffer, 0, previewWidth, 0, 0, previewWidth,
                        previewHeight);
                imageViews[1].postInvalidate();
            }
        } catch (Exception ex) {
            Log.e("Nxt", "DuplicateImage: failed", ex);
        }
    }

    /**
     * Runs on the latest frame only; before any frame exists the result is "[]". The face detector
     * needs RGB_565 input, so the frame is first drawn into a temporary 565 copy under bitmapLock.
     */
    public String detectFaces(int maxFaces) {
        int found;
        FaceDetector.Face[] faces;
        if (lastFrame == null) return "[]";

        StringBuilder json = new StringBuilder("[");

        PointF midPoint;
        synchronized (bitmapLock) {
            Bitmap tmp = Bitmap.createBitmap(lastFrame.getWidth(), lastFrame.getHeight(),
                    Bitmap.Config.RGB_565);
            new Canvas(tmp)
                    .drawBitmap(
                            lastFrame,
                            new Matrix(), new Paint());

            // The detector is built once, with the first frame's size and maxFaces. Later calls
            // reuse it, so a different maxFaces or frame size has no effect.
            if (faceDetector == null) {
                faceDetector = new FaceDetector(tmp.getWidth(),  tmp.getHeight(), maxFaces);
                faceLimit = maxFaces;
            }
            faces = new FaceDetector.Face[faceLimit];
            found = faceDetector.findFaces(tmp, faces);

            tmp.recycle();
        }

        for (int i = 0; i < found; i++) {
            FaceDetector.Face face = faces[i];
            midPoint = new PointF();
            face.getMidPoint(midPoint);

            if( CardViewImpl.logEnabled) Log.d("Nxt", "Face " + i + " found with " + face.confidence()
                    + " confidence!");
            if( CardViewImpl.logEnabled) Log.d("Nxt", "Face " + i + " eye distance "
                    + face.eyesDistance());
            if( CardViewImpl.logEnabled) Log.d("Nxt", "Face " + i + " pose " + face.pose(FaceDetector.Face.EULER_Z));
            if( CardViewImpl.logEnabled) Log.d("Nxt", "Face " + i + " midpoint (between eyes) " + midPoint);

            if (json.length() > 1) {
                json.append(",");
            }
            json.append("{");
            json.append("confidence:" + face.confidence());
            json.append(",eyeDistance:" + face.eyesDistance());
            // x is mirrored across the frame width. For example, a midpoint at x 100 in a
            // 320-pixel-wide frame is reported as 220.
            json.append(",midPoint:{ x:" + (lastFrame.getWidth() - midPoint.x) + ",y:" +
                    midPoint.y + "}");
            json.append(",pose:" + face.pose(FaceDetector.Face.EULER_Z));
            json.append("}");
        }
        json.append("]");
        return json.toString();
    }

    /**
     * Each pass gets a new FocusCallback, which sends the focus event when a name is set.
     */
    public void triggerFocus() {
        if( CardViewImpl.logEnabled) Log.d("Nxt", "Focusing...");
        camera.autoFocus(new FocusCallback(this));
    }

    public int getCameraCount() {
        return cameraCount;
    }

    /**
     * Returns the supported effects joined by commas, in the order the camera lists them.
     */
    public String getColorEffects() {
        String colorEffects = "";
        Camera.Parameters params = camera.getParameters();
        for (String colorEffect : params.getSupportedColorEffects()) {
            if (colorEffects.length() > 0) {
                colorEffects += ",";
            }
            colorEffects += colorEffect;
        }

        return colorEffects;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getMaxZoom2() {
        Camera.Parameters p = camera.getParameters();
        return p.getMaxZoom();
    }

    /**
     * Returns every camera parameter as one flattened key=value string.
     */
    public String getFlattenedParameters() {
        Camera.Parameters p = camera.getParameters();
        return p.flatten();
    }

    /**
     * Example result: "1024 x 768,640 x 480".
     */
    public String getPictureSizes() {
        Camera.Parameters p = camera.getParameters();
        String sizeList = "";
        List<Camera.Size> sizes = p.getSupportedPictureSizes();
        for (Camera.Size size : sizes) {
            if (sizeList.length() > 0) {
                sizeList += ",";
            }
            sizeList += size.width + " x " + size.height;
        }
        return sizeList;
    }

    /**
     * The "luma" format returns Base64 of lumaData, which is filled only while useyuv is set. Any
     * other format encodes the given region of lastFrame through ScriptUtils while holding
     * bitmapLock.
     */
    public String getFrameData(String format, int x, int y, int width, int height) {
        if (format.toLowerCase().contains("luma")) {
            synchronized (lumaLock) {
                return Base64.encodeToString(lumaData, Base64.NO_WRAP);
            }
        } else {
            return ScriptUtils.encodeBitmapRegion(lastFrame, bitmapLock,
                    format,
                    x, y, width, height, true);
        }
    }

    public int getZoom2() {
        Camera.Parameters p = camera.getParameters();
        return p.getZoom();
    }

    /**
     * Decodes the JPEG, rotates it if needed, saves it at quality 95 and reports the path. It then
     * restarts the preview and clears takingPicture so the next capture can begin.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if( CardViewImpl.logEnabled) Log.d("Nxt", "onPictureTaken data = " + data);
        Bitmap bitmap = null;
        // Starts null so the cleanup below also runs when decoding fails.
        Bitmap rotatedBitmap = bitmap;

        try {
            // Save a 1:1 potentially rotated bitmap
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // The activity's rotation decides the automatic correction. At 0, the photo is turned
            // 90 degrees: clockwise for the back camera, counter-clockwise for the front camera.
            int rotation = ((IOIOScript) context)
                    .getRotationDegrees();
            rotatedBitmap = bitmap;

            // If a specific rotation was requested
            if (photoRotation != -999) {
                if( CardViewImpl.logEnabled) Log.d("Nxt", "Rotating photo");

                Matrix matrix = new Matrix();
                matrix.postRotate(photoRotation);

                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            } else if (rotation == 0) {
                // Handle the case where the photo comes
                // back offset by 90 degrees
                if( CardViewImpl.logEnabled) Log.d("Nxt", "Rotating photo by 90 degrees");

                Matrix matrix = new Matrix();

                if (cameraId == frontCameraId) {
                    matrix.postRotate(-90);
                } else {
                    matrix.postRotate(90);
                }

                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }

            // The try-with-resources block closes the stream even when compress throws.
            if (pictureFilePath != null) {
                if( CardViewImpl.logEnabled) Log.d("Nxt", "Saving jpeg" + pictureFilePath);
                try (FileOutputStream fos = new FileOutputStream(
                        pictureFilePath)) {
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG,
                            95, fos);
                }
            }

            // The saved file, not the in-memory bitmap, is loaded into the preview view and
            // resized to its pixel size.
            if (viewBitmap != null) {
                previewView.loadImage(pictureFilePath,
                        previewView.getWidth(),
                        previewView.getHeight(),
                        0, 0, "px,resize");
            }

            if (photoEventName != null) {
                // The path is wrapped in escaped quotes so the event argument arrives as a string
                // literal.
                eventListener.OnEvent(
                        null, photoEventName, "\\\"" +
                                pictureFilePath + "\\\"");
            }
        } catch (Exception ex) {
            Log.e("Nxt", "onPictureTaken: failed", ex);
            eventListener.OnError((ex.getCause() != null ? ex.getCause() : ex).getMessage());
        }

        if (bitmap != null) {
            bitmap.recycle();
        }
        if (rotatedBitmap != null) {
            rotatedBitmap.recycle();
        }

        // Taking a picture stops the camera preview, so it is restarted here. takingPicture is
        // cleared only after that.
        this.camera.startPreview();
        takingPicture = false;
    }

    /**
     * Synchronized so that frames are processed one at a time. Steps run in this order: copy the
     * raw frame, limit the frame rate, convert to pixels, publish lastFrame, feed consumers,
     * detect motion, then count fps.
     */
    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        try {
            boolean process = false;
            if (useYuv) {
                synchronized (lumaLock) {
                    if (lumaData == null || lumaData.length != data.length) {
                        lumaData = new byte[data.length];
                    }
                    System.arraycopy(data, 0, lumaData, 0, data.length);
                }
            }

            // The frame-rate limit applies only without image views. For example, frameRateLimit
            // 20 lets one frame through every 50 ms.
            if (bitmaps[0] == null) {
                if (System.currentTimeMillis() - lastFrameTime < (1000 / frameRateLimit)) {
                    return;
                }
                lastFrameTime = System.currentTimeMillis();
            }

            // Conversion runs only when something reads the pixels: the bitmap path or the first
            // image view.
            if (useBitmap || bitmaps[0] != null) {
                process = true;
            }

            if (process) {
                if (pixelBuffer == null) {
                    pixelBuffer = new int[previewWidth * previewHeight];
                }

                // With image views attached or abgr set, pixels are packed ABGR (flags 0).
                // Otherwise they are packed ARGB, the order Bitmap.setPixels takes.
                NV21toRGB32(
                        data,
                        previewWidth,
                        previewHeight,
                        pixelBuffer, (abgrFormat || bitmaps[0] != null) ? 0 : 1);

                // lastFrame is replaced under bitmapLock so that detectFaces and getFrameData
                // never see it half-built.
                synchronized (bitmapLock) {
                    if (useBitmap) {
                        if (previewBitmap == null) {
                            previewBitmap = Bitmap.createBitmap(
                                    previewWidth,
                                    previewHeight, Bitmap.Config.ARGB_8888);
                        }

                        previewBitmap.setPixels(pixelBuffer, 0,
                                previewWidth, 0, 0, previewWidth,
                                previewHeight);

                        // Same rotation rule as onPictureTaken, except that the automatic
                        // 90-degree turn can be disabled with norotate. Each rotated frame is a
                        // new bitmap.
                        int rotation = ((IOIOScript) context)
                                .getRotationDegrees();
                        lastFrame = previewBitmap;
                        if (photoRotation != -999) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(photoRotation);

                            lastFrame = Bitmap.createBitmap(previewBitmap, 0, 0,
                                    previewBitmap.getWidth(), previewBitmap.getHeight(),
                                    matrix, true);
                        } else if (rotation == 0 && autoRotate) {
                            Matrix matrix = new Matrix();

                            if (cameraId == frontCameraId) {
                                matrix.postRotate(-90);
                            } else {
                                matrix.postRotate(90);
                            }

                            lastFrame = Bitmap.createBitmap(previewBitmap, 0, 0,
                                    previewBitmap.getWidth(), previewBitmap.getHeight(),
                                    matrix, true);
                        }
                    }
                }

                if (bitmaps[0] != null) {
                    copyToImageViews();
                }

                // Sampling and streaming read lastFrame. That is why configureSampling and
                // configureStreaming turn useBitmap on.
                if (colorEventName != null) {
                    sampleColors(lastFrame);
                }

                // A rotated frame swaps the dimensions, so a 320x240 preview is sent with a
                // 240x320 header.
                if (streamHost.length() > 0) {
                    sendFrame(
                            lastFrame,
                            lastFrame.getWidth(), lastFrame.getHeight());
                }
            }


            // Motion detection works on the raw luminance bytes, independent of the conversion
            // above.
            if (motionDetect) {
                if (pixelBuffer == null) {
                    pixelBuffer = new int[previewWidth * previewHeight];
                }

                if (motionDetect) {
                    boolean front = (frontCameraId == cameraId);

                    // detectMotion overwrites pixelBuffer with the difference image. This happens
                    // only after this frame's image views, sampling and streaming have used the
                    // converted pixels.
                    if (detectMotion(data, previewWidth, previewHeight, pixelBuffer,
                            motionWidth, motionHeight, motionThreshold,
                            motionData, front ? 1 : 0) > 0) {
                        // Allow at most one event per motion interval
                        if (System.currentTimeMillis() - lastMotionTime > motionIntervalMs) {
                            if (saveMotionPictures) {
                                String fileName = fileNamePattern;
                                // Example: pattern "snap#" with maxFileIndex 3 saves snap1.jpg,
                                // snap2.jpg, snap3.jpg, then snap1.jpg again.
                                if (fileNamePattern.indexOf("#") > -1) {
                                    fileName = fileNamePattern.replace("#",
                                            Integer.toString(fileIndex));
                                }
                                takePicture(saveDirectory + "/" + fileName + ".jpg");

                                fileIndex++;
                                if (fileIndex > maxFileIndex) {
                                    fileIndex = 1;
                                }
                            }

                            if (motionEventName != null) {
                                eventListener.OnEvent(null,
                                        motionEventName,
                                        toJsonArray(motionData));
                            }

                            lastMotionTime = System.currentTimeMillis();
                        }
                    }
                } else {
                    lumaToGrey(data, previewWidth, previewHeight, pixelBuffer);
                }

                // Copies the raw ints. The difference image is grey, so the channel order does not
                // matter, but motionBitmap must match the preview size at 4 bytes per pixel.
                if (motionBitmap != null) {
                    motionBitmap.copyPixelsFromBuffer(
                            IntBuffer.wrap(pixelBuffer));
                    motionImageView.postInvalidate();
                }
            }

            // Logs the rate every 50 frames. For example, 50 frames in 2500 ms gives 20 fps.
            frameCount++;
            if (frameCount == 50) {
                double elapsedMs = (System.currentTimeMillis() - fpsTimer);
                if( CardViewImpl.logEnabled) Log.d("Nxt", "fps = " + (frameCount / (elapsedMs / 1000)));

                fpsTimer = System.currentTimeMillis();
                frameCount = 0;
            }
        } catch (Exception ex) {
            Log.e("Nxt", "onPreviewFrame: failed", ex);
            // Reports the underlying cause's message when there is one, such as for wrapped
            // exceptions.
            eventListener.OnError((ex.getCause() != null ? ex.getCause() : ex).getMessage());
        }
    }

    /**
     * true when the camera lists any flash mode.
     */
    public boolean hasFlash() {
        Camera.Parameters p = camera.getParameters();
        return p.getSupportedFlashModes() != null;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * A width or height of 0 turns detection off. Each call reallocates motionData for the new
     * grid. The view's drawable must be a BitmapDrawable.
     */
    public void configureMotion(int width, int height, int threshold, int intervalMs,
                                ImageViewIF imageView) {
        if (width == 0 || height == 0) {
            motionDetect = false;
            return;
        }

        motionDetect = true;
        motionWidth = width;
        motionHeight = height;
        motionThreshold = threshold;
        motionIntervalMs = intervalMs;
        motionData = new int[motionWidth * motionHeight];
        motionBitmap = null;
        motionImageView = null;

        if (imageView != null) {
            motionImageView = imageView;
            BitmapDrawable drawable = (BitmapDrawable) motionImageView
                    .getDrawable();
            motionBitmap = drawable.getBitmap();
        }
    }

    /**
     * Records video from this camera to videoPath. maxDuration is in seconds; for example, 2.5
     * becomes 2500 ms. 0 or less means no limit.
     */
    public void startRecording(String videoPath, float maxDuration, String quality) throws IOException {
        quality = quality.toLowerCase(Locale.ROOT);
        videoPath = ScriptUtils.resolvePath(videoPath, IOIOScript.mainDir);
        int videoQuality = CamcorderProfile.QUALITY_HIGH;

        // The camera must be unlocked before MediaRecorder can take it. stopRecording, or a
        // failed start, locks it again.
        camera.unlock();

        recorder = new MediaRecorder();
        try {
            recorder.setCamera(camera);

            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            CamcorderProfile profile;

            // Matching is by substring in this order, so qvga is tested before vga. A bare number
            // is taken as a CamcorderProfile quality constant.
            if (quality.contains("high")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_HIGH);
            } else if (quality.contains("low")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_LOW);
            } else if (quality.contains("480p")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_480P);
            } else if (quality.contains("720p")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_720P);
            } else if (quality.contains("1080p")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_1080P);
            } else if (quality.contains("2k")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_2K);
            } else if (quality.contains("4k")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_4KDCI);
            } else if (quality.contains("8k")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_8KUHD);
            } else if (quality.contains("qvga")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_QVGA);
            } else if (quality.contains("vga")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_VGA);
            } else if (quality.contains("cif")) {
                profile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_CIF);
            } else if (ScriptUtils.parseIntOrDefault(quality, 0) > 0) {
                videoQuality = ScriptUtils.parseRoundedInt(quality);
                profile = CamcorderProfile.get(videoQuality);
            } else {
                // With no recognised quality, the front camera gets the high or low profile of
                // camera id 0 and the other cameras get QUALITY_HIGH.
                if (cameraId == frontCameraId) {
                    if (CamcorderProfile.hasProfile(0,
                            CamcorderProfile.QUALITY_HIGH)) {
                        profile = CamcorderProfile.get(0,
                                CamcorderProfile.QUALITY_HIGH);
                    } else {
                        profile = CamcorderProfile.get(0,
                                CamcorderProfile.QUALITY_LOW);
                    }
                } else {
                    profile = CamcorderProfile
                            .get(CamcorderProfile.QUALITY_HIGH);
                }
            }
            recorder.setProfile(profile);

            // Set after setProfile, so a chosen video size overrides the profile's size.
            if (videoWidth > 0 && videoHeight > 0) {
                recorder.setVideoSize(videoWidth, videoHeight);
            }

            if (maxDuration > 0) {
                recorder.setMaxDuration((int) (maxDuration * 1000));
            }

            recorder.setOutputFile(videoPath);

            // The recorder draws on the preview surface only while a preview is running.
            if (previewing) {
                recorder.setPreviewDisplay(surfaceHolder.getSurface());
            }

            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (IOException | RuntimeException e) {
            // A failed start gives the camera back to this view.
            recorder.release();
            camera.lock();
            throw e;
        }
    }

    /**
     * Runs after surfaceCreated and on each size change. It applies orientation, preview size and
     * focus mode in one setParameters call, then registers this view for preview frames. The
     * camera must already be open, or the error is logged.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if( CardViewImpl.logEnabled) Log.d("Nxt", "PictureFormat = " + parameters.getPictureFormat());

            if (previewOrientation != -999) {
                setDisplayOrientation(camera, previewOrientation);
            } else {
                updateOrientation();
            }

            int width = w;
            int height = h;

            // A named resolution from the settings replaces the surface size. Otherwise the
            // surface's own width and height are the target.
            if (resolutionName.equals("CIF")) {
                width = 352;
                height = 288;
            } else if (resolutionName.equals("QVGA")) {
                width = 320;
                height = 240;
            } else if (resolutionName.equals("VGA")) {
                width = 640;
                height = 480;
            } else if (resolutionName.equals("SVGA")) {
                width = 800;
                height = 600;
            } else if (resolutionName.equals("XGA")) {
                width = 1024;
                height = 768;
            } else if (resolutionName.equals("UXGA")) {
                width = 1600;
                height = 1200;
            }

            // The chosen size defines previewWidth and previewHeight, which every frame consumer
            // assumes.
            Camera.Size size = findNearestSize(
                    parameters.getSupportedPreviewSizes(),
                    width,
                    height);
            parameters.setPreviewSize(size.width, size.height);
            previewWidth = size.width;
            previewHeight = size.height;

            if( CardViewImpl.logEnabled) Log.d("Nxt", "Nearest preview size: " + width + "x" + height + " -> "
                    + previewWidth + "x" + previewHeight);

            // Passing the parameters and false leaves the write to the single setParameters below
            // and starts no focus thread.
            applyFocusMode(settings, parameters, false);

            int currentFps = parameters.getPreviewFrameRate();
            if( CardViewImpl.logEnabled) Log.d("Nxt", "Current preview frame rate = " + currentFps);

            List<Integer> rates = parameters.getSupportedPreviewFrameRates();
            for (Integer rate : rates) {
                if( CardViewImpl.logEnabled) Log.d("Nxt", "Supported preview frame rate:" + rate);
            }

            if( CardViewImpl.logEnabled) Log.d("Nxt", "Setting parmeters");
            camera.setParameters(parameters);
            camera.setPreviewCallback(this);
        } catch (Exception ex) {
            Log.e("Nxt",
                    "Camera surfaceChanged failed: " + ex.toString());
        }
    }

    /**
     * Plays a key-click sound effect through the system audio service when the shutter fires.
     */
    public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    };

    /**
     * Opens cameraId and attaches it to the surface. It restarts the preview if one was running
     * before the surface went away, then sends the camera-ready event. Any failure releases the
     * camera and leaves camera null.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if( CardViewImpl.logEnabled) Log.d("Nxt", "Camera surfaceCreated");
        try {
            int count = 0;

            int tries = 5;
            // Up to five attempts, 200 ms apart, for failures that open raises as RuntimeException
            // (invoke wraps them); the first success stops the loop.
            while (count++ < tries) {
                try {
                    Method openMethod = Camera.class
                            .getMethod("open", int.class);
                    camera = (Camera) openMethod.invoke(null, cameraId);
                    break;
                } catch (RuntimeException | InvocationTargetException e) {
                    Thread.sleep(200);
                }
            }

            // The camera must be attached to the surface before startPreview.
            camera.setPreviewDisplay(holder);

            if (previewing) {
                startPreview();
            }

            if (cameraReadyEventName != null) {
                eventListener.OnEvent(
                        null,
                        cameraReadyEventName,
                        "");
            }
        } catch (Exception ex) {
            if (camera != null) {
                camera.release();
            }
            camera = null;
            Log.e("Nxt", "Camera surfaceCreated failed: " + ex.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if( CardViewImpl.logEnabled) Log.d("Nxt", "Camera surfaceDestroyed");
        // The focus thread stops with the camera; startPreview starts it again when the surface
        // returns.
        autoFocusRunning = false;
        try {
            // The preview callback is removed first, so no frame arrives while the camera is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        } catch (Exception ex) {
            Log.e("Nxt",
                    "Camera surfaceDestroyed failed: " + ex.toString());
        }
    }

    /**
     * Converts an NV21 frame (a width*height Y plane, then one V,U byte pair per 2x2 block) to
     * opaque 32-bit pixels with BT.601 coefficients. flags 1 gives ARGB ints (0xAARRGGBB, as
     * Bitmap.setPixels takes them); flags 0 gives ABGR ints (0xAABBGGRR).
     */
    private void NV21toRGB32(byte[] yuv, int width, int height,
                                    int[] rgb, int flags) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two luma rows. Rows 0 and 1 both read the chroma row that
            // starts at frameSize.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = (yuv[j * width + i] & 0xff) - 16;
                if (y < 0) {
                    y = 0;
                }
                // One V,U pair covers two pixels: it is read at even columns and reused at the
                // next odd column.
                if ((i & 1) == 0) {
                    v = (yuv[uvp++] & 0xff) - 128;
                    u = (yuv[uvp++] & 0xff) - 128;
                }
                // Fixed-point math with coefficients scaled by 1024. Channels are clamped to
                // 0..262143, 18 bits, and the top 8 bits become the byte. Example: Y=235 with
                // U=V=128 gives y=219 and 1192*219=261048. 261048>>10 is 254 for each channel.
                int y1192 = 1192 * y;
                int r = Math.max(0, Math.min(262143, y1192 + 1634 * v));
                int g = Math.max(0, Math.min(262143, y1192 - 833 * v - 400 * u));
                int b = Math.max(0, Math.min(262143, y1192 + 2066 * u));
                if (flags == 1) {
                    // (r << 6) & 0xff0000 moves bits 10-17 of r into bits 16-23. (g >> 2) and (b
                    // >> 10) do the same for bits 8-15 and 0-7.
                    rgb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
                } else {
                    rgb[j * width + i] = 0xff000000 | ((b << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((r >> 10) & 0xff);
                }
            }
        }
    }

    /**
     * Turns the frame's luminance into opaque grey pixels; grey is the same in every channel
     * order.
     */
    private void lumaToGrey(byte[] yuv, int width, int height,
                                  int[] rgb) {
        int frameSize = width * height;
        for (int i = 0; i < frameSize; i++) {
            // Multiplying by 0x010101 copies the byte into all three channels. For example, 0x80
            // becomes 0xff808080.
            rgb[i] = 0xff000000 | ((yuv[i] & 0xff) * 0x010101);
        }
    }

    /**
     * The luminance of the frame before, for motion detection; null until the first frame.
     */
    private byte[] motionReference;

    /**
     * Compares the frame's luminance with the frame before, over a motionRegionWidth by
     * motionRegionHeight grid of cells. A cell's change is the mean absolute luminance
     * difference of its pixels (0-255). motionData gets, row by row, each cell's change where it
     * is above threshold and 0 elsewhere; with front set, columns are mirrored to match the
     * mirrored front-camera preview. rgb gets the difference image as opaque grey pixels.
     * Returns the number of cells above threshold (0 for the first frame).
     */
    private int detectMotion(byte[] yuv, int width, int height,
                              int[] rgb,
                              int motionRegionWidth, int motionRegionHeight,
                              int threshold,
                              int[] motionData, int front) {
        int frameSize = width * height;
        // Only the Y plane, frameSize bytes, is kept. A change of preview size also restarts the
        // reference.
        if (motionReference == null || motionReference.length != frameSize) {
            motionReference = new byte[frameSize];
            System.arraycopy(yuv, 0, motionReference, 0, frameSize);
            Arrays.fill(motionData, 0);
            return 0;
        }

        long[] sums = new long[motionRegionWidth * motionRegionHeight];
        int[] counts = new int[sums.length];
        for (int j = 0; j < height; j++) {
            int row = j * motionRegionHeight / height;
            for (int i = 0; i < width; i++) {
                int p = j * width + i;
                int diff = Math.abs((yuv[p] & 0xff) - (motionReference[p] & 0xff));
                rgb[p] = 0xff000000 | (diff * 0x010101);
                // Example: width 320 with 3 columns maps x 0-106 to column 0, 107-213 to column 1
                // and 214-319 to column 2.
                int cell = row * motionRegionWidth + i * motionRegionWidth / width;
                sums[cell] += diff;
                counts[cell]++;
            }
        }
        System.arraycopy(yuv, 0, motionReference, 0, frameSize);

        int moved = 0;
        for (int row = 0; row < motionRegionHeight; row++) {
            for (int col = 0; col < motionRegionWidth; col++) {
                int index = row * motionRegionWidth + col;
                int change = counts[index] > 0 ? (int) (sums[index] / counts[index]) : 0;
                // Example with 3 columns and front set: the change in column 0 is stored in column
                // 2.
                int cell = row * motionRegionWidth + (front == 1 ? motionRegionWidth - 1 - col : col);
                if (change > threshold) {
                    motionData[cell] = change;
                    moved++;
                } else {
                    motionData[cell] = 0;
                }
            }
        }
        return moved;
    }

    private native int H263Encode(byte[] yuv, byte[] h263);

    /**
     * Colours are read from lastFrame, so naming an event turns useBitmap on. A size or interval
     * of 0 or less keeps the current value.
     */
    public void configureSampling(String colors, String colorEvent, int size, float interval) {
        colorEventName = colorEvent;
        if (colorEvent != null) {
            useBitmap = true;
        }

        if (interval > 0) {
            sampleIntervalMs = interval;
        }

        if (size > 0) {
            sampleSize = size;
        }

        samplePoints = new ArrayList<PointF>();
        if (colors == null || colors.length() == 0) {
            return;
        }
        // Points are separated by | and written as x,y fractions. For example, "0.5,0.5|0.1,0.9"
        // gives two points. Each point needs a comma, or parts[1] throws.
        String[] points = colors.split("\\|");
        for (int i = 0; i < points.length; i++) {
            String[] parts = points[i].split(",");
            float x = ScriptUtils.parseFloatSafe(parts[0]);
            float y = ScriptUtils.parseFloatSafe(parts[1]);
            samplePoints.add(new PointF(x, y));
        }
    }

    public void updateOrientation() {
        if( CardViewImpl.logEnabled) Log.d("Nxt", "Setting camera orientation");

        Camera.Parameters parameters = camera.getParameters();

        Configuration config = ((IOIOScript) context).getResources()
                .getConfiguration();

        int rotation = ((IOIOScript) context).getWindowManager()
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        // Maps the display rotation to a camera display angle: 0 to 90, 90 to 0, 180 to 270 and
        // 270 to 180.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 90;
                break;
            case Surface.ROTATION_90:
                degrees = 0;
                break;
            case Surface.ROTATION_180:
                degrees = 270;
                break;
            case Surface.ROTATION_270:
                degrees = 180;
                break;
            default:
                degrees = 90;
                break;
        }
        Log.v("Nxt", "Preview rotation angle: " + degrees);
        setDisplayOrientation(camera, degrees);
    }

    public void setColorEffect(String colorEffect) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setColorEffect(colorEffect.toLowerCase());
        camera.setParameters(parameters);
    }

    /**
     * Calls setDisplayOrientation through reflection. Any failure is swallowed, so the preview
     * keeps its previous orientation.
     */
    public void setDisplayOrientation(Camera camera, int angle) {
        try {
            Method setDisplayOrientationMethod = camera
                    .getClass().getMethod("setDisplayOrientation", int.class);
            if (setDisplayOrientationMethod != null) {
                setDisplayOrientationMethod.invoke(camera, angle);
            }
        } catch (Exception e) {
            // Graceful degradation
        }

    }

    /**
     * Clears both slots first, so a null argument detaches that view. Each drawable must be a
     * BitmapDrawable. While slot 0 is set, frames skip the rate limit and are packed ABGR.
     */
    public void setImageViews(ImageViewIF imageView, ImageViewIF imageView2) {
        bitmaps[0] = null;
        imageViews[0] = null;
        bitmaps[1] = null;
        imageViews[1] = null;
        if (imageView != null) {
            imageViews[0] = imageView;
            BitmapDrawable drawable = (BitmapDrawable) imageView
                    .getDrawable();
            bitmaps[0] = drawable.getBitmap();
        }

        if (imageView2 != null) {
            imageViews[1] = imageView2;
            BitmapDrawable drawable = (BitmapDrawable) imageView2
                    .getDrawable();
            bitmaps[1] = drawable.getBitmap();
        }
    }

    public void setFlash(boolean enabled) {
        Camera.Parameters parameters = camera.getParameters();

        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null) {
            return;
        }

        // Torch mode gives a steady light. Disabling it sets FLASH_MODE_OFF.
        if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            if( CardViewImpl.logEnabled) Log.d("Nxt", "Setting flash mode to FLASH_MODE_TORCH");

            if (enabled) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
        } else {
            // Without torch support, enabling starts an autofocus pass and sets FLASH_MODE_ON,
            // then immediately FLASH_MODE_OFF. Disabling sets FLASH_MODE_AUTO and starts an
            // autofocus pass with no callback.
            try {
                if (enabled) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            if( CardViewImpl.logEnabled) Log.d("Nxt", "Focused");
                        }
                    });

                    if( CardViewImpl.logEnabled) Log.d("Nxt", "Setting flash mode to FLASH_MODE_ON");
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    camera.setParameters(parameters);

                    parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                } else {
                    if( CardViewImpl.logEnabled) Log.d("Nxt", "Setting flash mode to FLASH_MODE_OFF");
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    camera.setParameters(parameters);
                    camera.autoFocus(null);
                }
            } catch (Exception ex) {
                Log.e("Nxt",
                        "Camera surfaceChanged failed: " + ex.toString());
            }
        }
    }

    /**
     * Returns the first of values, in preference order, that supportedValues contains. It returns
     * null if none matches or the collection is null. Example: supported [auto, macro] with values
     * macro, edof, auto gives macro.
     */
    public static String firstSupported(Collection<String> supportedValues,
                                        String... values) {
        if( CardViewImpl.logEnabled) Log.d("Nxt", "Supported values: " + supportedValues);
        String settableValue = null;
        if (supportedValues != null) {
            for (String value : values) {
                if (supportedValues.contains(value)) {
                    settableValue = value;
                    break;
                }
            }
        }
        if( CardViewImpl.logEnabled) Log.d("Nxt", "Settable value: " + settableValue);
        return settableValue;
    }

    /**
     * With macro in the settings it prefers macro, then edof, then auto, and can start the focus
     * thread. Otherwise it prefers continuous picture, then continuous video, then auto, and stops
     * the focus thread.
     */
    public void applyFocusMode(String settings, Camera.Parameters parameters,
                               boolean scheduleFocus) {
        settings = settings.toLowerCase(Locale.ROOT);
        boolean video = (settings.indexOf("video") > -1);

        Camera.Parameters params = parameters;
        if (parameters == null) {
            params = camera.getParameters();
        }
        if (settings.indexOf("macro") > -1) {
            String mode = firstSupported(
                    params.getSupportedFocusModes(),
                    Camera.Parameters.FOCUS_MODE_MACRO,
                    Camera.Parameters.FOCUS_MODE_EDOF,
                    Camera.Parameters.FOCUS_MODE_AUTO);
            if (mode != null) {
                if( CardViewImpl.logEnabled) Log.d("Nxt", "Setting auto-focus mode: " + mode);
                params.setFocusMode(mode);
            }

            if (scheduleFocus) {
                startAutoFocus();
            }
        } else {
            // In video mode the first choice is a name no camera lists, so continuous video is
            // preferred.
            String mode = firstSupported(
                    params.getSupportedFocusModes(),
                    video ? "xxx"  // In video mode, skip continuous-picture
                    : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                    Camera.Parameters.FOCUS_MODE_AUTO);

            if (mode != null) {
                if( CardViewImpl.logEnabled) Log.d("Nxt", "Setting auto-focus mode: " + mode);
                params.setFocusMode(mode);
            }

            autoFocusRunning = false;
        }

        // Parameters read here are written back here. Parameters passed in are left for the caller
        // to apply.
        if (parameters == null) {
            camera.setParameters(params);
        }
    }
}
