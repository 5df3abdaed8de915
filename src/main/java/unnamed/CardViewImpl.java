package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.CardViewDelegateImpl;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.lanrino.ioioscript.IOIOScript;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.util.resource.Resource;

@TargetApi(21)
public class CardViewImpl implements CardViewOperations {

    // ===========================================================
    // Fields
    // ===========================================================

    public static boolean logEnabled = true;
    public static boolean fallbackEnabled = true;
    public static boolean reflectionFailed;
    public static Method pointerCountMethod;
    public static Method axisXMethod;
    public static Method axisYMethod;


    // ===========================================================
    // Constructors
    // ===========================================================

    public CardViewImpl() {}

    public CardViewImpl(SwipeDismissBehavior behavior) {
        behavior.alphaStartSwipeDistance = SwipeDismissBehavior.clamp(0.0F, 0.1F, 1.0F);
        behavior.alphaEndSwipeDistance = SwipeDismissBehavior.clamp(0.0F, 0.6F, 1.0F);
        behavior.swipeDirection = 0;
    }

    // Parses a decimal long from bytes[start..end)
    public static long parseLong(byte[] bytes, int start, int end) {
        if (bytes == null) {
            throw new NumberFormatException("null");
        } else if (end <= start) { // Make sure length of input string is at least 1
            throw new NumberFormatException("illegal number");
        } else {
            long radix = 10;
            long result = 0L;
            boolean negative = false;
            long limit = -Long.MAX_VALUE;

            int pos;
            if (bytes[start] == '-') {
                limit = Long.MIN_VALUE;
                negative = true;
                pos = start + 1;
            } else {
                pos = start;
            }

            long multMin = limit / radix;

            if (pos < end) {
                int digit = Character.digit((char) bytes[pos++], 10);
                if (digit < 0) {
                    throw new NumberFormatException("illegal number: " + bytesToAsciiString(bytes, start, end));
                }

                result = -digit;
            }

            while (pos < end) {
                int digit = Character.digit((char) bytes[pos++], 10);
                if (digit < 0) {
                    throw new NumberFormatException("illegal number");
                }

                if (result < multMin) {
                    throw new NumberFormatException("illegal number");
                }

                result *= radix;
                if (result < limit + digit) {
                    throw new NumberFormatException("illegal number");
                }

                result -= digit;
            }

            if (negative) {
                if (pos > start + 1) {
                    return result;
                } else {
                    throw new NumberFormatException("illegal number");
                }
            } else {
                return -result;
            }
        }
    }

    public static int parseInt(byte[] bytes, int start, int end) {
        return parseInt(bytes, start, end, 10);
    }

    // Parses an int in the given radix from bytes[start..end)
    public static int parseInt(byte[] bytes, int start, int end, int radix) {
        if (bytes == null) {
            throw new NumberFormatException("null");
        } else if (end <= start) { // Make sure length of input string is at least 1
            throw new NumberFormatException("illegal number");
        } else {
            int result = 0;
            boolean negative = false;
            int limit = -Integer.MAX_VALUE;

            int pos;
            if (bytes[start] == '-') {
                limit = Integer.MIN_VALUE;
                negative = true;
                pos = start + 1;
            } else {
                pos = start;
            }

            int multMin = limit / radix;

            if (pos < end) {
                int digit = Character.digit((char) bytes[pos++], radix);
                if (digit < 0) {
                    throw new NumberFormatException("illegal number: " + bytesToAsciiString(bytes, start, end));
                }

                result = -digit;
            }

            while (pos < end) {
                int digit = Character.digit((char) bytes[pos++], radix);
                if (digit < 0) {
                    throw new NumberFormatException("illegal number");
                }

                if (result < multMin) {
                    throw new NumberFormatException("illegal number");
                }

                result *= radix;
                if (result < limit + digit) {
                    throw new NumberFormatException("illegal number");
                }

                result -= digit;
            }

            if (negative) {
                if (pos > start + 1) {
                    return result;
                } else {
                    throw new NumberFormatException("illegal number");
                }
            } else {
                return -result;
            }
        }
    }

