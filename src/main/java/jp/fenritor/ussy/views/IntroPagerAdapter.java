/*
 * Supplies ViewPager pages, one per drawable resource id in the list, and getCount returns the
 * list size. Each page is inflated, given its image, added to the container and returned as its
 * own key. destroyItem removes that view, and isViewFromObject matches pages by identity.
 */
package jp.fenritor.ussy.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.fenritor.ussy.utsuserundesu.R;

public class IntroPagerAdapter extends PagerAdapter {
    private final Context _context;
    private final ArrayList<Integer> _imageList;

    public IntroPagerAdapter(Context context, ArrayList<Integer> imageList) {
        _context = context;
        _imageList = imageList;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added to the container explicitly; the returned
        // layout doubles as the page key.
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.intro_dialog_adapter, null);
        ((ImageView) layout.findViewById(R.id.intro_image)).setImageResource(_imageList.get(position));
        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    
    @Override
    public int getCount() {
        return _imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key from instantiateItem is the page view itself, so identity comparison is enough.
        return view == object;
    }
}
