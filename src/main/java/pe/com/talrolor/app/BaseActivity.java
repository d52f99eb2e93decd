/*
 * Base for the app's screens. It reports each resume and pause to the NetworkOverlayManager
 * singleton and runs a connectivity check when that manager says one is needed. It also provides
 * static helpers for the red custom action bar and for edge-to-edge insets. Its options menu opens
 * a popup whose items are shown or hidden by the login state held in Global.user and
 * Global.colaborador.
 */
package pe.com.talrolor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import pe.com.talrolor.app.entities.Colaborador;
import pe.com.talrolor.app.entities.User;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.NetWork;
import pe.com.talrolor.app.util.NetworkOverlayManager;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registrar que el usuario está VIENDO esta pantalla
        NetworkOverlayManager.getInstance().onActivityResumed(this);

        // Hacer el chequeo de red SOLO si es necesario
        if (NetworkOverlayManager.getInstance().isFirstCheckNeeded()) {
            // Passes the application context rather than this activity to the check.
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetWork.isAvailable(connManager, getApplicationContext());
        }
    }

    @Override
    protected void onPause() {
        // Subclasses that override onResume or onPause must call super to keep the manager's
        // record of the visible screen in step.
        super.onPause();

        // Registrar que el usuario SALIÓ de esta pantalla
        NetworkOverlayManager.getInstance().onActivityPaused(this);
    }

    /**
     * Shorthand for the back-arrow variant, with isFlecha set to true.
     */
    protected static View setActionBar(final Activity activity, LayoutInflater inflater, ActionBar actionBar) {
        return setActionBar(activity, inflater, actionBar, true);
    }

    /**
     * Replaces the title with an inflated custom view on the fondo_rojo background. isFlecha picks
     * actionbar_title, where the arrow finishes the activity and the logo returns to MainActivity.
     * Otherwise actionbar_main_title gets no listeners. The view is returned so callers can fill
     * it.
     */
    protected static View setActionBar(final Activity activity, LayoutInflater inflater, ActionBar actionBar, boolean isFlecha) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.fondo_rojo));

        View view = inflater.inflate(isFlecha ? R.layout.actionbar_title : R.layout.actionbar_main_title, null);

        if (isFlecha) {
            ImageView ivLeft = view.findViewById(R.id.ivLeft);
            ivLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }

        ImageView ivAppLogo = view.findViewById(R.id.ivAppLogo);
        // In the main title layout the logo is looked up but given no click action.
        if (isFlecha) {
            ivAppLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // para limpiar los history activity
                    Intent intent = new Intent(activity, MainActivity.class);
                    // With CLEAR_TOP, an existing MainActivity in the task has the activities
                    // above it finished. This activity is then finished explicitly as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
        }

        actionBar.setCustomView(view);

        return view;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manejar el evento de clic en el ícono del popup menu
        if (item.getItemId() == R.id.main_menu) {
            // The anchor is looked up by the menu item's id in this activity's window.
            showPopupMenu(findViewById(R.id.main_menu));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showPopupMenu(View anchor) {
        // Wraps this activity in the PopupMenu style so the popup uses that theme.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
        final PopupMenu popupMenu = new PopupMenu(contextWrapper, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());

        MenuItem menuProfile = popupMenu.getMenu().findItem(R.id.menu_profile);
        MenuItem menuSorteo  = popupMenu.getMenu().findItem(R.id.menu_sorteo);
        MenuItem menuHisSor = popupMenu.getMenu().findItem(R.id.his_sorteo);
        MenuItem menuReg = popupMenu.getMenu().findItem(R.id.reg_talleres);
        MenuItem menuPanel = popupMenu.getMenu().findItem(R.id.menu_panel);

        User currentUser = Global.user;
        Colaborador currentColaborador = Global.colaborador;
        // Logged in means both globals are non-null. Because && short-circuits, the getters below
        // run only when that holds.
        boolean isLoggedIn = currentUser != null && currentColaborador != null;

        menuProfile.setVisible(isLoggedIn);
        menuSorteo.setVisible(isLoggedIn && currentUser.isHasSorteos());
        // The history item also needs a non-empty list from getMesesSorteo.
        menuHisSor.setVisible(isLoggedIn && currentUser.isHasSorteos() && !currentColaborador.getMesesSorteo().isEmpty());
        menuPanel.setVisible(isLoggedIn);
        // Example: a logged-in user with workshops who is an authorized distributor but has no
        // draws still sees this item; without workshops it is hidden either way.
        menuReg.setVisible( isLoggedIn && (
                ( ( currentUser.isDistribuidorAutorizado() || currentUser.isHasSorteos()) && currentUser.isHasWorkshops() ) ) );

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_profile) {
                    Intent profileIntent = new Intent(contextWrapper, pe.com.talrolor.app.Profile.class);
                    startActivity(profileIntent);
                } else if (itemId == R.id.menu_sorteo) {
                    Intent sorteoIntent = new Intent(contextWrapper, pe.com.talrolor.app.RegSorteo.class);
                    startActivity(sorteoIntent);
                }else if (itemId == R.id.his_sorteo) {
                    Intent hisSorteo = new Intent(contextWrapper, pe.com.talrolor.app.HistoricoSorteos.class);
                    startActivity(hisSorteo);
                }else if (itemId == R.id.reg_talleres) {
                    Intent reg = new Intent(contextWrapper, pe.com.talrolor.app.FormRegTalleres.class);
                    startActivity(reg);
                }else if (itemId == R.id.menu_panel) {
                    // Opens MainActivity without the clear-top flags that the logo uses.
                    Intent panelIntent = new Intent(contextWrapper, pe.com.talrolor.app.MainActivity.class);
                    startActivity(panelIntent);
                } else if (itemId == R.id.menu_close) {
                    Intent introIntent = new Intent(contextWrapper, pe.com.talrolor.app.Intro.class);
                    // Limpiar las actividades abiertas sobre Intro
                    introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    introIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(introIntent);
                    // Intro is started with CLEAR_TOP and NEW_TASK, and this activity is then
                    // finished too.
                    finish();
                }
                // Reports every click as handled, including ids that match no branch.
                return true;
            }
        });
        popupMenu.show();
    }

    protected void setInsets(int layoutId) {
        fixInsets(this, layoutId);
    }

    /**
     * Call after setContentView: the root is looked up in the current content. The listener
     * replaces the root's padding with the system bar insets and returns the insets unconsumed, so
     * child views still receive them.
     */
    public static void fixInsets(Activity activity, int layoutId) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View root = activity.findViewById(layoutId);

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

}
