package com.lanrino.ioioscript;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ScriptUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The controls and layouts that a script builds, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final ThemeStyle theme = ChromeClient.theme;
    private ScriptHost host;

    /** A script whose OnStart puts what add() gets, and buttons that btn() makes, in a full-screen layout. */
    static String app(String body) {
        return "function add(v) { lay.addView(v); return v; }\nfunction log(s) { console.log(s); }\n"
                + "function toast(s) { app.showToast(s, 'short'); }\n"
                + "function btn(t, f) { add(app.createButton(t, 0.4, 0.1, '')).setClickScript(f); }\n"
                + "function OnStart() {\n lay = app.createLayout('linear', 'FillXY');\n" + body
                + "\n app.addToDrawer(lay, '');\n}\n";
    }

    private void start(String body) throws Exception {
        host = ScriptHost.start(app(body));
    }

    private TextView view(String text) {
        return (TextView) ScriptHost.find(host.activity.mainLayout, text);
    }

    /** The view to which the script gave the id. */
    private <T extends View> T byId(int id) {
        return host.activity.findViewById(id);
    }

    static boolean logged(String text) {
        return ScriptHost.logs().stream().anyMatch(l -> l.contains("Console: " + text));
    }

    static void assertLogged(String text) {
        assertTrue(text, logged(text));
    }

    @After
    public void restoreTheme() {
        ChromeClient.theme = theme;
    }

    @Test
    public void textControlsShowAndChangeTheirText() throws Exception {
        start("add(app.createText('Plain')); tv = add(app.createTextView('Hello', 0.8, 0.1, ''));\n"
                + "ed = add(app.createEditText('first', 0.8, 0.1, '')); ed.setValue('typed'); tv.setText('Changed');\n"
                + "log('read ' + ed.getText() + ' ' + tv.getText());");
        assertNotNull(view("Plain"));
        assertNotNull(view("Changed"));
        assertNotNull(view("typed"));
        assertLogged("read typed Changed");
    }

    @Test
    public void buttonsTakeTheirStylesClicksAndChanges() throws Exception {
        ChromeClient.theme = new ThemeStyle();
        ChromeClient.theme.buttonBackground = new ThemeStyle.CustomBackground();
        ChromeClient.theme.buttonBackground.color = 0xff4caf50L;
        start("b = add(app.createButton('Plain', 0.4, 0.1, ''));\n"
                + "b.setClickScript(function () { toast('click ' + this.getTextString()); });\n"
                + "b.setLongClickScript(function () { toast('long'); });\n"
                + "add(app.createButton('Custom', 0.4, 0.1, 'custom'));\n"
                + "add(app.createButton('Tinted', 0.4, 0.1, 'custom')).setBackgroundTint(0xff2196f3);\n"
                + "h = add(app.createButton('<i>x</i>', 0.4, 0.1, 'html')); h.setHtmlText('<b>Bold</b>');\n"
                + "h.setEnabledState(false);\n"
                + "add(app.createButton('[fa-home] Home', 0.4, 0.1, 'fontawesome'));\n"
                + "x = add(app.createButton('Old', 0.4, 0.1, '')); x.setLabel('New'); x.applySize(24, 'px');\n"
                + "x.setFontFile('/android_asset/fonts/fontawesome-webfont.ttf');");
        host.click("Plain");
        view("Plain").performLongClick();
        host.run(200);
        assertEquals(Arrays.asList("click Plain", "long"), host.toasts());
        for (String label : new String[]{"Custom", "Tinted"}) {
            LayerDrawable layers = (LayerDrawable) view(label).getBackground().getCurrent();
            assertEquals(label.equals("Custom") ? 0xff4caf50 : 0xff2196f3,
                    ((GradientDrawable) layers.getDrawable(1)).getColor().getDefaultColor());
        }
        assertFalse(view("Bold").isEnabled());
        assertEquals(0.4f, view("Bold").getAlpha(), 0.001);
        assertEquals(24f, view("New").getTextSize(), 0.01);
        assertEquals(view("\uf015 Home").getTypeface(), view("New").getTypeface());
        assertEquals("\"Bold\"", host.eval("h.getTextString()"));
    }

    @Test
    public void togglesReportTheirNewStateUnlessSilent() throws Exception {
        start("chk = add(app.createCheckBox('Check', 0.6, 0.1, ''));\n"
                + "chk.setCheckedScript(function (on) { toast('check ' + on + ' ' + this.getLabel()); });\n"
                + "sw = add(app.createSwitch('Switch', 0.6, 0.1, ''));\n"
                + "sw.setTargetName(function (on) { toast('switch ' + on); });\n"
                + "tg = add(app.createToggle('Toggle', 0.6, 0.1, ''));\n"
                + "tg.setTargetName(function (on) { toast('toggle ' + on); });\n"
                + "btn('Silent', function () { chk.setCheckedSilently(false); sw.setCheckedSilently(false);\n"
                + " tg.setCheckedSilently(false); chk.setLabel('Check 2'); sw.setLabel('Switch 2');\n"
                + " chk.setTint(0xffff0000, 'SRC_IN'); sw.applyTint(0xff00ff00, 'SRC_IN', '', true);\n"
                + " log('states ' + chk.getCheckedState() + sw.isOn() + tg.isOn() + chk.getLabel() + sw.getLabel());\n"
                + "});");
        host.click("Check").click("Switch").click("Toggle").click("Silent");
        assertEquals(Arrays.asList("check true Check", "switch true", "toggle true"), host.toasts());
        assertLogged("states falsefalsefalseCheck 2Switch 2");
    }

    @Test
    public void pickersReportValuesAndSelections() throws Exception {
        start("skb = add(app.createSeekBar(0.8, 0.1, '')); skb.setId(1);\n"
                + "skb.setScale(40); skb.setReportIntervalMs(300);\n"
                + "skb.setTargetName(function (v) { log('seek ' + v); });\n"
                + "skb.setValueSilently(10); log('value ' + skb.getScaledValue());\n"
                + "spin = add(app.createSpinner('Red,Green,Blue', 0.6, 0.1, '')); spin.setId(2);\n"
                + "spin.setTargetName(function (item, pos) { log('spin ' + item + ' ' + pos); });\n"
                + "btn('Pick', function () { spin.selectItem('Blue'); });\n"
                + "btn('Which', function () { log('on ' + spin.getSelectedText()); });");
        assertLogged("value 10");
        assertFalse(logged("seek"));
        SeekBarIF seek = byId(1);
        SpinnerIF spin = byId(2);
        seek.setProgress(500);
        seek.setProgress(600);
        Thread.sleep(350);
        seek.setProgress(750);
        host.run(100);
        assertLogged("seek 20");
        assertFalse(logged("seek 24"));
        assertLogged("seek 30");
        spin.setSelection(1);
        host.run(100).click("Pick").click("Which");
        assertLogged("spin Green 1");
        assertLogged("on Blue");
        assertFalse(logged("spin Blue"));
    }

    @Test
    public void listShowsItemsAndGridShowsImagesInColumns() throws Exception {
        File folder = Files.createTempDirectory("app").toFile();
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        File script = new File(folder, "App.js");
        String body = "add(app.createListView('Apple,Banana', 0.8, 0.3, '', '')).addItem('Cherry');\n"
                + "add(app.createImageGrid('a.png,b.png,c.png', 0.8, 0.3, 2, 100, 50, '')).setId(1);";
        Files.write(script.toPath(), app(body).getBytes("UTF-8"));
        host = new ScriptHost(script).run(500);
        for (String item : new String[]{"Apple", "Banana", "Cherry"}) {
            assertNotNull(item, view(item));
        }
        ImageGridIF grid = byId(1);
        assertEquals(3, grid.getChildCount());
        View third = grid.getChildAt(2);
        assertEquals(grid.getChildAt(0).getLeft(), third.getLeft());
        assertEquals(grid.getChildAt(0).getBottom(), third.getTop());
        assertEquals(100, third.getWidth());
        assertEquals(50, third.getHeight());
        assertNotNull(((ImageView) third).getDrawable());
    }

    @Test
    public void layoutsPlaceChildrenReportTouchesAndAnimate() throws Exception {
        start("function show(e) {\n"
                + " log(e.source.getId() + ' ' + e.action + ' ' + e.X.toFixed(2) + ',' + e.Y.toFixed(2));\n}\n"
                + "lay._set('downTarget', show); lay._set('moveTarget', show); lay._set('upTarget', show);\n"
                + "frame = add(app.createLayout('frame', 'right'));\n"
                + "frame.addView(app.createTextView('Back', 0.6, 0.1, ''));\n"
                + "frame.addView(app.createTextView('Front', 0.2, 0.05, ''));\n"
                + "abs = add(app.createLayout('absolute', 'FillX'));\n"
                + "var a = app.createTextView('Placed', 0.3, 0.05, '');\n"
                + "abs.addView(a); abs.setPosition(a, 0.5, 0.02, '');\n"
                + "card = add(app.createLayout('card', '')); card.addView(app.createTextView('Card', 0.6, 0.1, ''));\n"
                + "card._set('touchScript', show); card.setId(2); lay.setId(1);\n"
                + "lay.forwardEvent('Tada', function (name) { log('end ' + name); }, 100);");
        host.run(500);
        assertLogged("end Tada");
        assertEquals(view("Back").getRight(), view("Front").getRight());
        assertEquals(view("Back").getTop(), view("Front").getTop());
        assertEquals(IOIOScript.screenWidth / 2, view("Placed").getLeft());
        assertEquals((int) (0.02f * IOIOScript.screenHeight), view("Placed").getTop());
        TouchHost.touch(host, byId(1));
        TouchHost.touch(host, byId(2));
        for (String id : new String[]{"1", "2"}) {
            assertLogged(id + " Down 0.20,0.60");
            assertLogged(id + " Move 0.40,0.70");
            assertLogged(id + " Up 0.60,0.80");
        }
        // An unknown name plays nothing.
        assertEquals("1", host.eval("lay.forwardEvent('Tadda', null, 100); 1"));
        // A spy reports a touch that no child takes once.
        host.eval("lay._set('touchSpy', true); card._set('touchSpy', true)");
        TouchHost.touch(host, byId(1));
        TouchHost.touch(host, byId(2));
        for (String id : new String[]{"1", "2"}) {
            assertEquals(2, ScriptHost.logs().stream().filter(l -> l.contains("Console: " + id + " Down 0.20,0.60")).count());
        }
    }

    @Test
    public void scrollViewScrollsAndTabHostSwitchesTabs() throws Exception {
        start("scr = add(app.createScrollView(0.8, 0.3, '')); var inner = app.createLayout('linear', '');\n"
                + "for (var i = 0; i < 20; i++) inner.addView(app.createTextView('Row ' + i, 0.6, 0.05, ''));\n"
                + "scr.addScrollableView(inner); tabs = add(app.createTabHost('One,Two', '')); tabs.setId(1);\n"
                + "tabs.getLayout('One').addView(app.createTextView('Page 1', 0.5, 0.05, ''));\n"
                + "tabs.getLayout('Two').addView(app.createTextView('Page 2', 0.5, 0.05, ''));\n"
                + "btn('Scroll', function () { scr.scrollToScaled(0, 0.2); });\n"
                + "btn('Where', function () {\n"
                + " log('at ' + scr.getScaledScrollY().toFixed(2) + tabs._get('currentTab'));\n});");
        host.click("Scroll").click("Two");
        // Smooth scrolls advance as frames are drawn.
        View root = host.activity.getWindow().getDecorView();
        for (int n = 0; n < 5; n++) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            host.run(200);
        }
        host.click("Where");
        assertLogged("at 0.20Two");
        assertEquals(2, this.<TabHostIF>byId(1).getTabWidget().getTabCount());
        assertTrue(((View) view("Page 2").getParent()).isShown());
        assertFalse(((View) view("Page 1").getParent()).isShown());
    }

    /** Style flags are substrings: longer names are checked first, and the theme's options count as passed. */
    @Test
    public void stylesAreCheckedLongestNameFirst() throws Exception {
        ChromeClient.theme = new ThemeStyle();
        ChromeClient.theme.buttonOptions = ",trans";
        start("var s = ['lego-bw', 'lego', 'grayxs', 'bar-gray', 'gray'];\n"
                + "for (var i = 0; i < 5; i++) add(app.createButton(s[i], 0.4, 0.1, s[i]));\n"
                + "add(app.createLayout('linear', 'Left,Right,Bottom,VCenter')).setId(7);");
        float sp = host.activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(18 * sp, view("lego").getTextSize(), 0.01);
        assertTrue(view("lego-bw").getTextSize() != 18 * sp);
        assertEquals(8 * sp, view("grayxs").getTextSize(), 0.01);
        assertEquals(0xff444444, view("grayxs").getCurrentTextColor());
        assertEquals(Color.WHITE, view("bar-gray").getCurrentTextColor());
        assertEquals(0xff444444, view("gray").getCurrentTextColor());
        assertEquals(0.5f, view("lego-bw").getAlpha(), 0.001);
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, this.<LinearLayoutIF>byId(7).getGravity());
    }

    /** Auto-fit shrinks a label until it fits its box; autosize also grows it, up to 88 px. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void autoFitSizesTheLabelToItsBox() throws Exception {
        start("add(app.createButton('A rather long label that must shrink', 0.5, 0.1, 'autoshrink,singleline'));\n"
                + "add(app.createButton('Big', 0.6, 0.2, 'autosize'));\n"
                + "add(app.createButton('i', 0.9, 0.5, 'autosize'));\n"
                + "add(app.createButton('Sized to fit it', 0.5, 0.1, 'autoshrink,singleline')).applySize(40, 'px');\n"
                + "add(app.createButton('Later', 0, 0.1, 'autoshrink,singleline'));");
        float normal = IOIOScript.defaultFontSize * host.activity.getResources().getDisplayMetrics().scaledDensity;
        assertTrue(view("A rather long label that must shrink").getTextSize() < normal);
        assertTrue(view("Sized to fit it").getTextSize() < 40);
        for (String label : new String[]{"A rather long label that must shrink", "Sized to fit it"}) {
            TextView fit = view(label);
            int room = fit.getWidth() - fit.getCompoundPaddingLeft() - fit.getCompoundPaddingRight();
            assertTrue(fit.getPaint().measureText(label) <= room);
        }
        assertTrue(view("Big").getTextSize() > normal);
        assertEquals(88f, view("i").getTextSize(), 0.01);
        // Grown text stays more than 2px inside its box.
        TextView big = view("Big");
        int room = big.getWidth() - big.getCompoundPaddingLeft() - big.getCompoundPaddingRight();
        Rect text = ScriptUtils.measureText("Big", big.getPaint(), room, big.getTextSize(), false);
        assertTrue(text.width() < room - 2);
        assertTrue(text.height() < big.getHeight() - big.getCompoundPaddingTop() - big.getCompoundPaddingBottom() - 2);
        // A label laid out at zero width keeps its size until its box grows.
        TextView later = view("Later");
        later.getLayoutParams().width = IOIOScript.screenWidth / 2;
        later.requestLayout();
        host.run(100);
        assertEquals(normal, later.getTextSize(), 0.01);
    }

    /** Text sizes in px, dip, sp, mm, pt, fractions of the long (pl) or short (ps) side, or scaled sp. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void sizesAreConvertedFromTheirUnits() throws Exception {
        String[] units = {"px", "dip", "sp", "mm", "pt", "pl", "ps", ""};
        StringBuilder body = new StringBuilder("b = add(app.createButton('B', 0.5, 0.1, ''));\n");
        for (String unit : units) {
            body.append("b.applySize(" + (unit.matches("p[ls]") ? "0.05" : "10") + ", '" + unit + "'); log('[" + unit
                    + "] ' + b.getTextSize() + ' ' + b.getNumericProperty('" + unit + "'));\n");
        }
        start(body.toString());
        DisplayMetrics metrics = host.activity.getResources().getDisplayMetrics();
        assertEquals(2f, metrics.density, 0.001);
        float[] expected = {10, 20, 10 * metrics.scaledDensity, 10 * metrics.xdpi / 25.4f, 10 * metrics.xdpi / 72,
                0.05f * Math.max(IOIOScript.screenWidth, IOIOScript.screenHeight),
                0.05f * Math.min(IOIOScript.screenWidth, IOIOScript.screenHeight), 20};
        for (int n = 0; n < units.length; n++) {
            String prefix = "Console: [" + units[n] + "] ";
            String line = ScriptHost.logs().stream().filter(l -> l.contains(prefix)).findFirst().get();
            String[] values = line.substring(line.indexOf(prefix) + prefix.length()).split(" ");
            assertEquals(units[n], expected[n], Float.parseFloat(values[0]), 0.01);
            assertEquals(units[n], n == 5 || n == 6 ? 0.05f : 10, Float.parseFloat(values[1]), 0.001);
        }
        assertEquals(IOIOScript.screenWidth / 2, view("B").getLayoutParams().width);
        assertEquals((int) (0.1f * IOIOScript.screenHeight), view("B").getLayoutParams().height);
    }
}
