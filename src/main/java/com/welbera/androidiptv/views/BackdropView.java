/*
 * Shows a backdrop that is either a video or an image, stacked in one FrameLayout. setBackdrop
 * picks the mode: a usable video URL plays with the image hidden, otherwise a usable image URL is
 * loaded into the image view with Coil while the video is stopped. When the video ends or fails,
 * the same backdrop falls back to its image. The listener callback reports changes of what is
 * displayed, and noBackDropListener reports a backdrop with nothing to show.
 */
package com.welbera.androidiptv.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import coil.Coil;
import coil.ImageLoader;
import coil.request.ImageRequest;
import coil.transition.CrossfadeTransition;

import com.phtvqd.qd.R;

import common.Backdrop;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;


public final class BackdropView extends FrameLayout {

    /**
     * Invoked when the backdrop is cleared, when an image is shown, and when a video finishes or
     * fails; in the last two cases it fires twice, once directly and once from setImageBackdrop.
     */
    @Nullable
    public Function0<Unit> listener;

    @Nullable
    public Function0<Unit> noBackDropListener;

    public BackdropView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        // Both lazies are read just below, so the views are created during construction anyway.
        videoView = LazyKt.lazy(() -> new VideoView(context));
        imageView = LazyKt.lazy(() -> new ImageView(context));

        // FrameLayout draws later children on top, so the image covers the video whenever both are
        // visible.
        addView(getVideoView());
        addView(getImageView());

        // Gives layout editor previews a placeholder, since no backdrop is ever set there.
        if (isInEditMode()) {
            getImageView().setImageResource(R.drawable.horiontal_poster);
        }
    }

    @NotNull
    public final Lazy<VideoView> videoView;

    @NotNull
    public final Lazy<ImageView> imageView;

    private final android.widget.VideoView getVideoView() {
        return videoView.getValue();
    }

    private final ImageView getImageView() {
        return imageView.getValue();
    }

    /**
     * Null clears both views and fires listener. A video URL wins over an image URL. A URL that is
     * null or blank counts as absent. noBackDropListener fires only when
     * neither is usable, leaving the current display unchanged.
     */
    public final void setBackdrop(@Nullable final Backdrop backdrop) {
        if (backdrop == null) {
            getImageView().setImageBitmap(null);
            getImageView().setVisibility(View.GONE);
            // The listener fires after playback stops but before the video view is hidden.
            getVideoView().stopPlayback();
            Function0<Unit> callback = this.listener;
            if (callback != null) {
                callback.invoke();
            }
            getVideoView().setVisibility(View.GONE);

        } else {

            final String videoUrl = backdrop.videoUrl;
            // The video URL is checked first, so a backdrop with both URLs plays its video; a
            // video URL of only spaces falls through to the image.
            if ((videoUrl == null || StringsKt.isBlank(videoUrl))) {
                final String backdropUrl = backdrop.imageUrl;
                if ((backdropUrl == null || StringsKt.isBlank(backdropUrl))) {
                    // The current image or video stays as it was; only this callback runs.
                    Function0<Unit> callback = this.noBackDropListener;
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

    private final void setImageBackdrop(final Backdrop backdrop) {
        // The public static fallbacks accept any backdrop; a null one returns here without firing
        // the listener.
        if (backdrop == null) {
            return;
        }

        getVideoView().stopPlayback();
        getVideoView().setVisibility(View.GONE);
        getImageView().setVisibility(View.VISIBLE);
        ImageView backdropImage = getImageView();
        String imageUrl = backdrop.imageUrl;
        // The request decodes at 400 by 250 pixels and fades in over 100 milliseconds; enqueue
        // loads asynchronously, so the listener below fires before the image appears.
        ImageLoader imageLoader = Coil.imageLoader(backdropImage.getContext());
        Context context = backdropImage.getContext();
        ImageRequest.Builder requestBuilder = new ImageRequest.Builder(context);
        requestBuilder.data(imageUrl);
        requestBuilder.target(backdropImage);
        requestBuilder.transitionFactory(new CrossfadeTransition.Factory(100, false));
        requestBuilder.size(400, 250);
        imageLoader.enqueue(requestBuilder.build());
        final Function0<Unit> callback = this.listener;
        if (callback != null) {
            callback.invoke();
        }
    }

    private final void setVideoBackdrop(final Backdrop backdrop) {
        getImageView().setVisibility(View.GONE);
        getImageView().setImageBitmap(null);
        getVideoView().setVisibility(View.VISIBLE);
        getVideoView().setVideoURI(Uri.parse(backdrop != null ? backdrop.videoUrl : null));
        // Scaling and start wait for the prepared callback, because the URI is loaded
        // asynchronously.
        getVideoView().setOnPreparedListener((final MediaPlayer mediaPlayer) -> {
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mediaPlayer.start();
        });

        // Returning true marks the error handled, so VideoView shows no error dialog of its own
        // and does not call the completion listener; the fallback runs only through onVideoFailed.
        getVideoView().setOnErrorListener((mediaPlayer, what, extra) -> {
            onVideoFailed(this, backdrop, mediaPlayer);
            return true;
        });
        getVideoView().setOnCompletionListener(mediaPlayer -> onVideoCompleted(this, backdrop));
        getVideoView().start();
    }

    // Falls back to the image backdrop once the video has finished
    public static void onVideoCompleted(BackdropView backdropView, Backdrop backdrop) {
        Function0<Unit> callback = backdropView.listener;
        if (callback != null) {
            callback.invoke();
        }
        backdropView.setImageBackdrop(backdrop);
    }

    // Falls back to the image backdrop when the video cannot be played
    public static void onVideoFailed(BackdropView backdropView, Backdrop backdrop, MediaPlayer mediaPlayer) {
        // Shown on each playback error before the fallback; the fixed message carries no error
        // details.
        Toast.makeText(backdropView.getContext(), "Backdrop loading failed", Toast.LENGTH_LONG).show();
        Function0<Unit> callback = backdropView.listener;
        if (callback != null) {
            callback.invoke();
        }
        backdropView.setImageBackdrop(backdrop);
    }

    @Nullable
    public final Function0<Unit> getListener() {
        return this.listener;
    }

    public final void setListener(@Nullable Function0<Unit> listener) {
        this.listener = listener;
    }

    @Nullable
    public final Function0<Unit> getNoBackDropListener() {
        return this.noBackDropListener;
    }

    public final void setNoBackDropListener(@Nullable Function0<Unit> noBackDropListener) {
        this.noBackDropListener = noBackDropListener;
    }
}
