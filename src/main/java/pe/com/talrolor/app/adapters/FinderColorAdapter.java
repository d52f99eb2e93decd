/*
 * Spinner adapter for color strings. The closed spinner shows just the color text, while each
 * drop-down row adds a radio button that is checked for the spinner's current selection. Tapping a
 * drop-down row selects that position on the held spinner, then dispatches a BACK key press to the
 * root view to close the popup.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pe.com.talrolor.app.R;

public class FinderColorAdapter extends ArrayAdapter<String> {

    /**
     * Used both to read the current selection while drawing rows and to set it when a row is
     * tapped.
     */
    private Spinner spinner;

    public FinderColorAdapter(Context context, Spinner spinner, ArrayList<String> data) {
        super(context, 0, data);
        this.spinner = spinner;
    }



    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final String color = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_finder_color_dropdown, parent, false);
        }
        RadioButton rbCol = convertView.findViewById(R.id.rbCol);
        TextView tvColColor = convertView.findViewById(R.id.tvColColor);
        tvColColor.setText(color);
        // Drop-down rows are bound again each time the list is drawn, so only the selected
        // position's radio button ends up checked, even in recycled rows.
        rbCol.setChecked(position == spinner.getSelectedItemPosition() ? true : false);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is set before the BACK events, so the choice is already applied
                // when the popup closes.
                spinner.setSelection(position);
                View rootView = parent.getRootView();
                // A down event followed by an up event makes one complete BACK press on the
                // popup's root view.
                KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                rootView.dispatchKeyEvent(keyEventDown);
                KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                rootView.dispatchKeyEvent(keyEventUp);
            }
        });

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String color = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Closed-state view, with text only and no radio button or click handling.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_finder_color, parent, false);
        }
        TextView tvColColor = convertView.findViewById(R.id.tvColColor);

        tvColColor.setText(color);

        return convertView;
    }

}
