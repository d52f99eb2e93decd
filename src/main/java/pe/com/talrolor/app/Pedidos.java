/*
 * Lists the current user's pedidos fetched from the server and lets the user open one or cancel
 * it. onResume reloads the list every time the screen comes to the front, parsing a JSON array
 * into Ped objects in the shared peds list. fill then binds a new PedsAdapter to the ListView and
 * closes the loader. A tap opens Pedido with the numeric id. A long press on a "Borrador" or
 * "Enviado" entry leads to anular, which marks it "Anulado" locally before calling the server.
 * List positions index peds directly, so the adapter must keep the same order.
 */
package pe.com.talrolor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import pe.com.talrolor.app.adapters.PedsAdapter;
import pe.com.talrolor.app.entities.Ped;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;

public class Pedidos extends BaseActivity {
    private ListView lvPeds;
    /**
     * Shared between the parser, the adapter and both click listeners, which read it by list
     * position.
     */
    private ArrayList<Ped> peds=new ArrayList<Ped>();
    private Soucer soucer;
    private CofesaLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedidos);
        setInsets(R.id.llPedidos);
        setActionBar(this, this.getLayoutInflater(), getSupportActionBar());
        soucer=new Soucer(this);
        soucer.regServerIngreso(4);
        lvPeds=findViewById(R.id.lvPedidos);
        lvPeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Ped ped=peds.get(i);
                Intent intent=new Intent(Pedidos.this,Pedido.class);
                // Integer.parseInt throws NumberFormatException if the server sent an id that is
                // not numeric.
                intent.putExtra(Pedido.IDP,Integer.parseInt(ped.getId()));
                startActivity(intent);
            }
        });
        lvPeds.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int pos, long l) {
                final Ped ped= peds.get(pos);
                // Long presses on entries in any other state do nothing, but returning true still
                // consumes them, so no item click follows.
                if(ped.getEstado().equals("Borrador") || ped.getEstado().equals("Enviado")) {
                    anular(ped, pos);
                }
                return true;
            }
        });
        // Must exist before onResume, which calls fillList and uses the loader.
        loader = new CofesaLoader(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        fillList();
    }

    private void fill(){
        fill(0);
    }
    /**
     * A new adapter is set on every call instead of refreshing the old one. setSelection then
     * scrolls back to index, so the row just changed stays in view.
     */
    private void fill(int index){
        final PedsAdapter adapter= new PedsAdapter(this,peds);
        lvPeds.setAdapter(adapter);
        lvPeds.setSelection(index);
        loader.cancel();
        lvPeds.setVisibility(View.VISIBLE);
    }

    private void fillList(){
        // When offline the loader is not shown and the list stays visible, but getServerPedidos is
        // still called.
        if(soucer.isOnline()) {
            loader.show();
            lvPeds.setVisibility(View.GONE);
        }
        soucer.getServerPedidos(Global.user.getCodigo(), new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String result) {
                Log.v("pedidos",""+result.trim());
                // Cleared before parsing, so each reload replaces the entries instead of appending
                // to them.
                peds.clear();
                // An empty body leaves the list empty; fill still closes the loader.
                if(!result.trim().equals("")) {
                    JsonArray ja = JsonParser.parseString(result.trim()).getAsJsonArray();
                    int len = ja.size();
                    for (int i = 0; i < len; i++) {
                        JsonObject jo = ja.get(i).getAsJsonObject();
                        Ped ped = new Ped();
                        ped.setId(jo.get("id").getAsString());
                        ped.setFecha(jo.get("fecha").getAsString());
                        ped.setEstado(jo.get("strEstado").getAsString());
                        ped.setFechaAtencion(jo.get("fechaAtencion").getAsString());
                        // All five keys must be present and importacionDirecta must be a JSON
                        // boolean, or the getAs calls throw.
                        ped.setImportacionDirecta(jo.get("importacionDirecta").getAsBoolean());
                        peds.add(ped);
                    }
                }
                fill();
            }

            @Override
            public void onFailure(Exception e) {
                // On failure peds keeps its previous contents, and the ListView is shown again
                // without rebinding.
                loader.cancel();
                lvPeds.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * pos must be ped's index in peds. It is used both to store the updated object and to reselect
     * the row after each redraw.
     */
    public void anular(final Ped ped, final int pos){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Anulación de Pedido");
        alertDialog.setMessage("¿Confirma que desea anular este Pedido?");
        alertDialog.setPositiveButton("SÍ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                 // The row is marked as cancelled before the server replies, and the server result
                 // is only logged; a failed request puts the previous state back.
                 final String estado = ped.getEstado();
                 ped.setEstado("Anulado");
                 peds.set(pos,ped);
                 fill(pos);
                 soucer.anullServerPedido(Integer.parseInt(ped.getId()), new OnAsyncResponse<String>() {
                     @Override
                     public void onSuccess(String result) {
                        Log.v("anull", result);
                     }

                     @Override
                     public void onFailure(Exception e) {
                        // ped is the same object held in peds, so changing it here updates the
                        // list entry before fill(pos) rebinds it.
                        ped.setEstado(estado);
                        fill(pos);
                     }
                 });
                // The dialog closes right after the request starts, without waiting for the reply.
                dialog.dismiss();
            }
        })
        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
