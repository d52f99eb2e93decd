/*
 * Shows each Letra as a list row: document text, issue and due dates, amount, balance and status.
 * The bank and the unique number are appended to the document text when they are not the
 * placeholder "-". Fields are filled only when the item and its document are non-null; otherwise a
 * recycled view keeps the text it had.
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
import pe.com.talrolor.app.entities.Letra;
import pe.com.talrolor.app.util.Str;

public class LetrasAdapter extends ArrayAdapter<Letra> {

    /**
     * The resource id 0 is passed because getView inflates item_cpp itself.
     */
    public LetrasAdapter(Context context, ArrayList<Letra> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Letra item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_cpp, parent, false);
        }
        TextView CCDoc = convertView.findViewById(R.id.tvCCDoc);
        TextView CCFecEmi = convertView.findViewById(R.id.tvCCFecEmi);
        TextView CCFecVnc = convertView.findViewById(R.id.tvCCFecVnc);
        TextView CCFecImporte = convertView.findViewById(R.id.tvCCFecImporte);
        TextView CCFecSaldo = convertView.findViewById(R.id.tvCCFecSaldo);
        TextView CCSituacion = convertView.findViewById(R.id.tvCCSituacion);

        if (item != null) {
            String doc = item.getDocumento();
            if (doc != null) {
                // getBanco and getNroUnico must not return null. Example: document "D1", bank "B"
                // and number "-" give "D1 / B"; with number "7" it becomes "D1 / B / Nro Único:
                // 7".
                if (!item.getBanco().equals("-")) {
                    doc += " / " + item.getBanco();
                }
                if (!item.getNroUnico().equals("-")) {
                    doc += " / Nro Único: " + item.getNroUnico();
                }
                CCDoc.setText(doc);
                CCFecEmi.setText(item.getFechaEmision());
                CCFecVnc.setText(item.getFechaVencimiento());
                // Amount and balance both go through Str.format with 2 as the second argument.
                CCFecImporte.setText(Str.format(item.getImporte(),2));
                CCFecSaldo.setText(Str.format(item.getSaldo(),2));
                CCSituacion.setText(item.getTextEstado());
            }
        }
        return convertView;
    }
}
