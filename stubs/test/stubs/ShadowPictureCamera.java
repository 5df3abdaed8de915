package stubs;

/*
 * Stand-in for the camera's picture taking. Robolectric's camera shadow answers takePicture with
 * no image; this one (otherwise Robolectric's) answers with a JPEG of the last preview frame that
 * the device delivered, in its luminance, as the camera's encoder would. While busy is above 0,
 * an open fails as a camera that another app holds does, and counts busy down.
 */

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    @RealObject
    private Camera camera;
    private byte[] frame;
    public static int busy;

    @Implementation
    protected static Camera open(int cameraId) {
        if (busy > 0) {
            busy--;
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Override
    public void invokePreviewCallback(byte[] data) {
        frame = data;
        super.invokePreviewCallback(data);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] pixels = new int[size.width * size.height];
        for (int n = 0; frame != null && n < pixels.length; n++) {
            pixels[n] = 0xff000000 | (frame[n] & 0xff) * 0x010101;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
