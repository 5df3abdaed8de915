/*
 * Tests for the views a script builds (image, camera, video, canvas, GL), each run through
 * ScriptHost. start wraps the script's OnStart body around a full-screen layout and keeps the host
 * in a field, and the helpers and later evals then use that host. The script reports results with
 * out(), whose lines are collected back by out() here, so each assertion compares the script's own
 * reports in order. Camera tests go through camera(), which lets CameraHost bring up the surface
 * and feed frames made by CameraHost.frame. Video playback is driven by PlaybackHost.
 */
package com.lanrino.ioioscript;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import stubs.ShadowPictureCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Image, camera, video, canvas and GL views from a script; frame analysis on frames made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraVideoTest {
    /**
     * Y, U, V triples for CameraHost.frame: grey keeps the background in the top-left box, and red
     * colours it.
     */
    private static final int[] GREY = {100, 128, 128}, RED = {81, 90, 240};
    private ScriptHost host;

    /**
     * Defines out() in the script, creates lay, runs onStart and adds lay to the drawer. The more
     * text follows OnStart, for extra script functions such as OnHost, which CameraHost calls.
     */
    private ScriptHost start(String onStart, String more) throws Exception {
        return host = ScriptHost.start("function out(s) { console.log('OUT ' + s); }\nfunction OnStart() {\n"
                + "  var lay = app.createLayout('linear', 'FillXY');\n" + onStart + "\n  app.addToDrawer(lay, '');\n}\n" + more);
    }

    /**
     * Keeps only the lines that the script's out() logged; 18 is the length of the "Nxt: Console:
     * OUT " prefix (5 + 9 + 4 characters).
     */
    private static List<String> out() {
        return ScriptHost.logs().stream().filter(l -> l.startsWith("Nxt: Console: OUT "))
                .map(l -> l.substring(18)).collect(Collectors.toList());
    }

    /**
     * Depth-first: the children are searched before the view itself, so the first match in child
     * order wins, and null means none was found.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T find(View view, Class<T> type) {
        for (int n = 0; view instanceof ViewGroup && n < ((ViewGroup) view).getChildCount(); n++) {
            T found = find(((ViewGroup) view).getChildAt(n), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? (T) view : null;
    }

    /** A camera view made with the options, whose ready callback runs the script text; the device shows it. */
    private CamView camera(String options, String onReady, String more) throws Exception {
        // cam is a script global so OnHost and later host.eval calls can reach it; startPreview
        // runs in the ready callback before the onReady text.
        start("  cam = app.createCamera(0.8, 0.4, '" + options + "');\n  lay.addView(cam);\n"
                + "  cam.setCameraReadyEventName(function () { cam.startPreview(); " + onReady + " });", more);
        CamView cam = find(host.activity.mainLayout, CamView.class);
        // CameraHost sets up the device cameras, shows the surface, feeds a grey frame and then a
        // red one, answers any pending focus request and calls OnHost.
        new CameraHost().act(host);
        // Lets callbacks that were posted by the last frame and by OnHost run before the test
        // reads any results.
        host.run(300);
        return cam;
    }

    @Test
    public void imageViewShowsAFileAtItsSizeAndResolution() throws Exception {
        File file = File.createTempFile("pic", ".png");
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // The view should be 0.5 × 320 = 160 wide and 0.2 × 470 = 94 high. The 40 × 20 file loads
        // at the requested 100 × 50, so pixel (50, 25) falls inside the red image.
        start("  lay.addView(app.createImageView('" + file + "', 0.5, 0.2, '', 100, 50));", "");
        ImageViewIF image = find(host.activity.mainLayout, ImageViewIF.class);
        assertEquals(Arrays.asList(160, 94, 100, 50, Color.RED), Arrays.asList(image.getWidth(), image.getHeight(),
                image.bitmap.getWidth(), image.bitmap.getHeight(), image.bitmap.getPixel(50, 25)));
    }

    @Test
    public void cameraPreviewsFocusesTakesPicturesAndSetsItsParameters() throws Exception {
        // Each camera call in the ready callback is checked later: zoom and flash through out(),
        // and picture size, effect and JPEG quality through the camera parameters. Focus and photo
        // events print lines that out() collects.
        CamView cam = camera("qvga,nosound", "cam.triggerFocus(); cam.setZoom(2); cam.setFlash(true);"
                        + "cam.setPictureSize(700, 500); cam.setColorEffect('Sepia'); cam.setIntParameter('jpeg-quality', 85);"
                        + "out([cam.getZoom2(), cam.getMaxZoom2(), cam.hasFlash(), cam.getColorEffects()].join());"
                        + "cam.setFocusEventName(function () { out('focused') });"
                        + "cam.setPhotoEventName(function (file) { out('photo ' + file) });",
                "function OnHost() { cam.takePicture('photo.jpg') }");
        assertTrue(cam.previewing);
        Camera.Parameters params = cam.camera.getParameters();
        // setFlash(true) gives the torch mode that CameraHost offers, and the 700 × 500 request
        // ends up as a 640 width.
        assertEquals("torch 640 sepia 85", params.getFlashMode() + " " + params.getPictureSize().width + " "
                + params.getColorEffect() + " " + params.get("jpeg-quality"));
        String photo = IOIOScript.mainDir + "photo.jpg";
        // The first line comes from the ready callback, "focused" from CameraHost answering the
        // focus request, and the photo line from OnHost's takePicture.
        assertEquals(Arrays.asList("2,4,true,none,mono,negative,sepia", "focused", "photo " + photo), out());
        byte[] jpeg = Files.readAllBytes(new File(photo).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The qvga frame of 320 × 240 is saved turned by 90 degrees, so the width and height come
        // out swapped.
        assertEquals(Arrays.asList(240, 320), Arrays.asList(saved.getWidth(), saved.getHeight()));
        // The surface goes during macro focus and a picture; it comes back with the camera busy once.
        cam.settings += ",macro";
        // The preview is started again, this time with macro added to the settings, before the
        // surface is taken away.
        cam.startPreview();
        cam.surfaceDestroyed(null);
        host.eval("cam.takePicture('lost.jpg')");
        // Gives the picture that was asked for without a surface time to settle before the surface
        // comes back.
        Thread.sleep(600);
        ShadowPictureCamera.busy = 1;
        cam.surfaceCreated(cam.getHolder());
        host.eval("cam.takePicture('again.jpg')");
        // The second picture is saved although the camera reported busy once.
        assertTrue(new File(IOIOScript.mainDir + "again.jpg").exists());
        ShadowCamera camera = Shadow.extract(cam.camera);
        camera.invokeAutoFocusCallback(true, cam.camera);
        Thread.sleep(1000);
        // After the focus answer and a second's wait, a new auto-focus request has been made.
        assertTrue(camera.hasRequestedAutoFocus());
    }

    @Test
    public void frameAnalysisReportsMotionColoursRegionsAndNumbersSnapshots() throws Exception {
        // Three sample points and a 3 × 3 motion grid. Snapshots go to snaps named from 'snap#',
        // with 2 as the last argument, and OnHost asks for a 4 × 2 PNG region at x 236, y 0.
        CamView cam = camera("qvga,nosound", "app.createDirectory('snaps'); cam.configureSaving('snaps', 'snap#', 2);"
                + "cam.setMotionEventName(function (cells) { out('motion ' + JSON.stringify(cells)) });"
                + "cam.configureMotion(3, 3, 10, 100, null);"
                + "cam.configureSampling('0.9,0.1|0.1,0.1|0.9,0.9', function (c) { out('colours ' + JSON.stringify(c)) }, 1, 20);",
                "function OnHost() { out(cam.getFrameData('png', 236, 0, 4, 2)) }");
        List<String> lines = out();
        // Without "norotate" the frame turns by 90 degrees: the box in the top left third shows at the top right.
        assertEquals(Arrays.asList("colours [[97,97,97],[97,97,97],[97,97,97]]", "colours [[0,0,254],[97,97,97],[97,97,97]]",
                "motion [18,0,0,0,0,0,0,0,0]"), lines.subList(0, 3));
        // Strips the data-URL prefix and decodes the Base64 PNG that getFrameData returned.
        byte[] png = Base64.decode(lines.get(3).substring("data:image/png;base64,".length()), Base64.DEFAULT);
        Bitmap region = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Columns 236 to 239 of the turned 240-wide frame lie in the red box, now at the top
        // right.
        assertEquals(Arrays.asList(4, 2, 0xfffe0000), Arrays.asList(region.getWidth(), region.getHeight(), region.getPixel(1, 1)));
        // Two more frames go through the snapshot saving, and the folder then holds exactly
        // snap1.jpg and snap2.jpg.
        CameraHost.feed(host, cam, CameraHost.frame(320, 240, GREY));
        CameraHost.feed(host, cam, CameraHost.frame(320, 240, RED));
        String[] snaps = new File(IOIOScript.mainDir, "snaps").list();
        // File.list gives no fixed order, so the names are sorted before they are compared.
        Arrays.sort(snaps);
        assertEquals(Arrays.asList("snap1.jpg", "snap2.jpg"), Arrays.asList(snaps));
        assertEquals(2, cam.fileIndex);
    }

    @Test
    public void conversionAndMotionRules() throws Exception {
        // Unlike the earlier tests, this one runs unrotated, in abgr byte order, on the front
        // camera, and samples only one point, inside the top-left box.
        CamView cam = camera("qvga,norotate,nosound,abgr,front", "cam.setMotionEventName(function (c) { out(JSON.stringify(c)) });"
                + "cam.configureMotion(3, 3, 18, 100, null);"
                + "cam.configureSampling('0.1,0.1', function (c) { out(JSON.stringify(c)) }, 1, 20);", "");
        // abgr gives red in the other byte order; a mean change of 18 in the red third is not above 18.
        assertEquals(Arrays.asList("[[97,97,97]]", "[[254,0,0]]"), out());
        // A threshold of 17 lets the same change of 18, which was not reported at 18, count as
        // motion from now on.
        host.activity.executeJs("cam.configureMotion(3, 3, 17, 100, null)", 0, null);
        host.run(100);
        // Only the top-left box takes Y 235 in the first of these frames and 16 in the second, and
        // the rest stays at 100.
        CameraHost.feed(host, cam, CameraHost.frame(320, 240, new int[]{235, 128, 128}));
        CameraHost.feed(host, cam, CameraHost.frame(320, 240, new int[]{16, 128, 128}));
        // A cell's change is its mean: 106 of the first cell's 107 columns change; the front camera mirrors cells.
        assertEquals(Arrays.asList("[[254,254,254]]", "[0,0," + 154 * 106 / 107 + ",0,0,0,0,0,0]",
                "[[0,0,0]]", "[0,0," + 219 * 106 / 107 + ",0,0,0,0,0,0]"), out().subList(2, 6));
    }

    @Test
    public void cameraRecordsVideo() throws Exception {
        // 'high' works because CameraHost added a high-quality profile for camera 0, and
        // isRecording is read before the start, after it and after the stop.
        camera("qvga,nosound", "", "function OnHost() { out(cam.isRecording()); cam.startRecording('clip.mp4', 2.5, 'high');"
                + "out(cam.isRecording()); cam.stopRecording(); out(cam.isRecording()) }");
        assertEquals(Arrays.asList("false", "true", "false"), out());
        // A start that fails (no "low" profile here) releases its recorder.
        host.eval("cam.startRecording('clip.mp4', 1, 'low')");
        // The recorder is read from the camera view's field after the failed start.
        ShadowMediaRecorder recorder = Shadow.extract(CameraHost.find(host.activity.mainLayout).recorder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void videoViewPlaysPausesSeeksAndShowsSubtitles() throws Exception {
        File dir = Files.createTempDirectory("video").toFile();
        // A 1024-byte file of zeros as the movie, with two subtitle cues at 0.5 s and 2.5 s.
        Files.write(new File(dir, "movie.mp4").toPath(), new byte[1024]);
        Files.write(new File(dir, "movie.srt").toPath(), "1\n00:00:00,500 --> 00:00:02,000\nHello\n\n2\n00:00:02,500 --> 00:00:03,000\nBye\n".getBytes());
        // The prepared callback adds subtitles, plays, pauses, seeks to 0.25 s and plays on.
        // OnHost then switches to a missing file so that the error event fires.
        start("  vid = app.createVideoView(0.8, 0.4, '');\n  lay.addView(vid);\n"
                + "  vid.setPreparedEventName(function () { vid.addSubtitles('" + dir + "/movie.srt'); vid.startPlayback();"
                + "    out(['prepared', vid.getDurationSeconds(), vid.checkPlaying()].join());"
                + "    vid.pausePlayback(); vid.seekToSeconds(0.25); out([vid.checkPlaying(), vid.getPositionSeconds()].join());"
                + "    vid.startPlayback(); });\n"
                + "  vid.setSubtitleEventName(function (t) { out(t + ' ' + vid.getPositionSeconds()) });\n"
                + "  vid.setCompletionEventName(function () { out('done ' + vid.getPositionSeconds()) });\n"
                + "  vid.setErrorEventName(function () { out('error') });\n"
                + "  vid.setVideoSource('" + dir + "/movie.mp4');", "function OnHost() { vid.setVideoSource('" + dir + "/none.mp4') }");
        new PlaybackHost().act(host);
        // Subtitle lines print at their cue start times, completion at the 4 s duration, and
        // "error" comes last, from the missing source.
        assertEquals(Arrays.asList("prepared,4,true", "false,0.25", "Hello 0.5", "Bye 2.5", "done 4", "error"), out());
        assertEquals(null, PlaybackHost.find(host.activity.mainLayout).player); // released with the old source
    }

    @Test
    public void canvasHasItsBitmapAndGlViewIsShown() throws Exception {
        // The canvas bitmap is 64 × 32 and filled with the given colour int, which getPixel
        // returns unchanged.
        start("  var canvas = app.createCanvas(1, 64, 32, -13395559, 0);\n  var bmp = canvas._get('bitmap');\n"
                + "  out([bmp.getWidth(), bmp.getHeight(), bmp.getPixel(10, 10)].join());\n"
                + "  lay.addView(app.createGLView(0.5, 0.25, ''));", "");
        assertEquals(Arrays.asList("64,32,-13395559"), out());
        GLViewIF gl = find(host.activity.mainLayout, GLViewIF.class);
        // 0.5 × 320 = 160 and 0.25 × 470 = 117.5, which gives 117.
        assertEquals(Arrays.asList(160, 117, true), Arrays.asList(gl.getWidth(), gl.getHeight(), gl.isShown()));
    }
}
