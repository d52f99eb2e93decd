/*
 * Renders each draw entry (Sorteo) as a list row and lets the user view, pick and upload a receipt
 * image for it. getView fills the text fields, takes the year and month from the registration
 * date, and wires four buttons. View opens the stored receipt from the server through DialogPhoto,
 * pick asks the HistoricoSorteos activity for a photo, upload sends the picked image through
 * Soucer, and delete drops it. Picked images live in the bitmaps map keyed by row position, which
 * getView calls and click handlers share, so a row bound again shows its pending image. Rejected
 * entries also show a message and the upload panel.
 */
package pe.com.talrolor.app.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import pe.com.talrolor.app.HistoricoSorteos;
import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Sorteo;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.DialogPhoto;
import pe.com.talrolor.app.util.Effects;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.Image;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.OnOKResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class HisSorteosAdapter extends ArrayAdapter<Sorteo> {
    /**
     * The owning activity, kept with its concrete type so the pick button can call its getFoto.
     */
    private HistoricoSorteos historicoSorteos;
    /**
     * Pending receipt images keyed by list position, each downscaled with Image.maxResize(…, 1024)
     * when picked. An entry is added on pick, removed on delete, and read on upload and when a row
     * is bound again. A successful upload hides the panel but does not remove the entry.
     */
    private final HashMap<Integer, Bitmap> bitmaps= new HashMap<>();
    /**
     * Upload helper, built once from the adapter's context and shared by every row's upload
     * button.
     */
    private final Soucer soucer;

    /**
     * The resource id 0 is passed because getView inflates item_his_sorteo itself.
     */
    public HisSorteosAdapter(HistoricoSorteos context, ArrayList<Sorteo> items){
        super(context, 0, items);
        this.historicoSorteos = context;
        soucer = new Soucer(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        Sorteo sorteo = getItem(position);
        // Inflates only when there is no recycled view. A recycled row keeps its visibility state
        // from its previous item, which is why the branches below set visibility both ways.
        if (convertView == null)
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.item_his_sorteo, parent, false);
        TextView tvSorteoCodigo = convertView.findViewById(R.id.tvSorteoCodigo);
        TextView tvSorteoFecReg = convertView.findViewById(R.id.tvSorteoFecReg);
        TextView tvSorteoPremio = convertView.findViewById(R.id.tvSorteoPremio);
        TextView tvSorteoNombre = convertView.findViewById(R.id.tvSorteoNombre);
        TextView tvSorteoTelefono = convertView.findViewById(R.id.tvSorteoTelefono);
        TextView tvSorteoEstadoRegistro = convertView.findViewById(R.id.tvSorteoEstadoRegistro);
        TextView tvSorteoEstadoMensaje = convertView.findViewById(R.id.tvSorteoEstadoMensaje);

        tvSorteoCodigo.setText(sorteo.getCodigo());
        tvSorteoFecReg.setText(sorteo.getFecRegistro());
        tvSorteoPremio.setText(sorteo.getPremio());
        tvSorteoNombre.setText(sorteo.getNombre());
        tvSorteoTelefono.setText(sorteo.getTelefono());
        tvSorteoEstadoRegistro.setText(sorteo.getEstadoRegistro());
        tvSorteoEstadoMensaje.setText(sorteo.getEstadoMensaje());

        // Fecha de registro en formato dd/mm/aaaa
        final String[] dateParts= sorteo.getFecRegistro().split("/");
        // The registration date must have at least three slash-separated parts and a numeric
        // middle part, otherwise the indexing or parseInt throws. Index 2 holds the year.
        final String anio= dateParts[2];
        // Parsing and converting back drops a leading zero, so a month of "09" becomes "9" in the
        // receipt path and in the upload call.
        final String mes= String.valueOf(Integer.parseInt(dateParts[1]));

        Button btnVerComprobante= convertView.findViewById(R.id.btnVerComprobante);
        btnVerComprobante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Receipt files are named after the draw code with a .webp extension and sit under
                // a year/month folder.
                String file= sorteo.getCodigo()+".webp";
                // The random query value makes each request URL distinct, so a cache keyed by URL
                // will not return an older copy.
                String url= "http://"+ Global.getCofesaIP()+":8082/gallery/sorteos/"+anio+"/"+mes+"/"+file+"?v="+Math.random();
                Log.e("comprobante: ", url);
                DialogPhoto photo= new DialogPhoto(getContext());
                // DialogPhoto fetches into the "sorteos" folder and, on success, shows the file by
                // the same folder and name. A failed fetch is ignored.
                photo.setImageURL(url, "sorteos", new OnAsyncResponse<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        photo.showImage("sorteos", file);
                    }

                    @Override
                    public void onFailure(Exception exception) {

                    }
                });
            }
        });

        // Exact, case-sensitive match; getEstadoRegistro must not return null.
        if(sorteo.getEstadoRegistro().equals("Rechazado")){
            TextView tvMensajeRechazado= convertView.findViewById(R.id.tvMensajeRechazado);
            tvMensajeRechazado.setVisibility(View.VISIBLE);
            tvMensajeRechazado.setTextColor(ContextCompat.getColor(getContext(), R.color.cofesa_red4));

            LinearLayout llLoadDoc= convertView.findViewById(R.id.llLoadDoc);
            llLoadDoc.setVisibility(View.VISIBLE);

        } else{
            // A recycled row of a rejected draw still shows its message and upload panel
            convertView.findViewById(R.id.tvMensajeRechazado).setVisibility(View.GONE);
            convertView.findViewById(R.id.llLoadDoc).setVisibility(View.GONE);
        }

        final LinearLayout llDoc= convertView.findViewById(R.id.llDoc);
        final ImageView ivDoc= convertView.findViewById(R.id.ivDoc);

        // Restores an image already picked for this position, so scrolling away and back keeps it
        // visible. Otherwise it clears the image so a recycled view does not show another row's
        // picture.
        if(bitmaps.containsKey(position)){
            ivDoc.setImageBitmap(bitmaps.get(position));
            llDoc.setVisibility(View.VISIBLE);
        } else{
            ivDoc.setImageBitmap(null);
            llDoc.setVisibility(View.GONE);
        }

        Button btnCargarrComprobante= convertView.findViewById(R.id.btnCargarrComprobante);
        btnCargarrComprobante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity delivers the chosen bitmap asynchronously. The callback writes to
                // the ivDoc and llDoc captured from this binding.
                historicoSorteos.getFoto(position, new OnAsyncResponse<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap result) {
                        // Downscaled before being stored, so display and upload both use the
                        // reduced copy.
                        result= Image.maxResize(result, 1024);
                        bitmaps.put(position, result);
                        ivDoc.setImageBitmap(result);
                        Effects.slideDown(llDoc);
                    }

                    @Override
                    public void onFailure(Exception exception) {

                    }
                });
            }
        });

        final Button btnCargar= convertView.findViewById(R.id.btnCargar);
        btnCargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when no image has been picked for this position.
                if(bitmaps.containsKey(position)) {
                    // The button stays disabled and half transparent until the server answers or
                    // the request fails.
                    btnCargar.setEnabled(false);
                    btnCargar.setAlpha((float) 0.5);

                    // The stored bitmap is encoded as WEBP and turned into Base64 text before it
                    // is sent.
                    String base64= Str.bitmap2Base64(bitmaps.get(position), Bitmap.CompressFormat.WEBP);
                    // Sends the same year and month used to build the view URL, with the code and
                    // the image.
                    soucer.updateImageSorteo(sorteo.getCodigo(), anio, mes,  base64, new OnAsyncResponse<String>() {
                        @Override
                        public void onSuccess(String result) {
                            Log.e("updateImageSorteo: ", result);
                            // Only the literal reply "true" counts as success. Any other reply
                            // restores the button, shows an alert and leaves the panel open.
                            if(result.equals("true")){
                                btnCargar.setEnabled(true);
                                btnCargar.setAlpha((float) 1.0);
                                // Hides the panel and clears the image after the animation. The
                                // bitmaps entry stays.
                                Effects.slideUp(llDoc, new OnOKResponse() {
                                    @Override
                                    public void onOK() {
                                        ivDoc.setImageBitmap(null);
                                    }
                                });
                            } else{
                                btnCargar.setEnabled(true);
                                btnCargar.setAlpha((float) 1.0);
                                Aviso.alert(getContext(), "Error", "No se ha conseguido actualizar al comprobante");
                            }
                        }

                        // On failure only the button is restored; no message is shown.
                        @Override
                        public void onFailure(Exception exception) {
                            btnCargar.setEnabled(true);
                            btnCargar.setAlpha((float) 1.0);
                        }
                    });
                }
            }
        });

        Button btnEliminar= convertView.findViewById(R.id.btnEliminar);
        btnEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the entry turns the upload button into a no-op for this position until
                // a new image is picked.
                bitmaps.remove(position);
                Effects.slideUp(llDoc, new OnOKResponse() {
                    @Override
                    public void onOK() {
                        ivDoc.setImageBitmap(null);
                    }
                });
            }
        });



        return convertView;
    }
}
