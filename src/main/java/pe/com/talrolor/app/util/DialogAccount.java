/*
 * Confirmation dialog for deleting the account. It shows the company name and the collaborator's
 * name and DNI, then either asks the server to delete the account or simply closes. Global.user
 * and Global.colaborador must be set before the dialog is shown, because onCreate reads them
 * through fillData.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Colaborador;

public class DialogAccount extends Dialog{
    private TextView tvCompany;
    private TextView tvColaborator;
    private TextView tvDNI;
    private Button btConfirm;
    private Button btCancel;
    private Soucer soucer;
    public DialogAccount(Context context) {
        super(context);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_account);
        tvCompany = findViewById(R.id.tvCompany);
        tvColaborator = findViewById(R.id.tvColaborator);
        tvDNI = findViewById(R.id.tvDNI);
        btConfirm = findViewById(R.id.btConfirm);
        btCancel = findViewById(R.id.btCancel);
        // Soucer is created here, once the dialog has its context, and only the confirm button
        // uses it.
        soucer = new Soucer(getContext());
        fillData();
        setEvents();
    }
    private void fillData(){
        Colaborador colaborador = Global.colaborador;
        tvCompany.setText(Global.user.getNombre());
        tvColaborator.setText(colaborador.getNombre());
        tvDNI.setText(colaborador.getDni());
    }
    private void setEvents(){
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact response "true" ends the process with System.exit(0). Any other
                // answer, or a failure, leaves the dialog open with no feedback.
                soucer.deleteAccount(new OnAsyncResponse<String>() {
                    @Override
                    public void onSuccess(String response) {
                        if(response.equals("true"))
                            System.exit(0);

                    }
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
