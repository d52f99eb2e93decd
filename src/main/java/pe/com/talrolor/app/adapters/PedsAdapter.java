/*
 * Lists orders (Ped) with id, date, state and service date on alternating row colors, and
 * highlights orders in process. Each row's timeline icon starts the TimeLine activity for that
 * order.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.TimeLine;
import pe.com.talrolor.app.entities.Ped;

public class PedsAdapter extends ArrayAdapter<Ped> {
    public PedsAdapter(Context context, ArrayList<Ped> items) {
        // The resource id 0 is passed because getView inflates item_ped itself.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Ped ped= getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_ped, parent, false);
        }
        TextView tvPedID= convertView.findViewById(R.id.tvPedID);
        TextView tvPedFecha= convertView.findViewById(R.id.tvPedFecha);
        TextView tvPedEstado= convertView.findViewById(R.id.tvPedEstado);
        TextView tvPedFechaAtencion= convertView.findViewById(R.id.tvPedFechaAtencion);
        ImageView ivViewTimeLine= convertView.findViewById(R.id.ivViewTimeLine);

        tvPedID.setText(ped.getId());
        tvPedFecha.setText(ped.getFecha());
        tvPedEstado.setText(ped.getEstado());
        tvPedFechaAtencion.setText(ped.getFechaAtencion());

        // Resets to white, then odd positions become gray; position 3, for example, ends gray.
        convertView.setBackgroundResource(R.color.bg_row_white);
        if(position %2 == 1){
            convertView.setBackgroundResource(R.color.bg_row_gray);
        }

        // Orders in state "EN_PROCESO" paint #FFD1D4 on the row.
        if(ped.getEstado().equals("EN_PROCESO")){
            // Set after the alternating color, so it overrides both. getEstado must not return
            // null.
            convertView.setBackgroundColor(Color.parseColor("#FFD1D4"));
        }

        ivViewTimeLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent= new Intent(getContext(), TimeLine.class);
                // The order id and the direct-import flag travel as the extras "id" and "imp_dir".
                intent.putExtra("id", ped.getId());
                intent.putExtra("imp_dir", ped.isImportacionDirecta());

                getContext().startActivity(intent);
            }
        });

        return convertView;
    }


}
