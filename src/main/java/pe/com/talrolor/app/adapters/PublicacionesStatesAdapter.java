/*
 * ViewPager2 adapter that turns each path in the list into a page fragment: paths ending in ".mp4"
 * get a VideoFragment and all others an ImageFragment. The page count is read from the list size
 * on each call and logged each time.
 */
package pe.com.talrolor.app.adapters;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public class PublicacionesStatesAdapter extends FragmentStateAdapter {
    private final ArrayList<String> items;

    public PublicacionesStatesAdapter(@NonNull FragmentActivity fragmentActivity, ArrayList<String> items) {
        super(fragmentActivity);
        this.items= items;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The suffix check is case-sensitive.
        String filePath = items.get(position);
        if (filePath.endsWith(".mp4")) {
            return VideoFragment.newInstance(filePath);
        } else {
            return ImageFragment.newInstance(filePath);
        }
    }

    @Override
    public int getItemCount() {
        Log.e("PubStt.getItemCount", ""+items.size());
        return items.size();
    }
}
