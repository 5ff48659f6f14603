/*
 * Caches the views of one post row for a RecyclerView adapter. The constructor looks each one up
 * in the item view once, so binding can set text, images and visibility without repeated searches.
 * Besides text, action icons and a relative-time label, it holds ten SimpleDraweeView image slots
 * with three LinearLayout containers, a circular author photo, and a native ad view inside a card.
 */
package com.brivovia.android;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.android.gms.ads.NativeExpressAdView;

import de.hdodenhof.circleimageview.CircleImageView;

public class PinPostViewHolder extends RecyclerView.ViewHolder   {

    public TextView read_more;
    public TextView titleView;
    public TextView date;
    public TextView count_like;
    public TextView count_mess;
    public TextView like_text;
    public TextView bodyView;
    public ImageView like;
    public ImageView mess;
    public ImageView share;
    public ImageView cat;
    /**
     * Taken from the timestamp id, separate from the plain date TextView.
     */
    public RelativeTimeTextView timestampView;
    public LinearLayout post;
    public SimpleDraweeView img,   img2,  img3,  img4,  img5,  img6,img7,img8,img9,img10;
    public View line;

    public LinearLayout  ll2, ll3, ll4;

    public CircleImageView photo;
    /**
     * The ad view and its surrounding card come from the adView and card_ads ids.
     */
    public NativeExpressAdView ad;
    public CardView card ;

    /**
     * findViewById returns null for any id the inflated layout lacks, and the casts accept null. A
     * layout without some of these views therefore yields null fields rather than failing here, so
     * callers need to check before use.
     */
    public PinPostViewHolder(View itemView) {
        super(itemView);
        line = itemView.findViewById(R.id.line);
        read_more = (TextView) itemView.findViewById(R.id.read_more);
        titleView = (TextView) itemView.findViewById(R.id.post_title);
        date = (TextView) itemView.findViewById(R.id.date);
        count_like = (TextView) itemView.findViewById(R.id.count_like);
        count_mess = (TextView) itemView.findViewById(R.id.count_mess);
        like = (ImageView) itemView.findViewById(R.id.like);
        like_text = (TextView) itemView.findViewById(R.id.like_text);
        mess = (ImageView) itemView.findViewById(R.id.mess);
        share = (ImageView) itemView.findViewById(R.id.share);
        img = (SimpleDraweeView) itemView.findViewById(R.id.img);
        cat = (ImageView) itemView.findViewById(R.id.cat);
        bodyView = (TextView) itemView.findViewById(R.id.post_body);

        ll2 = (LinearLayout) itemView.findViewById(R.id.ll2);
        img2 =  (SimpleDraweeView) itemView.findViewById(R.id.img2);
        img3 =  (SimpleDraweeView) itemView.findViewById(R.id.img3);
        ll3 = (LinearLayout) itemView.findViewById(R.id.ll3);
        img4 =  (SimpleDraweeView) itemView.findViewById(R.id.img4);
        img5 =  (SimpleDraweeView) itemView.findViewById(R.id.img5);
        img6 =  (SimpleDraweeView) itemView.findViewById(R.id.img6);
        ll4 = (LinearLayout) itemView.findViewById(R.id.ll4);
        img7 =  (SimpleDraweeView) itemView.findViewById(R.id.img7);
        img8 =  (SimpleDraweeView) itemView.findViewById(R.id.img8);
        img9 =  (SimpleDraweeView) itemView.findViewById(R.id.img9);
        img10 =  (SimpleDraweeView) itemView.findViewById(R.id.img10);
        timestampView = (RelativeTimeTextView) itemView.findViewById(R.id.timestamp);
        post = (LinearLayout) itemView.findViewById(R.id.post);
        photo = (CircleImageView) itemView.findViewById(R.id.photo);
        ad=(NativeExpressAdView) itemView.findViewById(R.id.adView);
        card=(CardView) itemView.findViewById(R.id.card_ads);



    }
}
