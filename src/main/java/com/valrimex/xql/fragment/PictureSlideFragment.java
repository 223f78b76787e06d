/*
 * Displays one image from a URL as a zoomable, full-screen page. newInstance stores the URL in the
 * arguments bundle, and onCreate reads it back. onCreateView loads the URL with Glide into a
 * PhotoView and shows a centred ProgressBar while loading. Tapping the image closes the hosting
 * activity with an exit animation.
 */
package com.valrimex.xql.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.valrimex.xql.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureSlideFragment extends Fragment
{

   private String url;
   private PhotoView photoview;
   private PhotoViewAttacher mAttacher;
   public PictureSlideFragment()
   {

   }

   /**
    * The URL goes into the arguments bundle, which the system restores when it recreates the
    * fragment, unlike constructor fields.
    */
   public static PictureSlideFragment newInstance(String url)
   {
      final PictureSlideFragment f = new PictureSlideFragment();

      final Bundle args = new Bundle();
      args.putString("url", url);
      f.setArguments(args);

      return f;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      url = getArguments().getString("url");
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
   {
      final View v = inflater.inflate(R.layout.fragment_picture_slide, container, false);
      photoview = (PhotoView)v.findViewById(R.id.iv_main_pic);
      // This local attacher, not the field, is the one captured and updated by the callbacks
      // below.
      final PhotoViewAttacher mAttacher=new PhotoViewAttacher(photoview);

      mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener()
      {

         @Override
         public void onViewTap(View view, float x, float y)
         {
            getActivity().finish();
            // Replaces the default exit transition with no enter animation and the toast_out exit
            // animation.
            getActivity().overridePendingTransition(0, R.anim.toast_out);
         }
      });

      final ProgressBar loading = new ProgressBar(getActivity());
      final FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      loadingLayoutParams.gravity = Gravity.CENTER;
      loading.setLayoutParams(loadingLayoutParams);
      ((FrameLayout) v).addView(loading);

      // Loaded as a bitmap sized for a 480 by 800 target; the RESULT strategy caches the
      // transformed image rather than the source.
      Glide
              .with(container.getContext())
              .load(url)
              .asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT)
              .into(new SimpleTarget<Bitmap>(480, 800)
              {
                 @Override
                 public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                    loading.setVisibility(View.VISIBLE);
                 }

                 @Override
                 public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    // On failure the spinner is hidden and the PhotoView stays empty.
                    loading.setVisibility(View.GONE);
                 }

                 @Override
                 public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    loading.setVisibility(View.GONE);
                    photoview.setImageBitmap(resource);
                    // Refreshes the attacher after the new bitmap is set, so zoom and pan use the
                    // new image's bounds.
                    mAttacher.update();
                 }
              });

      return v;
   }


}