    //Function that sends a WOL packet to a given MAC address to wakeup a dormant device
    public static String sendWakeOnLan(String mac, String host) throws IOException
    {
        String[] macParts = parseMacAddress(mac);
        byte[] addr = new byte[6];
        for(int i = 0; i < 6; i++) {
            addr[i] = (byte) Integer.parseInt(macParts[i], 16);
        }

        //Host is provided either as hostname or IP address
        byte[] wol = new byte[102];
        for(int i=0; i < 6; i++)
            wol[i] = (byte)0xFF;
        for(int i=6; i < 102; i+=6)
            System.arraycopy(addr, 0, wol, i, 6);
        InetAddress address = InetAddress.getByName(host);
        DatagramPacket packet = new DatagramPacket(wol, 102, address, 9);
        DatagramSocket socket = new DatagramSocket();
        if(logEnabled) Log.d("Nxt", "Sending WOL packet to " + host + "/" + mac);
        socket.send(packet);
        socket.close();

        return macParts[0] + ":" + macParts[1] + ":" + macParts[2] + ":" + macParts[3] + ":" + macParts[4] + ":" + macParts[5]; // return the mac address in unified format
    }

    public static void setShadowOffset(View view, float offset)
    {
        Drawable background = view.getBackground();
        if(background instanceof RoundRectDrawable)
        {
            RoundRectDrawable drawable = (RoundRectDrawable)background;
            RoundRectDrawable.State state = drawable.state;
            if(state.shadowOffset != offset)
            {
                state.shadowOffset = offset;
                drawable.onStateChanged();
            }
        }

    }

    public static void syncElevation(View view, RoundRectDrawable drawable)
    {
        ShadowConfig config = drawable.state.shadowConfig;
        boolean enabled = config != null && config.enabled;
        if(enabled)
        {
            float elevation = ViewUtils.getParentElevation(view);
            RoundRectDrawable.State state = drawable.state;
            if(state.parentElevation != elevation)
            {
                state.parentElevation = elevation;
                drawable.onStateChanged();
            }
        }

    }

    public static Packet newPacket(int kind, int status, PacketParams params) {
        ProtoBuilder packetBuilder = Packet.newBuilder();
        ProtoBuilder headerBuilder = PacketHeader.newBuilder();
        int code = params.code;
        headerBuilder.copyOnWrite();
        PacketHeader.setCode((PacketHeader) headerBuilder.instance, code);
        String label = params.label;
        headerBuilder.copyOnWrite();
        PacketHeader.setLabel((PacketHeader) headerBuilder.instance, label);
        headerBuilder.copyOnWrite();
        PacketHeader.setKind((PacketHeader) headerBuilder.instance, kind);
        packetBuilder.copyOnWrite();
        Packet.setHeader((Packet) packetBuilder.instance, (PacketHeader) headerBuilder.build());
        packetBuilder.copyOnWrite();
        Packet.setStatus((Packet) packetBuilder.instance, status);
        return (Packet) packetBuilder.build();
    }

    public static IntMessage composeButtonEvent(int value) {
        ProtoBuilder builder = IntMessage.newBuilder();
        builder.copyOnWrite();
        IntMessage.setValue((IntMessage) builder.instance, value);
        return (IntMessage) builder.build();
    }

