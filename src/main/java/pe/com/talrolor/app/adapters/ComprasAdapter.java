package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Compra;

/**
 * Binds each Compra to one row of item_compras, shading odd rows gray so the list reads as
 * alternating stripes.
 */
public class ComprasAdapter extends ArrayAdapter<Compra> {

    public ComprasAdapter(Context context) {
        super(context, 0);
    }

    public ComprasAdapter(Context context, ArrayList<Compra> data) {
        super(context, 0, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        Compra c = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_compras, parent, false);
        }
        TextView tvCmpDoc = convertView.findViewById(R.id.tvCmpDoc);
        TextView tvCmpFec = convertView.findViewById(R.id.tvCmpFec);
        TextView tvCmpFP = convertView.findViewById(R.id.tvCmpFP);
        TextView tvCmpEstado = convertView.findViewById(R.id.tvCmpEstado);

        //Populate the data into the template view using the data object
        tvCmpDoc.setText(c.getDocumento());
        tvCmpFec.setText(c.getFecha());
        // The payment form text comes from the FPS lookup keyed by getFormaPago; a key missing
        // from FPS yields whatever that map returns for absent keys.
        tvCmpFP.setText(Compra.FPS.get(c.getFormaPago()));
        tvCmpEstado.setText(c.getEstado());

        // Reset to white first because a recycled view may still carry the gray of its previous
        // odd position.
        convertView.setBackgroundResource(R.color.bg_row_white);
        if(position % 2 == 1)
            convertView.setBackgroundResource(R.color.bg_row_gray);

        // Return items
        return convertView;
    }

}
