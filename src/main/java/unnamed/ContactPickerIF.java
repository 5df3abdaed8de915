/*
 * Reads every phone-number row of the contacts provider, sorted by display name, into two parallel
 * lists. It shows them in a dialog as "name\nnumber" entries. A tap passes the tapped pair, each
 * JSON-quoted and joined by a comma, to OnControlEvent under the stored event name and the id
 * given to SetId.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A script's contact picker: lists the phone's contacts with their numbers and sends the chosen one to the event callback. */
public class ContactPickerIF implements IBase {
    public Context context;
    public IEvent events;
    public String event;
    /**
     * Set through SetId and null until then; it is passed as it is with each event.
     */
    public String id;

    public ContactPickerIF(Context context, IEvent events, String event) {
        this.context = context;
        this.events = events;
        this.event = event;
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    /** Shows the list; a choice calls event(name, number). */
    public void show() {
        final List<String> names = new ArrayList<>();
        final List<String> numbers = new ArrayList<>();
        // There is one row per phone number, so a contact with two numbers appears twice; a null
        // cursor leaves the dialog empty.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
                numbers.add(cursor.getString(1));
            }
            cursor.close();
        }
        String[] items = new String[names.size()];
        for (int n = 0; n < items.length; n++) {
            items[n] = names.get(n) + "\n" + numbers.get(n);
        }
        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no event name a tap does nothing. which indexes both lists, and they stay
                // in step because each cursor row adds to both.
                if (event != null && event.length() > 0) {
                    events.OnControlEvent(id, event,
                            JSONObject.quote(names.get(which)) + "," + JSONObject.quote(numbers.get(which)), 0);
                }
            }
        }).show();
    }
}
