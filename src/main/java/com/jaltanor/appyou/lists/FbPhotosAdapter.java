/*
 * Shows FaceIT.Photo thumbnails in cells built in code rather than inflated from a layout. Each
 * new cell is a RelativeLayout wrapping a single V, and that V is kept as the cell's tag. A
 * recycled cell therefore only needs its background replaced with the photo's thumbnail.
 */
package com.jaltanor.appyou.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.interfaces.FaceIT;

import java.util.ArrayList;

public class FbPhotosAdapter extends BaseAdapter {

    ArrayList<FaceIT.Photo> photos;

    public FbPhotosAdapter(ArrayList<FaceIT.Photo> photos) {
        this.photos = photos;
    }


    @Override
    public int getCount() {
        return this.photos.size();
    }

    @Override
    public Object getItem(int position) {
        return this.photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret;
        V photoView;
        if (convertView == null) {
            RelativeLayout layout = new RelativeLayout(C.activity());
            ret = layout;
            photoView = new V(C.activity());
            layout.addView(photoView);
            // These layout values are applied only when a cell is created, with one of them
            // computed from a third of C.winWidth() minus C.dp(10); reused cells keep whatever
            // they got then.
            photoView.l(new double[]{V.SIZE, C.winWidth()/3 - C.dp(10), V.INSET, C.dp(5)});
            ret.setTag(photoView);
        } else {
            ret = convertView;
            photoView = (V)convertView.getTag();
        }
        final FaceIT.Photo photo = (FaceIT.Photo)getItem(position);
        photoView.setBckg(photo.imgThumb);
        return ret;
    }

}
