// Stand-in for the marker interface of uploaded items (commons-fileupload style), which no served library has under this name.
package unnamed;

/** Marks an item that can be attached to a message or saved as a file. */
public interface Attachable {
}
