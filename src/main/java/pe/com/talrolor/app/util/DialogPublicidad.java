/*
 * Shows publications as swipeable pages with dot indicators inside a dialog. onCreate keeps only
 * publications that have a file and hands their absolute paths to PublicacionesAdapter. On each
 * page selection it starts that page through the adapter. A publication not yet seen is also
 * reported through Soucer.setPubVisto, and it is marked seen locally once that call succeeds, so
 * later selections of the same page skip the report.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.adapters.PublicacionesAdapter;
import pe.com.talrolor.app.entities.Publicacion;

public class DialogPublicidad extends DialogLayerBase {
    /**
     * The field initializer runs after super(context), so getContext already returns the dialog's
     * context here.
     */
    private final Soucer soucer = new Soucer(getContext());
    private final ArrayList<Publicacion> items;

    public DialogPublicidad(Context context, ArrayList<Publicacion> items) {
        super(context);
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_publicidad);
        Button btnClose = findViewById(R.id.btnClose);
        ViewPager2 vp2PubCol = findViewById(R.id.vp2PubCol);
        TabLayout tlPubDots = findViewById(R.id.tlPubDots);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogPublicidad.this.dismiss();
            }
        });

        // Publications without a file are dropped here, and the pager callback indexes paged, the
        // same filtered list, so each page position is its own publication.
        ArrayList<Publicacion> paged = items.stream()
                .filter(p -> p.getFile() != null)
                .collect(Collectors.toCollection(ArrayList::new));
        // Built from paged in the same order, so adapter position i shows the file of
        // paged.get(i).
        ArrayList<String> filesPaths = paged.stream()
                .map(Publicacion::getFile)
                .filter(Objects::nonNull)
                .map(File::getAbsolutePath)
                .collect(Collectors.toCollection(ArrayList::new));
        PublicacionesAdapter adapter = new PublicacionesAdapter(getContext(), filesPaths);
        vp2PubCol.setAdapter(adapter);
        vp2PubCol.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Publicacion publicacion = paged.get(position);

                // Every page starts at once; an unseen page is also marked seen.
                if(publicacion.isVisto()) {
                    adapter.start(position);
                } else {
                    adapter.start(position);
                    soucer.setPubVisto(publicacion.getId(), new OnAsyncResponse<String>() {
                        @Override
                        public void onSuccess(String s) {
                            // Set only after the report succeeds. On failure the publication stays
                            // unseen and is reported again the next time its page is selected.
                            publicacion.setVisto(true);
                            paged.set(position, publicacion);
                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    });

                }
            }
        });
        // Passing true rebuilds the tabs when the adapter's data changes. The empty strategy
        // leaves every tab without text, so the tabs serve only as dots.
        new TabLayoutMediator(
                tlPubDots,
                vp2PubCol,
                true,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {}
                }).attach();
    }
}
