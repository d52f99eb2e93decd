/*
 * Wipes the static session fields as soon as the screen is created. The accept button and the back
 * gesture both go through one close method, so the user cannot return to a screen that still
 * expects a logged-in account.
 */
package pe.com.talrolor.app;

import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import pe.com.talrolor.app.util.Global;

/**
 * Shown when the server removed this device's account: the session is cleared and "Aceptar" (or
 * back) closes the app.
 */
public class DeleteAccount extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        BaseActivity.fixInsets(this, R.id.main);

        // Cleared before any listener is set, so the session is gone even if the user never taps
        // anything.
        Global.user = null;
        Global.colaborador = null;

        findViewById(R.id.btnAceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });
    }

    private void close() {
        // finishAffinity closes this activity and those below it in the same task; System.exit
        // then ends the process, so no static state stays in memory.
        finishAffinity();
        System.exit(0);
    }
}
