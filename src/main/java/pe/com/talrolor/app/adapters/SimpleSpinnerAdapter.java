/*
 * Spinner adapter for plain strings that uses the platform's simple_spinner_item layout for both
 * the closed view and each drop-down row. Each row sets text1 to the string at its position.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class SimpleSpinnerAdapter extends ArrayAdapter<String> {
    private List<String> items;
    public SimpleSpinnerAdapter(Context context, List<String> items) {
        // The list is handed to ArrayAdapter for the count and also kept here. getView and
        // getDropDownView read from it by position.
        super(context, 0, items);
        this.items= items;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        TextView textView= convertView.findViewById(android.R.id.text1);
        // Reads the kept list directly, so an index past its end throws.
        textView.setText(items.get(position));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // The drop-down reuses the closed-view layout rather than a separate drop-down item
            // layout.
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        TextView textView= convertView.findViewById(android.R.id.text1);
        textView.setText(items.get(position));
        return convertView;
    }
}
