/*
 * Shows a list of strings as swipeable pages with dot indicators, inside an AlertDialog titled
 * "Publicaciones". The list travels in the fragment arguments set by newInstance, so it is
 * available again when the fragment is recreated. onCreateDialog inflates the layout itself and
 * wires it by calling onViewCreated directly. onViewCreated builds the PublicacionesAdapter and
 * links the TabLayout to the pager.
 */
package pe.com.talrolor.app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.adapters.PublicacionesAdapter;

public class DialogFragmentPublicidad extends DialogFragment {

    private ArrayList<String> items;

    /**
     * The only path that sets the "items" argument, which onViewCreated reads without a null check
     * on getArguments.
     */
    public static DialogFragmentPublicidad newInstance(ArrayList<String> items) {
        DialogFragmentPublicidad dialogFragment = new DialogFragmentPublicidad();
        Bundle args = new Bundle();
        args.putStringArrayList("items", items);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Content view of the fragment, holding the pager and dots; onCreateDialog inflates a
        // separate copy of the same layout as the AlertDialog body, the one shown, and sets it up
        // through onViewCreated as well.
        return inflater.inflate(R.layout.fragment_publicidad, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager2 viewPager2 = view.findViewById(R.id.vp2PubCol);
        TabLayout tabLayout = view.findViewById(R.id.tlPubDots);
        ArrayList<String> items = getArguments().getStringArrayList("items");
        PublicacionesAdapter adapter = new PublicacionesAdapter(getContext(), items);
        viewPager2.setAdapter(adapter);
        // The strategy leaves each tab empty, so the tabs act as plain dots. Passing autoRefresh
        // as true rebuilds them when the adapter's data changes.
        new TabLayoutMediator(tabLayout, viewPager2, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {

            }
        }).attach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Obtener el layout inflado
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_publicidad, null);
        // Called by hand because this view is not the fragment's own view. Without this call the
        // dialog's pager would have no adapter and no dots.
        onViewCreated(dialogView, savedInstanceState);
        builder.setView(dialogView)
                .setTitle("Publicaciones");
        return builder.create();
    }

}
