package unnamed;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The script's zip object: packs a file or folder into a zip file, unpacks one and lists its entries. */
public class ZipIF implements IBase {
    public final IEvent events;
    public String id;

    public ZipIF(IEvent events) {
        this.events = events;
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    /** Packs a file, or the contents of a folder, into zipFile; the option "spk" stores ".js" files as ".js.txt". */
    public void zip(String source, String zipFile, String options) {
        try {
            CardViewImpl.zip(source, zipFile, options == null ? "" : options);
        } catch (IOException e) {
            ErrorReporter.report(e, new StringBuilder("Zip failed: "), events);
        }
    }

    /** Unpacks zipFile into folder; the option "spk" turns ".js.txt" entries back into ".js" files. */
    public void unzip(String zipFile, String folder, String options) {
        try {
            CardViewImpl.unzip(zipFile, folder, options == null ? "" : options);
        } catch (IOException e) {
            ErrorReporter.report(e, new StringBuilder("Unzip failed: "), events);
        }
    }

    /** The entry names of zipFile, comma separated. */
    public String list(String zipFile) {
        StringBuilder names = new StringBuilder();
        try (ZipFile zip = new ZipFile(ScriptUtils.resolvePath(zipFile, IOIOScript.mainDir))) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                names.append(names.length() > 0 ? "," : "").append(entries.nextElement().getName());
            }
        } catch (IOException e) {
            ErrorReporter.report(e, new StringBuilder("List failed: "), events);
        }
        return names.toString();
    }
}
