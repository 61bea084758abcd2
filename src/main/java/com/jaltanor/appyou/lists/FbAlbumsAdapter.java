/*
 * Binds a list of FaceIT.Album objects to list rows, one row per album. Each new row is built from
 * the view_fb_album layout by an ItemController, which is stored as the row's tag. A recycled row
 * can then be refilled without looking its child views up again. Every bind writes the album name
 * and the cover photo's thumbnail, drawn in V.STYLE_CIRCLE, into that row.
 */
package com.jaltanor.appyou.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.interfaces.FaceIT;

import java.util.ArrayList;

public class FbAlbumsAdapter extends BaseAdapter {

    /**
     * The constructor stores the caller's list reference as is, so getCount and getItem always
     * read that same list.
     */
    ArrayList<FaceIT.Album> albums;

    public FbAlbumsAdapter(ArrayList<FaceIT.Album> albums) {
        this.albums = albums;
    }


    @Override
    public int getCount() {
        return this.albums.size();
    }

    @Override
    public Object getItem(int position) {
        return this.albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the album when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret;
        ItemController ic;
        // A null convertView means there is no row to reuse, so a controller builds one and is
        // attached as its tag; otherwise the tag attached here earlier is read back.
        if (convertView == null) {
            ic = new ItemController(R.layout.view_fb_album);
            ret = ic.getLayout();
            ret.setTag(ic);
        } else {
            ret = convertView;
            ic = (ItemController)convertView.getTag();
        }
        final FaceIT.Album album = (FaceIT.Album)getItem(position);
        ic.textView.setText(album.name);
        ic.imageView.setBckg(album.getCoverPhoto().imgThumb, V.STYLE_CIRCLE);
        return ret;
    }

    private class ItemController extends LC {

        V imageView;
        TextView textView;

        ItemController(int layoutId) {
            super(layoutId);
        }

        /**
         * The two child views are looked up before the layout is handed out; after that the
         * controller's own layout field is cleared and it keeps only the child views used for
         * rebinding.
         */
        public ViewGroup getLayout() {
            imageView = v(R.id.imageView);
            textView = tx(R.id.textView);
            ViewGroup ret = layout;
            layout = null;
            return ret;
        }

    }

}
