/*
 * Declares a serializable, attachable mail data source: it describes its content, can be written
 * to a file or through an output stream, and reports whether it is temporary or complete and can
 * be discarded.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public interface MailDataSource extends Serializable, Attachable {

    public abstract long getSize();

    public abstract String getLocation();

    public abstract String getValue();

    public abstract String getContentType();

    public abstract String getName();

    public abstract void saveTo(File file) throws IOException, AttachmentException;

    public abstract OutputStream getOutputStream();

    public abstract boolean isTemporary();

    public abstract boolean isComplete();

    public abstract void discard();

}
