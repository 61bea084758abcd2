/*
 * Wraps a layout root inflated from a resource id, offers typed lookups of its child views, and
 * shows a loading overlay that fades in and out. showLoading and hideLoading share loader and
 * anim. While a fade runs, anim is non-null, and either call re-queues itself through C.runDelayed
 * instead of starting a second fade, so a show followed quickly by a hide plays both fades in
 * order.
 */
package com.jaltanor.appyou.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.views.segments.LoadingView;

public class LC {

    protected ViewGroup layout;
    private LoadingView loader;
    private Anim anim;

    /**
     * Inflates with no parent, so the root stays detached until layoutAddTo adds it to a
     * container; LC() leaves layout null until this runs.
     */
    protected void layoutLoad (int layoutId) {
        layout = (ViewGroup) View.inflate(C.activity(), layoutId, null);
    }

    public void layoutAddTo (ViewGroup lay) {
        lay.addView(layout);
    }

    public void layoutRemoveFrom (ViewGroup lay) {
        lay.removeView(layout);
    }

    public int l (double... p) {
        return V.l(this.layout, p);
    }

    /**
     * The cast passes through the null from a missing id, but throws ClassCastException if the
     * view found is not a V.
     */
    public V v (int id) {
        return ((V) layout.findViewById(id));
    }

    public T t (int id) {
        return ((T) layout.findViewById(id));
    }

    public View view (int id) {
        return this.layout.findViewById(id);
    }

    public TextView tx (int id) {
        return (TextView) this.layout.findViewById(id);
    }

    public EditText tf (int id) {
        return (EditText) this.layout.findViewById(id);
    }

    public ViewGroup vg (int id) {
        return (ViewGroup) this.layout.findViewById(id);
    }

    /**
     * The lookup always uses R.id.bckg; the id argument is the image resource handed to
     * Img.create.
     */
    public V bckg (int id) {
        return ((V) layout.findViewById(R.id.bckg)).setBckg(Img.create(id), V.STYLE_CLIP);
    }

    public LC () {
    }

    public LC (int layoutId) {
        layoutLoad(layoutId);
    }

    public void showLoading () {
        // The overlay is already shown and no fade is running, so there is nothing to do.
        if (loader != null && anim == null) return;

        if (anim != null) {
            C.runDelayed(500, new Runnable() {
                @Override
                public void run () {
                    showLoading();
                }
            });
            return;
        }

        loader = new LoadingView(C.activity(), .9f);
        loader.setAlpha(0);

        layout.addView(loader);
        loader.l(new double[]{V.SIZE, V.MATCH_PARENT});

        anim = new Anim(0, 1, 500) {
            @Override
            protected void update (float i) {
                loader.setAlpha(i);
            }

            @Override
            protected void finished () {
                anim = null;
            }
        };
    }

    /**
     * Valid only while isLoading() is true, because loader is null at any other time.
     */
    public void captionLoading (String caption) {
        loader.caption(caption);
    }

    public void hideLoading () {
        if (loader == null) return;

        if (anim != null) {
            C.runDelayed(500, new Runnable() {
                @Override
                public void run () {
                    hideLoading();
                }
            });
            return;
        }

        anim = new Anim(1, 0, 500) {
            @Override
            protected void update (float i) {
                loader.setAlpha(i);
            }

            @Override
            protected void finished () {
                // loader is cleared only after the fade-out finishes, so isLoading() stays true
                // while it plays.
                layout.removeView(loader);
                loader = null;
                anim = null;
            }
        };
    }

    public boolean isLoading () {
        return loader != null;
    }
}
