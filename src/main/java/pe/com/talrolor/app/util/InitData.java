/*
 * Loads the signed-in client and the support options into Global at startup. load first fetches
 * the client record. A valid reply without a "response" key builds the User and, when colID is
 * positive, a Colaborador with optional phones and draw months; any other reply clears both. Only
 * after that reply is handled does it fetch the support options. It then stores them by id, as a
 * top-level set and as parents grouped with their children, and reports through the callback.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import pe.com.talrolor.app.entities.Colaborador;
import pe.com.talrolor.app.entities.Mes;
import pe.com.talrolor.app.entities.OpcionAtencion;
import pe.com.talrolor.app.entities.User;

public class InitData {
    /**
     * Fills Global.user, Global.colaborador and the support-option maps, then reports true. A
     * failed client request reports false. A failed options request reports true, as an invalid
     * options reply does.
     */
    public static void load(final Context context, final OnAsyncResponse<Boolean> callback) {

        // Declared final so the nested callback can reuse it for the second request.
        final Soucer soucer = new Soucer(context);

        soucer.getCyC(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsonCyC) {

                Log.e("jsnCyC", jsonCyC);

                // Valid JSON here only means the text parses; getAsJsonObject below still requires
                // an object at the top level.
                if (Str.isJsonValid(jsonCyC)) {

                    Log.e("isJSON", "si");

                    JsonObject jobj = JsonParser.parseString(jsonCyC).getAsJsonObject();

                    if (jobj != null && !jobj.isJsonNull()) {

                        if (!jobj.has("response")) {

                            // Fields read without a has() check are required; JsonObject.get
                            // returns null for an absent key, so the getAs call would throw inside
                            // this callback and neither the options request nor the callback would
                            // run.
                            Global.deviceId = jobj.get("deviceId").getAsInt();

                            User user = new User();
                            user.setCodigo(jobj.get("idCliente").getAsString());
                            user.setNombre(jobj.get("cliente").getAsString());
                            user.setRuc(jobj.get("ruc").getAsString());
                            user.setEmail(jobj.get("email").getAsString());
                            user.setFrecuente(jobj.get("frecuente").getAsBoolean());
                            user.setDistribuidorAutorizado(jobj.get("distribuidorAutorizado").getAsBoolean());
                            user.setHasSorteos(jobj.get("hasSorteos").getAsBoolean());

                            // direccion is optional; when absent the User keeps whatever its
                            // constructor set.
                            if (jobj.has("direccion")) {
                                user.setDireccion(jobj.get("direccion").getAsString());
                            }

                            user.setCvTipo(jobj.get("cvTipo").getAsBoolean());
                            // Each ...Values string is a comma list: "a,b,c" gives three entries,
                            // and split drops trailing empty pieces.
                            String tiposValues = jobj.get("cvTipoValues").getAsString();
                            ArrayList<String> cvTipoValues = new ArrayList<>(Arrays.asList(tiposValues.split(",")));
                            user.setCvTipoValues(cvTipoValues);

                            user.setCvImpDir(jobj.get("cvImpDir").getAsBoolean());

                            user.setCvLinea(jobj.get("cvLinea").getAsBoolean());
                            String lineasValues = jobj.get("cvLineaValues").getAsString();
                            ArrayList<String> cvLineaValues = new ArrayList<String>(Arrays.asList(lineasValues.split(",")));
                            user.setCvLineaValues(cvLineaValues);

                            user.setCvUso(jobj.get("cvUso").getAsBoolean());
                            String usosValues = jobj.get("cvUsoValues").getAsString();
                            ArrayList<String> cvUsoValues = new ArrayList<String>(Arrays.asList(usosValues.split(",")));
                            user.setCvUsoValues(cvUsoValues);

                            user.setCvRepStock(jobj.get("cvRepStock").getAsBoolean());
                            user.setCvNuevo(jobj.get("cvNuevo").getAsBoolean());
                            user.setShowCalc(jobj.get("showCalc").getAsBoolean());

                            // hasWorkshops is optional, like direccion.
                            if (jobj.has("hasWorkshops")) {
                                Log.e("initData",  jobj.get("hasWorkshops").getAsBoolean() + "");
                                user.setHasWorkshops(jobj.get("hasWorkshops").getAsBoolean());
                            }

                            // Global.user is set before the collaborator is read, so a failure in
                            // the collaborator fields leaves the new user in place beside the old
                            // collaborator.
                            Global.user = user;

                            // A colID of 0 or less means no collaborator, so Global.colaborador
                            // is reset to null.
                            int id_colaborador = jobj.get("colID").getAsInt();

                            if (id_colaborador > 0) {

                                // colaborador and dni are required once colID is positive.
                                String nombreColaborador = jobj.get("colaborador").getAsString();
                                Colaborador colaborador = new Colaborador();
                                colaborador.setId(id_colaborador);
                                colaborador.setNombre(nombreColaborador);
                                colaborador.setDni(jobj.get("dni").getAsString());

                                // telefonos is optional; every element must be a string.
                                if (jobj.has("telefonos")) {
                                    ArrayList<String> telefonos = new ArrayList<>();
                                    JsonArray jTelefonos = jobj.get("telefonos").getAsJsonArray();
                                    int nt = jTelefonos.size();
                                    for (int i = 0; i < nt; i++) {
                                        telefonos.add(jTelefonos.get(i).getAsString());
                                    }
                                    colaborador.setTelefonos(telefonos);
                                }

                                // Each mesesSorteo entry needs anio, mes and titulo; the list
                                // keeps server order.
                                if (jobj.has("mesesSorteo")) {
                                    JsonArray jmeses = jobj.get("mesesSorteo").getAsJsonArray();
                                    int nx = jmeses.size();
                                    ArrayList<Mes> meses = new ArrayList<>();
                                    for (int i = 0; i < nx; i++) {
                                        JsonObject mes = jmeses.get(i).getAsJsonObject();
                                        int anio = mes.get("anio").getAsInt();
                                        int m = mes.get("mes").getAsInt();
                                        String titulo = mes.get("titulo").getAsString();
                                        meses.add(new Mes(anio, m, titulo));
                                    }
                                    colaborador.setMesesSorteo(meses);
                                }

                                Global.colaborador = colaborador;

                            } else {
                                Global.colaborador = null;
                            }
                        } else {
                            // This branch, a JSON null and invalid JSON all clear both globals, so
                            // no earlier user survives a reply without client data.
                            Global.user = null;
                            Global.colaborador = null;
                        }
                    } else {

                        Global.user = null;
                        Global.colaborador = null;

                    }

                } else {

                    Global.user = null;
                    Global.colaborador = null;

                }


                // The options request runs for every handled client reply, valid or not, after the
                // user globals are set.
                soucer.getOpcionesAtencion(new OnAsyncResponse<String>() {
                    @Override
                    public void onSuccess(String json) {

                        // An invalid options reply leaves the three subject globals as they were
                        // and still reports true.
                        List<OpcionAtencion> subjectList = new ArrayList<>();

                        if (Str.isJsonValid(json)) {

                            // The options reply must be a JSON array whose elements are objects.
                            JsonArray jopciones = JsonParser.parseString(json).getAsJsonArray();

                            int n = jopciones.size();

                            for (int i = 0; i < n; i++) {
                                JsonObject jopcion = jopciones.get(i).getAsJsonObject();

                                // All eight option fields are required, for the same reason as the
                                // client fields.
                                int id = jopcion.get("id").getAsInt();
                                String opcion = jopcion.get("opcion").getAsString();
                                String consulta = jopcion.get("consulta").getAsString();
                                boolean conComentario = jopcion.get("conComentario").getAsBoolean();
                                String mensajeCierre = jopcion.get("mensajeCierre").getAsString();
                                boolean visualizacion = jopcion.get("visualizacion").getAsBoolean();
                                int orden = jopcion.get("orden").getAsInt();
                                // padre 0 marks a top-level option; any other value is the id of
                                // its parent.
                                int padre = jopcion.get("padre").getAsInt();

                                OpcionAtencion opcionAtencion = new OpcionAtencion();
                                opcionAtencion.setId(id);
                                opcionAtencion.setOpcion(opcion);
                                opcionAtencion.setConsulta(consulta);
                                opcionAtencion.setConComentario(conComentario);
                                opcionAtencion.setMensajeCierre(mensajeCierre);
                                opcionAtencion.setVisualizacion(visualizacion);
                                opcionAtencion.setOrden(orden);
                                opcionAtencion.setPadre(padre);

                                subjectList.add(opcionAtencion);
                            }

                            // LinkedHashMaps keep server order. subjectMap holds every option by
                            // id, topSubjects the top-level ones (padre 0), and
                            // subjectParentsList the parents with their children.
                            LinkedHashMap<Integer, OpcionAtencion> subjectMap = new LinkedHashMap<>();
                            LinkedHashMap<Integer, OpcionAtencion> topSubjects = new LinkedHashMap<>();
                            LinkedHashMap<Integer, OpcionAtencion> subjectParentsList = new LinkedHashMap<>();

                            // Every option is mapped first, so a child listed before its parent
                            // still finds it.
                            for (OpcionAtencion subject : subjectList) {
                                subjectMap.put(subject.getId(), subject);
                            }

                            for (OpcionAtencion subject : subjectList) {
                                int padre = subject.getPadre();

                                // Example: options 1 (padre 0), 2 and 3 (padre 1) and 4 (padre 9,
                                // absent) give topSubjects {1} and subjectParentsList {1 with
                                // children 2 and 3}, while 4 sits only in subjectMap.
                                if (padre == 0) {
                                    topSubjects.put(subject.getId(), subject);
                                } else {

                                    if (subjectMap.containsKey(padre)) {
                                        // The parent is cloned once, on its first child, and that
                                        // copy collects all later children with the same parent
                                        // id.
                                        if (!subjectParentsList.containsKey(padre)) {
                                            OpcionAtencion parent = subjectMap.get(padre).clone();
                                            subjectParentsList.put(padre, parent);
                                        }
                                        OpcionAtencion parent = subjectParentsList.get(padre);
                                        parent.getChildren().put(subject.getId(), subject);
                                    }

                                }
                            }

                            // Global.subjectList receives the top-level options; the three globals
                            // are replaced together, and only after a valid reply.
                            Global.subjectMap = subjectMap;
                            Global.subjectList = topSubjects;
                            Global.parentsList = subjectParentsList;

                        }
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onSuccess(true);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {

                callback.onSuccess(false);

            }
        });
    }
}
