/*
 * Renders the lines of an order (PedidoItem) with code, price, quantity and amount, plus a delete
 * icon. The icon is wired to Pedido.delItem only when the adapter was built with a Pedido
 * activity; with any other context it is hidden. Rows alternate white and gray backgrounds by
 * position.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import pe.com.talrolor.app.Pedido;
import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.PedidoItem;
import pe.com.talrolor.app.util.Str;

public class PedAdapter extends ArrayAdapter<PedidoItem> {
    /**
     * Kept so getView can check whether the host is a Pedido activity.
     */
    private Context context;
    public PedAdapter(Context context, ArrayList<PedidoItem> items) {
        super(context, 0, items);
        this.context= context;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        PedidoItem item= getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_pedido, parent, false);
        }
        TextView tvPedCodigo= convertView.findViewById(R.id.tvPedCodigo);
        TextView tvPedPrecio= convertView.findViewById(R.id.tvPedPrecio);
        TextView tvPedCantidad= convertView.findViewById(R.id.tvPedCantidad);
        TextView tvPedImporte= convertView.findViewById(R.id.tvPedImporte);

        ImageView ivDel= convertView.findViewById(R.id.ivDel);

        tvPedCodigo.setText(item.getArticulo().getCodigo());
        tvPedPrecio.setText(Str.format(item.getPrecio(),2));
        // Quantity also gets two decimals from Str.format.
        tvPedCantidad.setText(Str.format(item.getCantidad(),2));
        tvPedImporte.setText(Str.format(item.getImporte(),2));

        if(context instanceof Pedido){
            Pedido pedido= (Pedido) context;
            // When deleteable is false the icon is hidden, but the click listener below is still
            // set. INVISIBLE hides the icon but keeps its layout space.
            if(!pedido.deleteable){
                ivDel.setVisibility(View.INVISIBLE);
            }
            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the list index captured when this row was bound.
                    pedido.delItem(position);
                }
            });
        } else{
            ivDel.setVisibility(View.INVISIBLE);
        }


        // White is set first so a recycled odd row turns white again when reused at an even
        // position. Odd positions (1, 3, …) then switch to gray.
        convertView.setBackgroundResource(R.color.bg_row_white);
        if(position %2 == 1){
            convertView.setBackgroundResource(R.color.bg_row_gray);
        }

        return convertView;
    }

}
