package unnamed;

import java.util.Comparator;

/** Orders documents by name, ignoring case ("alphasort"). */
public class FileComparator implements Comparator<DocumentInfo> {
    @Override
    public int compare(DocumentInfo a, DocumentInfo b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
