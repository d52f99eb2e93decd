/*
 * Gives a string spinner one layout for the selected item and another for the open drop-down rows;
 * binding is the standard ArrayAdapter behaviour.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import pe.com.talrolor.app.R;

/**
 * Spinner of the WhatsApp-style forms; position i shows items.get(i).
 */
public class WSPSpinnerAdapter extends ArrayAdapter<String> {

    public WSPSpinnerAdapter(Context context, List<String> items) {
        super(context, R.layout.wsp_spinner_item, items);
        setDropDownViewResource(R.layout.wsp_spinner_list_item);
    }
}
