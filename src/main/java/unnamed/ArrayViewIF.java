package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list view of an array of text items that the script fills one item at a time; a touch on an
 * item calls the script's click function with the item and its index.
 */
public class ArrayViewIF extends ListView implements IBase, AdapterView.OnItemClickListener {
    public final IEvent events;
    public final IOIOScript script;
    public final ArrayList<String> items = new ArrayList<>();
    public final ArrayAdapter<String> adapter;
    public String elementId;
    public String clickScript;
    public float textSize = -1;
    public String textUnits = "";

    public ArrayViewIF(Context context, IEvent events, IOIOScript script, String options) {
        super(context);
        this.events = events;
        this.script = script;
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                if (textSize > -1) {
                    ArrayViewIF.this.script.setTextViewSize(row, textSize, textUnits);
                }
                return row;
            }
        };
        setAdapter(adapter);
        setOnItemClickListener(this);
        IOIOScript.setFillLayout(this, options, "");
    }

    @Override
    public void SetId(String id) {
        elementId = id;
    }

    public void addItem(String item) {
        adapter.add(item);
    }

    public void removeItem(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            adapter.notifyDataSetChanged();
        }
    }

    public void clearItems() {
        adapter.clear();
    }

    public String getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public int getItemCount() {
        return items.size();
    }

    public void setClickScript(String callback) {
        clickScript = callback;
    }

    /** Sets the text size of the items, in the units that IOIOScript.setTextViewSize knows. */
    public void setTextSize(float size, String units) {
        textSize = size;
        textUnits = units;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (clickScript != null) {
            events.OnControlEvent(elementId, clickScript, JSONObject.quote(items.get(position)) + "," + position, 0);
        }
    }
}
