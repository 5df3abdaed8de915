package unnamed;

import android.content.Context;
import android.widget.TextView;

import com.lanrino.ioioscript.IBase;

/** A plain text label that the script shows in its layouts and reads back. */
public class TextIF extends TextView implements IBase {
    public String elementId;

    public TextIF(Context context, String text) {
        super(context);
        setText(text);
    }

    @Override
    public void SetId(String id) {
        elementId = id;
    }

    public void setLabel(String text) {
        setText(text);
    }

    public String getLabel() {
        return getText().toString();
    }
}
