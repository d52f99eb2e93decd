/*
 * Spinner adapter for Diseno entries showing the description and, for new designs only, a "new"
 * label. In the drop-down, each row also has a radio button checked for the spinner's current
 * selection. Tapping a row selects that position on the held spinner and then dispatches a BACK
 * key press to the root view to close the popup. The closed view shows the same text and label
 * without the radio button or click handling.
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
import pe.com.talrolor.app.entities.Diseno;

public class FinderDisenosAdapter extends ArrayAdapter<Diseno> {

    /**
     * Provides the selected position to check the right radio button and receives the new
     * selection on tap.
     */
    private Spinner spinner;

    public FinderDisenosAdapter(Context context, Spinner spinner, ArrayList<Diseno> data) {
        super(context, 0, data);
        this.spinner = spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_finder_disenos_dropdown, parent, false);
        }
        RadioButton rbDis = convertView.findViewById(R.id.rbDis);
        TextView tvDisDiseno = convertView.findViewById(R.id.tvDisDiseno);
        TextView tvDisNuevo = convertView.findViewById(R.id.tvDisNuevo);

        // Get the data item for this position
        final Diseno d = getItem(position);
        tvDisDiseno.setText(d.getDescripcion());
        // The check is recomputed on every bind, so a recycled row never keeps the mark from an
        // earlier position.
        rbDis.setChecked(position == spinner.getSelectedItemPosition() ? true : false);
        // GONE rather than INVISIBLE, so the text of a design that is not new takes the label's
        // space.
        tvDisNuevo.setVisibility(d.isNuevo() ? View.VISIBLE : View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the selection before closing, so the spinner already reports the chosen
                // design when the popup disappears.
                spinner.setSelection(position);
                View rootView = parent.getRootView();
                // Down and up events together make one BACK press, which dismisses the drop-down
                // as a hardware back key would.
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
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // The closed spinner uses a separate layout that has no radio button.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_finder_disenos, parent, false);
        }

        TextView tvDisDiseno = convertView.findViewById(R.id.tvDisDiseno);
        TextView tvDisNuevo = convertView.findViewById(R.id.tvDisNuevo);

        // Get the data item for this position
        Diseno d = getItem(position);

        tvDisDiseno.setText(d.getDescripcion());
        // Same GONE/VISIBLE rule as the drop-down, so the closed view and the list label new
        // designs the same way.
        tvDisNuevo.setVisibility(d.isNuevo() ? View.VISIBLE : View.GONE);

        return convertView;

    }

}
