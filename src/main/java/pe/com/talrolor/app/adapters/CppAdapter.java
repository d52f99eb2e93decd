/*
 * Binds each Cpp entry to an item_cpp row showing a document label, issue and due dates, amount
 * and balance to two decimals, and state. The label joins the document type and number with the
 * bank and unique number when present. The row's pay button starts PayCPP with the entry's fields
 * as extras. Rows alternate white and gray, and overdue entries are tinted on top of the stripe.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import pe.com.talrolor.app.PayCPP;
import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Cpp;
import pe.com.talrolor.app.util.Str;

public class CppAdapter extends ArrayAdapter<Cpp> {
    public CppAdapter(Context context, ArrayList<Cpp> data) {
        super(context, 0, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Cpp cpp = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_cpp, parent, false);
        }

        TextView tvCCDoc = convertView.findViewById(R.id.tvCCDoc);
        Button btnCCPay = convertView.findViewById(R.id.btnCCPay);
        TextView tvCCFecEmi = convertView.findViewById(R.id.tvCCFecEmi);
        TextView tvCCFecVnc = convertView.findViewById(R.id.tvCCFecVnc);
        TextView tvCCFecImporte = convertView.findViewById(R.id.tvCCFecImporte);
        TextView tvCCFecSaldo = convertView.findViewById(R.id.tvCCFecSaldo);
        TextView tvCCSituacion = convertView.findViewById(R.id.tvCCSituacion);

        // Puts a dash before the last seven characters of the number: an 11-character
        // "F0010001234" gives p = 4 and "F001-0001234". A number shorter than seven characters
        // makes p negative, and substring then throws.
        int p = cpp.getNroDoc().length() - 7;
        String cc = cpp.getTipoDoc() + ":" +
                cpp.getNroDoc().substring(0, p) + "-" +
                cpp.getNroDoc().substring(p);

        // Bank and unique number are appended, each after " / ", only when they are not the
        // literal "-".
        if (!cpp.getBanco().equals("-")) cc += " / " + cpp.getBanco();

        if (!cpp.getNroUnico().equals("-")) cc += " / Nro Único: " + cpp.getNroUnico();

        tvCCDoc.setText(cc);
        tvCCFecEmi.setText(cpp.getFechaEmision());
        tvCCFecVnc.setText(cpp.getFechaVencimiento());
        tvCCFecImporte.setText(Str.format(cpp.getImporte(), 2));
        tvCCFecSaldo.setText(Str.format(cpp.getSaldo(), 2));
        tvCCSituacion.setText(cpp.getEstado());

        // A new listener is set on every bind and captures this position's cpp, so a recycled row
        // always opens the entry it currently shows.
        btnCCPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent go = new Intent(getContext(), PayCPP.class);
                go.putExtra("tipo_doc", cpp.getTipoDoc());
                go.putExtra("nro_doc", cpp.getNroDoc());
                go.putExtra("fec_emi", cpp.getFechaEmision());
                go.putExtra("fec_venc", cpp.getFechaVencimiento());
                // Importe and saldo go as the getters return them, not as the two-decimal text
                // shown in the row.
                go.putExtra("importe", cpp.getImporte());
                go.putExtra("saldo", cpp.getSaldo());
                go.putExtra("estado", cpp.getEstado());
                getContext().startActivity(go);
            }
        });

        // White is set first so a recycled row that was gray at an odd position turns white again
        // at an even one; positions 1, 3, 5… then switch to gray.
        convertView.setBackgroundResource(R.color.bg_row_white);
        if(position % 2 == 1)
            convertView.setBackgroundResource(R.color.bg_row_gray);

        // Tints the root of the row for overdue documents, after the stripes so it stays on top.
        if(cpp.getEstado().equals("VENCIDO"))
            convertView.getRootView().setBackgroundColor(Color.parseColor("#FFD1D4"));

        // Return items
        return convertView;
    }
}
