/*
 * Binds a list of Mes objects to a spinner. The closed view and each drop-down row use the same
 * single-text layout showing the month title.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Mes;

/**
 * Month spinner rows showing each Mes title, in the order of the given list.
 */
public class MesesAdapter extends ArrayAdapter<Mes> {

    public MesesAdapter(Context context, ArrayList<Mes> meses) {
        // Resource id 0 because getView inflates its own layout; the base adapter's default view
        // creation is not reached, since both view methods are overridden.
        super(context, 0, meses);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled views are reused as they are; only the title text is rewritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mes, parent, false);
        }
        TextView tvMes = convertView.findViewById(R.id.tvMes);
        tvMes.setText(getItem(position).getTitulo());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
