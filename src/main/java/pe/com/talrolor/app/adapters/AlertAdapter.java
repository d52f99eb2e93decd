/*
 * Binds each Cpp record to an item_alert row, showing its due date, its amount with two decimals,
 * its unique number and its bank.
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
import pe.com.talrolor.app.entities.Cpp;
import pe.com.talrolor.app.util.Str;

public class AlertAdapter extends ArrayAdapter<Cpp> {

    public AlertAdapter(Context context, ArrayList<Cpp> alertas){
        super(context, 0, alertas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Cpp cpp = getItem(position);

        // A new row is inflated only when the list gives no recycled view; otherwise the recycled
        // row is filled again.
        if(convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_alert, parent, false);

        TextView tvDoc          = convertView.findViewById(R.id.tvAleDoc);
        TextView tvFecVenc      = convertView.findViewById(R.id.tvAleFecVenc);
        TextView tvImporte      = convertView.findViewById(R.id.tvAleImporte);
        TextView tvNroUnico     = convertView.findViewById(R.id.tvAleNroUnico);
        TextView tvBanco        = convertView.findViewById(R.id.tvAleBanco);

        tvFecVenc.setText(cpp.getFechaVencimiento());
        // Str.format with 2 sets the number of decimals shown for the amount.
        tvImporte.setText(Str.format(cpp.getImporte(), 2));
        tvNroUnico.setText(cpp.getNroUnico());
        tvBanco.setText(cpp.getBanco());

        return convertView;
    }

}
