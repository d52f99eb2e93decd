/*
 * Looks up a name from a remote JSON service by document type and value, without blocking the
 * caller. The request URL is Global.apiPeruURL, then the type, a slash and the value, with a token
 * query parameter added; only the part before the token is logged. On an HTTP success the body is
 * parsed and one display name is passed to the callback. An HTTP failure reaches the callback's
 * onFailure, with the response text as the exception message.
 */
package pe.com.talrolor.app.util;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ApiPeru {

    public static void get(String type, String value, OnAsyncResponse<String> response) {

        String baseUrl = Global.apiPeruURL + type + "/" + value;
        String url = baseUrl + "?api_token=YOUR_API_TOKEN";
        Log.e("api_url", baseUrl);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Stays null when the body is not valid JSON or its success flag is false, so the
                // caller gets onSuccess(null) in those cases, not onFailure.
                String nameSearch = null;
                Log.e("json", responseString);
                if(Str.isJsonValid(responseString)) {
                    JsonObject object = JsonParser.parseString(responseString).getAsJsonObject();
                    if(object.get("success").getAsBoolean()) {
                        JsonObject objData = object.get("data").getAsJsonObject();
                        // For type "dni" the name joins nombres, apellido_paterno and
                        // apellido_materno with single spaces; any other type reads
                        // nombre_o_razon_social.
                        nameSearch = type.equals("dni") ?
                                objData.get("nombres").getAsString() + " " +
                                        objData.get("apellido_paterno").getAsString() + " " +
                                        objData.get("apellido_materno").getAsString() :
                                objData.get("nombre_o_razon_social").getAsString();
                    }
                }
                response.onSuccess(nameSearch);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                response.onFailure(new Exception(responseString));
            }
        });
    }
}
