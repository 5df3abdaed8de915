// Stand-in for the checked exception of upload items (commons-fileupload style), which no served library has under this name.
package unnamed;

/** An item could not be saved. */
public class AttachmentException extends Exception {
}
