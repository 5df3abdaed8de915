/*
 * Wraps either a java.io.File or a document in a Storage Access Framework tree behind one
 * interface. Only one of file and the treeUri/documentId pair is set, and getUri and listFiles
 * branch on whether file is null. Listing a tree folder queries its child documents and builds a
 * new DocumentInfo for each row, sharing the same context and tree.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A file or folder seen through a Storage Access Framework tree (a document) or as a plain File. */
public class DocumentInfo {
    public final Context context;
    public final Uri treeUri;
    public final String documentId;
    public final File file;
    public final String name;
    public final boolean directory;

    public DocumentInfo(File file) {
        // The name and directory flag are read once here, so later changes on disk are not
        // reflected.
        this(null, null, null, file, file.getName(), file.isDirectory());
    }

    public DocumentInfo(Context context, Uri treeUri, String documentId, String name, boolean directory) {
        this(context, treeUri, documentId, null, name, directory);
    }

    private DocumentInfo(Context context, Uri treeUri, String documentId, File file, String name, boolean directory) {
        this.context = context;
        this.treeUri = treeUri;
        this.documentId = documentId;
        this.file = file;
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public Uri getUri() {
        return file != null ? Uri.fromFile(file) : DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }

    /** The folder's entries: null for a File that is no folder; a document folder that cannot be read has none. */
    public DocumentInfo[] listFiles() {
        List<DocumentInfo> list = new ArrayList<>();
        if (file != null) {
            File[] files = file.listFiles();
            // File.listFiles gives null when the path is not a folder or cannot be read, and that
            // null is passed on to the caller.
            if (files == null) {
                return null;
            }
            for (File f : files) {
                list.add(new DocumentInfo(f));
            }
        } else {
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
            String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE};
            try (Cursor cursor = context.getContentResolver().query(children, columns, null, null, null)) {
                // The null check sits in the loop condition because query may return null, which
                // gives an empty array. try-with-resources closes a non-null cursor.
                while (cursor != null && cursor.moveToNext()) {
                    list.add(new DocumentInfo(context, treeUri, cursor.getString(0), cursor.getString(1),
                            DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))));
                }
            }
        }
        return list.toArray(new DocumentInfo[0]);
    }
}
