package com.welbera.androidiptv.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.phtvqd.qd.R;

import common.Backdrop;

import eb.f_2;
import eb.l_2;
import eb.p_2;

import k2.g_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import qb.a_2;

import widgets.BackdropCompletionListener;
import widgets.BackdropErrorListener;
import widgets.ImageViewInitializer;
import widgets.VideoViewInitializer;

/**
 * Stacks a video and an image. The image is added second, so it draws above the video when both
 * are visible.
 */
public final class BackdropView extends FrameLayout {

    @Nullable
    public a_2<p_2> listener;

    @Nullable
    public a_2<p_2> noBackDropListener;

    public BackdropView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        videoView = f_2.b(new VideoViewInitializer(context));
        imageView = f_2.b(new ImageViewInitializer(context));

        // The first getVideoView()/getImageView() calls create both children here.
        addView(getVideoView());
        addView(getImageView());

        // Shows a placeholder poster only in layout previews.
        if (isInEditMode()) {
            getImageView().setImageResource(R.drawable.horiontal_poster);
        }
    }

    @NotNull
    public final l_2 videoView;

    @NotNull
    public final l_2 imageView;

    private final android.widget.VideoView getVideoView() {
        return (android.widget.VideoView) videoView.getValue();
    }

    private final ImageView getImageView() {
        return (ImageView) imageView.getValue();
    }

    /**
     * Null clears both views and fires listener. A video URL wins over an image URL. A URL that is
     * null or for which yd.l_2.k is true counts as absent. noBackDropListener fires only when
     * neither is usable, leaving the current display unchanged.
     */
    public final void setBackdrop(@Nullable final Backdrop backdrop) {
        if (backdrop == null) {
            getImageView().setImageBitmap(null);
            getImageView().setVisibility(View.GONE);
            getVideoView().stopPlayback();
            a_2<p_2> callback = this.listener;
            if (callback != null) {
                callback.invoke();
            }
            getVideoView().setVisibility(View.GONE);

        } else {

            final String videoUrl = backdrop.videoUrl;
            if ((videoUrl == null || yd.l_2.k(videoUrl))) {
                final String backdropUrl = backdrop.imageUrl;
                if ((backdropUrl == null || yd.l_2.k(backdropUrl))) {
                    a_2<p_2> callback = this.noBackDropListener;
                    if (callback != null) {
                        callback.invoke();
                    }
                } else {
                    setImageBackdrop(backdrop);
                }
            } else {
                setVideoBackdrop(backdrop);
            }
        }
    }

    /**
     * Hides the video and requests the image at 400x250. listener fires once the request is
     * queued, not when the image has loaded.
     */
    private final void setImageBackdrop(final Backdrop backdrop) {
        if (backdrop == null) {
            return;
        }

        getVideoView().stopPlayback();
        getVideoView().setVisibility(View.GONE);
        getImageView().setVisibility(View.VISIBLE);
        ImageView backdropImage = getImageView();
        String imageUrl = backdrop.imageUrl;
        g_2 imageLoader = androidx.recyclerview.widget.f_2.f(backdropImage, "context");
        Context context = backdropImage.getContext();
        u2.g_2.a_2 requestBuilder = new u2.g_2.a_2(context);
        requestBuilder.c = imageUrl;
        requestBuilder.e(backdropImage);
        requestBuilder.r = new y2.a_2(100, 2);
        requestBuilder.d(400, 250);
        imageLoader.a(requestBuilder.a());
        final a_2<p_2> callback = this.listener;
        if (callback != null) {
            callback.invoke();
        }
    }

    /**
     * Playback starts once prepared, scaled to fit. The backdrop is handed to the listeners so a
     * fallback can show its image.
     */
    private final void setVideoBackdrop(final Backdrop backdrop) {
        getImageView().setVisibility(View.GONE);
        getImageView().setImageBitmap(null);
        getVideoView().setVisibility(View.VISIBLE);
        getVideoView().setVideoURI(Uri.parse(backdrop != null ? backdrop.videoUrl : null));
        getVideoView().setOnPreparedListener((final MediaPlayer mediaPlayer) -> {
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mediaPlayer.start();
        });

        getVideoView().setOnErrorListener(new BackdropErrorListener(this, backdrop));
        getVideoView().setOnCompletionListener(new BackdropCompletionListener(this, backdrop));
        getVideoView().start();
    }

    // Falls back to the image backdrop once the video has finished
    public static void onVideoCompleted(BackdropView backdropView, Backdrop backdrop) {
        a_2<p_2> callback = backdropView.listener;
        if (callback != null) {
            callback.invoke();
        }
        backdropView.setImageBackdrop(backdrop);
    }

    // Falls back to the image backdrop when the video cannot be played
    public static void onVideoFailed(BackdropView backdropView, Backdrop backdrop, MediaPlayer mediaPlayer) {
        Toast.makeText(backdropView.getContext(), "Backdrop loading failed", Toast.LENGTH_LONG).show();
        a_2<p_2> callback = backdropView.listener;
        if (callback != null) {
            callback.invoke();
        }
        backdropView.setImageBackdrop(backdrop);
    }

    @Nullable
    public final a_2<p_2> getListener() {
        return this.listener;
    }

    public final void setListener(@Nullable a_2<p_2> listener) {
        this.listener = listener;
    }

    @Nullable
    public final a_2<p_2> getNoBackDropListener() {
        return this.noBackDropListener;
    }

    public final void setNoBackDropListener(@Nullable a_2<p_2> noBackDropListener) {
        this.noBackDropListener = noBackDropListener;
    }
}
