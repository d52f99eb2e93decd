/*
 * Shows each Articulo as an item_art row holding only its code, reusing the recycled row view when
 * the list supplies one.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Articulo;

public class ArtAdapter extends ArrayAdapter<Articulo> {

    public ArtAdapter(Context context, ArrayList<Articulo> articulos){
        super(context, 0, articulos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Articulo art = getItem(position);

        // Inflation happens only on first use of a row slot.
        if(convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_art, parent, false);

        TextView tvCodigo = convertView.findViewById(R.id.textCodigo);
        tvCodigo.setText(art.getCodigo());

        return convertView;
    }

}
