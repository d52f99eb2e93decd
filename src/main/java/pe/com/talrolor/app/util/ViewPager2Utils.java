/*
 * Replaces the layout manager of the RecyclerView that ViewPager2 holds as its first child, so
 * that smooth page changes take a fixed time. The new LinearLayoutManager keeps the pager's
 * orientation without reversing it. Its smoothScrollToPosition uses a LinearSmoothScroller whose
 * time per scroll ignores the distance and returns the given duration.
 */
package pe.com.talrolor.app.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class ViewPager2Utils {
    public static void setScrollSpeed(ViewPager2 viewPager, long scrollDurationMs) {
        // Depends on the RecyclerView being child 0 of the ViewPager2. Any other child type fails
        // the cast.
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        recyclerView.setLayoutManager(new LinearLayoutManager(viewPager.getContext(), viewPager.getOrientation(), false) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                );
            }

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        // Ignoring dx makes each scroll segment take scrollDurationMs whether the
                        // target page is next to the current one or far away. The long is cast to
                        // int.
                        return (int) scrollDurationMs;
                    }
                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        });
    }
}
