// Stand-in for the obfuscated banner view com.youth.banner.Banner (not served on Maven Central): shows the images
// it is given, one page each through the loader, turning to the next page every delay while auto play is on.
// Names as the app calls them: c(int) indicator style and b(int) indicator gravity (no indicator is drawn),
// a(ImageLoader) loader, a(List) images, a(PageTransformer) animation, a(boolean) auto play, a(int) delay,
// a() start, b() start auto play, c() stop auto play.
package com.youth.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final ViewPager pager;
    private ImageLoader loader;
    private List<?> images = new ArrayList<>();
    private boolean autoPlay = true;
    private int delay = 2000;
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (images.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size());
            }
            postDelayed(this, delay);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void c(int indicatorStyle) {
    }

    public void b(int indicatorGravity) {
    }

    public void a(ImageLoader loader) {
        this.loader = loader;
    }

    public void a(List<?> images) {
        this.images = images;
    }

    public void a(ViewPager.PageTransformer transformer) {
        pager.setPageTransformer(true, transformer);
    }

    public void a(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void a(int delay) {
        this.delay = delay;
    }

    public void a() {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (loader != null) {
                    loader.displayImage(getContext(), images.get(position), image);
                }
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        b();
    }

    public void b() {
        removeCallbacks(turn);
        if (autoPlay) {
            postDelayed(turn, delay);
        }
    }

    public void c() {
        removeCallbacks(turn);
    }
}