    // Copies the input to the output (if any) and returns the number of bytes read
    public static long copyStream(InputStream in, OutputStream out, boolean closeOut) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0L;
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (read > 0) {
                    total += read;
                    if (out != null) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            if (out != null) {
                if (closeOut) {
                    out.close();
                } else {
                    out.flush();
                }
                out = null;
            }
            in.close();
        } catch (Throwable e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {}
            }
            if (closeOut && out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {}
            }
            throw e;
        }
        if (closeOut && out != null) {
            try {
                out.close();
            } catch (Throwable ignored) {}
        }
        return total;
    }

    public static float distance(float x1, float y1, float x2, float y2){
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.hypot(dx, dy);
    }

    // Largest distance from (x, y) to any corner of the given rectangle
    public static float maxCornerDistance(float x, float y, float left, float top, float right, float bottom){
        float uLeft = distance(x,y,left,top);
        float uRight = distance(x,y,right,top);
        float bRight = distance(x,y,right,bottom);
        float bLeft = distance(x,y,left,bottom);
        if(uLeft > uRight && uLeft > bRight && uLeft > bLeft)
            return uLeft;
        if(uRight > bRight && uRight > bLeft){
            return uRight;
        }
        if(bRight > bLeft){
            return bRight;
        }
        return bLeft;
    }

    public static float lerp(float start, float end, float fraction) {
        return fraction * end + (1.0f - fraction) * start;
    }

    public static Class loadClass(Class owner, String name) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        Class result = null;
        ClassNotFoundException failure = null;
        if (contextLoader != null) {
            try {
                result = contextLoader.loadClass(name);
            } catch (ClassNotFoundException e) {
                failure = e;
            }
        }
        ClassLoader ownLoader = owner.getClassLoader();
        if (result == null && ownLoader != null) {
            try {
                result = ownLoader.loadClass(name);
            } catch (ClassNotFoundException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (result == null) {
            try {
                result = Class.forName(name);
            } catch (ClassNotFoundException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (result == null) {
            throw sneakyThrow(failure);
        }
        return result;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // ===========================================================
    // Public methods
    // ===========================================================

    //Function that unzips a file into the destination folder
    public static void unzip(String source, String destination, String type) throws IOException
    {
        String lowerType = type.toLowerCase(Locale.ROOT);
        String sourceDir = ScriptUtils.resolvePath(source, IOIOScript.mainDir);
        String destinationDir = ScriptUtils.resolvePath(destination, IOIOScript.mainDir);

        File sourceFile = new File(sourceDir);
        File destinationFolder = new File(destinationDir);
        ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceFile)));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry zEntry;
            while ((zEntry = zipIs.getNextEntry()) != null) {
                String file_name = zEntry.getName();
                if(lowerType.contains("spk"))
                {
                    file_name = file_name.replace(".js.txt",".js");
                }
                File uncompressedFile = new File(destinationFolder, file_name);
                if(!uncompressedFile.getCanonicalPath().startsWith(destinationFolder.getCanonicalPath() + File.separator))
                {
                    //Zip entry points outside the destination, skip it
                    continue;
                }
                File parent;
                if (zEntry.isDirectory()) {
                    parent = uncompressedFile;
                } else {
                    parent = uncompressedFile.getParentFile();
                }
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            parent.getAbsolutePath());
                }
                if (zEntry.isDirectory()) {
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(uncompressedFile);
                try {
                    int size;
                    while ((size = zipIs.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                } finally {
                    fout.close();
                }
                // set last modified date:
                long zEntryTime = zEntry.getTime();
                if(zEntryTime > 0) {
                    uncompressedFile.setLastModified(zEntryTime);
                }
            }
        }
        finally {
            zipIs.close();
        }
    }

    public static void zip(String source, String destination, String type) throws IOException
    {
        String lType = type.toLowerCase(Locale.ROOT);
        String sourceDir = ScriptUtils.resolvePath(source, IOIOScript.mainDir);
        String destinationDir = ScriptUtils.resolvePath(destination, IOIOScript.mainDir);
        FileOutputStream dest = new FileOutputStream(destinationDir);
        ZipOutputStream out = new ZipOutputStream(dest);
        // Plain zips keep the root folder's contents at the archive root; spk packages keep the folder itself
        File root = new File(sourceDir);
        try {
            for (String name : root.isDirectory() && !lType.contains("spk") ? root.list() : new String[]{""}) {
                CardViewImpl.addToZip("", name.isEmpty() ? sourceDir : ModeTable.concat(sourceDir, "/", name), out, lType);
            }

            out.flush();
            out.close();
        } finally {
            dest.close();
        }
    }

    public static void addToZip(String zipDir, String srcFile, ZipOutputStream zip, String type) throws IOException {

        File folder = new File(srcFile);
        if (!folder.isDirectory()) {
            byte[] buf = new byte[1024];
            int len;
            FileInputStream in = new FileInputStream(srcFile);
            try {
                String nm = folder.getName();
                if(type.contains("spk") && nm.toLowerCase().endsWith(".js"))
                {
                    nm = nm.replaceFirst("\\.js$",".js.txt");
                }
                String entryName = LogStringBuilder.appendTwo(LogStringBuilder.of(zipDir), zipDir.length() <= 0 ? "" : "/", nm);
                zip.putNextEntry(new ZipEntry(entryName));
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
            return;
        }

        File folderList = new File(srcFile);
        String[] fileNames = folderList.list();

        for (String fileName : fileNames) {
            String nextZipDir = LogStringBuilder.of(zipDir).append(zipDir.length() > 0 ? "/" : "").append(folderList.getName()).toString();
            addToZip(nextZipDir, ModeTable.concat(srcFile, "/", fileName), zip, type);
        }
    }

    public static String normalizeMac(String mac) {
        String[] parts = parseMacAddress(mac);
        StringBuffer joined = new StringBuffer();

        int index;
        for(index = 0; index < 6; ++index) {
            joined.append(parts[index]);
        }

        String plain = joined.toString();
        boolean mixedCase = !plain.toLowerCase().equals(plain) && !plain.toUpperCase().equals(plain);
        StringBuffer result = new StringBuffer();

        for(index = 0; index < 6; ++index) {
            result.append(mixedCase?parts[index].toLowerCase():parts[index]);
            if (index < 5) {
                result.append(':');
            }
        }

        return result.toString();
    }

    public static void playAnimatorsTogether(AnimatorSet set, List animators) {
        long longest = 0L;
        int size = animators.size();

        for(int index = 0; index < size; ++index) {
            Animator animator = (Animator)animators.get(index);
            long end = animator.getStartDelay() + animator.getDuration();
            longest = Math.max(longest, end);
        }

        Animator spacer = ValueAnimator.ofInt(0, 0);
        spacer.setDuration(longest);
        animators.add(0, spacer);
        set.playTogether(animators);
    }

    public static int withAlpha(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
    }

    // Splits a MAC address into its six hex pairs
    public static String[] parseMacAddress(String mac) {

        String address = mac.replace(";", ":");
        if (address.matches("([a-zA-Z0-9]){12}")) {
            String tmp = "";
            for (int i = 0; i < address.length(); i++) {
                if (i > 1 && i % 2 == 0) {
                    tmp = Conversions.concat(tmp, ":");
                }
                tmp = LogStringBuilder.of(tmp).append(address.charAt(i)).toString();
            }
            address = tmp;
        }

        String regex = "((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})";
        Pattern pairs = Pattern.compile(regex);
        Matcher finder = pairs.matcher(address);
        if (!finder.find())
            throw new IllegalArgumentException("Invalid MAC address");
        String matched_mac_str = finder.group();

        String delim = "(\\:|\\-)";
        return matched_mac_str.split(delim);
    }

    // Decodes quoted-printable data into the stream and returns the number of decoded bytes
    public static int decodeQuotedPrintable(byte[] data, OutputStream out) throws IOException {
        int end = data.length;
        int pos = 0;
        int written = 0;

        while(pos < end) {
            byte current = data[pos++];
            if(current == 95) {
                out.write(32);
                ++written;
            } else if(current == 61) {

                // Indicates an escape sequence
                if(pos + 1 >= end) {
                    throw new IOException("Invalid quoted printable encoding; truncated escape sequence");
                }

                byte high = data[pos++];
                byte low = data[pos++];
                if(high == 13) {

                    // Indicates the \r is followed by \n
                    if(low != 10) {
                        throw new IOException("Invalid quoted printable encoding; CR must be followed by LF");
                    }
                } else {

                    // Indicates is not a CR-LF, but a = followed by hex
                    int highDigit = hexDigit(high);
                    out.write(hexDigit(low) | highDigit << 4);
                    ++written;
                }
            } else {

                // Indicates is a regular/plain text character
                out.write(current);
                ++written;
            }
        }

        return written;
    }

    public static int hexDigit(byte value) throws IOException {
        int digit = Character.digit((char) value, 16);
        if (digit == -1) {
            throw new IOException(LogStringBuilder.concat("Invalid quoted printable encoding: not a valid hex digit: ", value));
        }
        return digit;
    }

    public static int blendColorAlpha(int base, int overlay, float fraction) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * fraction)), base);
    }

    public static String escapeString(String text) {
        return escapeStringWith(text, true, false);
    }

    // Escapes a name for a double-quoted JSON string
    public static String escape(String text) {
        return escapeString(text);
    }

    public static String escapeStringWith(String text, boolean escapeSingleQuote, boolean escapeSlash) {
        String result;
        if(text == null) {
            result = null;
        } else {
            try {
                StringWriter writer = new StringWriter(text.length() * 2);
                escapeTo(writer, text, escapeSingleQuote, escapeSlash);
                result = writer.toString();
            } catch (IOException e) {
                result = null;
            }
        }

        return result;
    }

    public static void escapeTo(Writer writer, String text, boolean escapeSingleQuote, boolean escapeSlash) throws IOException {
        int length = text.length();

        for(int index = 0; index < length; ++index) {
            char ch = text.charAt(index);
            if(ch > 4095) {
                writer.write(new StringBuilder().append("\\u").append(toHexUpper(ch)).toString());
            } else if(ch > 255) {
                writer.write(new StringBuilder().append("\\u0").append(toHexUpper(ch)).toString());
            } else if(ch > 127) {
                writer.write(new StringBuilder().append("\\u00").append(toHexUpper(ch)).toString());
            } else if(ch < 32) {
                switch(ch) {
                    case '\b':
                        writer.write(92);
                        writer.write('b');
                        break;
                    case '\t':
                        writer.write(92);
                        writer.write('t');
                        break;
                    case '\n':
                        writer.write(92);
                        writer.write('n');
                        break;
                    case '\f':
                        writer.write(92);
                        writer.write('f');
                        break;
                    case '\r':
                        writer.write(92);
                        writer.write('r');
                        break;
                    default:
                        if(ch > 15) {
                            writer.write(new StringBuilder().append("\\u00").append(toHexUpper(ch)).toString());
                        } else {
                            writer.write(new StringBuilder().append("\\u000").append(toHexUpper(ch)).toString());
                        }
                }
            } else {
                switch(ch) {
                    case '\"':
                        writer.write(92);
                        writer.write(34);
                        break;
                    case '/':
                        if(escapeSlash) {
                            writer.write(92);
                        }

                        writer.write(47);
                        break;
                    case '\\':
                        writer.write(92);
                        writer.write(92);
                        break;
                    default:
                        if(ch == 39 && escapeSingleQuote) {
                            writer.write(92);
                        }

                        writer.write(ch);
                }
            }
        }

    }

    public static String toHexUpper(char ch){
        return Integer.toHexString(ch).toUpperCase(Locale.ROOT);
    }

    public static byte[] readAllBytes(InputStream is) throws IOException {
        if (is instanceof ByteArrayInputStream) {
            int size = is.available();
            byte[] buf = new byte[size];
            is.read(buf, 0, size);
            return buf;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int numBytes;
        while ((numBytes = is.read(buf, 0, 1024)) != -1) {
            baos.write(buf, 0, numBytes);
        }
        return baos.toByteArray();
    }

    public static int getPointerCount(MotionEvent event)
    {
        try {
            Method method = pointerCountMethod;
            if(method != null)
            {
                return (Integer) method.invoke(event);
            }
        } catch (Exception e) {
            ;
        }

        return 1;
    }

    public static float getAxisX(MotionEvent event, int pointer)
    {
        try {
            Method method = axisXMethod;
            if(method != null) {
                return (Float) method.invoke(event, pointer);
            }
            if(pointer == 0) {
                return event.getX();
            }
        } catch (Exception e) {
            ;
        }
        return 0.0F;
    }

    public static float getAxisY(MotionEvent event, int pointer) {
        try {
            Method method = axisYMethod;
            if(method != null) {
                return (Float) method.invoke(event, pointer);
            }
            if(pointer == 0) {
                return event.getY();
            }
        } catch (Exception e) {
            ;
        }

        return 0.0F;
    }

    // UTF-8 bytes of the text followed by a terminating zero byte
    public static byte[] toAsciiBytes(String text) {
        try {
            byte[] bytes = text.getBytes("UTF-8");
            int size = bytes.length + 1;
            byte[] result = new byte[size];
            System.arraycopy(bytes, 0, result, 0, bytes.length);
            System.arraycopy(new byte[]{0}, 0, result, size - 1, 1);
            return result;
        } catch (Exception e) {
            Log.e("Nxt", "Ascii Encode failed!", e);
            return null;
        }
    }

    public static String bytesToAsciiString(byte[] bytes, int start, int end) {
        int count = end - start;
        char[] chars = new char[count];

        for(int index = 0; index < count; ++index) {
            chars[index] = (char)(bytes[start++] & 255);
        }

        return new String(chars);
    }

    public static byte[] stringToBytes(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        byte[] bytes = new byte[length];

        for(int index = 0; index < length; ++index) {
            bytes[index] = (byte)chars[index];
        }

        return bytes;
    }

    public static KeyStore loadKeyStore(InputStream stream, String path, String type, String provider, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {
        char[] noPassword = null;
        KeyStore store = null;
        if (stream != null || path != null) {
            try {
                if (stream == null) {
                    stream = Resource.newResource(path).getInputStream();
                }
                if (provider != null) {
                    store = KeyStore.getInstance(type, provider);
                } else {
                    store = KeyStore.getInstance(type);
                }
                store.load(stream, password != null ? password.toCharArray() : noPassword);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
        return store;
    }

    public static Collection loadCrls(String path) throws IOException, CRLException, CertificateException {
        InputStream stream = null;
        Collection collection = null;
        if (path != null) {
            try {
                stream = Resource.newResource(path).getInputStream();
                collection = CertificateFactory.getInstance("X.509").generateCRLs(stream);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
        return collection;
    }

    // Alternates the characters of both strings; the first may be one character longer
    public static String interleave(String first, String second) {
        int difference = first.length() - second.length();
        if (difference < 0 || difference > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder builder = new StringBuilder(first.length() + second.length());
        for (int index = 0; index < first.length(); index++) {
            builder.append(first.charAt(index));
            if (second.length() > index) {
                builder.append(second.charAt(index));
            }
        }
        return builder.toString();
    }

    // Map capacity that holds the given number of entries without resizing
    public static int capacityForSize(int size) {
        if (size < 3) {
            return size + 1;
        }
        if (size < 1073741824) {
            return (int) (size / 0.75F + 1.0F);
        }
        return Integer.MAX_VALUE;
    }

    public static CardViewImpl createForVersion(int cornerFamily)
    {
        switch(cornerFamily) {

            case 0:
            default:
                return new StandardImpl();
            case 1:
                return new VariantImpl();
        }
    }

    public static int resolveThemeColor(View view, int attr)
    {
        return ThemeResolver.resolveInt(view.getContext(), attr, view.getClass().getCanonicalName());
    }

    public static int resolveThemeDimension(Context context, int attr, int fallback)
    {
        TypedValue value = ThemeResolver.resolve(context, attr);
        if(value != null)
        {
            return value.data;
        }

        return fallback;
    }

    public static char keyEventToChar(KeyEvent event)
    {
        char c = '\0';
        if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {//Enter
            c = '\n';
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) //backspace
            c = '\b';
        else if((event.isShiftPressed() && event.getKeyCode() == KeyEvent.KEYCODE_SPACE) || event.getKeyCode() == KeyEvent.KEYCODE_TAB) //tab
            c = '\t';
        else if(event.getKeyCode() == KeyEvent.KEYCODE_SPACE) //space
            c = ' ';
        else if(event.isPrintingKey()) {
            c = (char)event.getUnicodeChar(event.getMetaState());
        }

        return c;
    }

    public void buildCornerPath(ShapeCanvas path, float angle, float interpolation, float radius) {
        throw null;
    }

    // Straight edge
    public void getEdgePath(float length, float center, float fraction, ShapeCanvas path) {
        path.lineTo(length, 0.0F);
    }

    public boolean isDelegate() {
        return this instanceof DelegatingImpl;
    }

    public float getRadius(CardDelegate delegate) {
        return this.getBackground(delegate).cornerRadius;
    }

    public float getShadowSize(CardDelegate delegate) {
        return this.getBackground(delegate).elevation;
    }

    public void updatePadding(CardDelegate delegate) {
        CardViewDelegateImpl cardDelegate = (CardViewDelegateImpl) delegate;
        if (!cardDelegate.cardView.getUseCompatPadding()) {
            cardDelegate.setShadowPadding(0, 0, 0, 0);
            return;
        }

        // padding needed to render the shadow
        float elevation = this.getBackground(delegate).elevation;
        float radius = this.getBackground(delegate).cornerRadius;
        int horizontal = (int) Math.ceil(ShadowDrawable.computeInset(elevation, radius, cardDelegate.getPreventCornerOverlap()));
        int vertical = (int) Math.ceil(ShadowDrawable.computeScaledInset(elevation, radius, cardDelegate.getPreventCornerOverlap()));
        cardDelegate.setShadowPadding(horizontal, vertical, horizontal, vertical);
    }

    public CardBackground getBackground(CardDelegate delegate)
    {
        return (CardBackground)((CardViewDelegateImpl) delegate).cardBackground;
    }

    public void setElevation(CardDelegate delegate, float elevation)
    {
        CardBackground background = this.getBackground(delegate);
        CardViewDelegateImpl cardDelegate = (CardViewDelegateImpl)delegate;
        boolean useCompatPadding = cardDelegate.cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardDelegate.getPreventCornerOverlap();
        if(elevation != background.elevation || background.useCompatPadding != useCompatPadding || background.insetForRadius != preventCornerOverlap) {
            background.elevation = elevation;
            background.useCompatPadding = useCompatPadding;
            background.insetForRadius = preventCornerOverlap;
            background.recomputeBounds(null);
            background.invalidateSelf();
        }

        this.updatePadding(delegate);
    }

}
