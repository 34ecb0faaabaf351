/*
 * Plays a movie chosen by id in the navigation arguments and records it in watch history.
 * onViewCreated starts a progress timer every 5000 ms, observes the view model's movie result,
 * play permission and movie info, then asks the view model to load the movie. Playback begins in
 * whichever of the movieResult or canPlay callbacks finds both a result and canPlay true, so those
 * two values may arrive in either order. playMovie saves a history entry, builds the stream URL
 * from the account and server, plays, seeks to the stored position and reports the movie to the
 * view model.
 */
package com.welbera.androidiptv.player.movies;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.NavArgsLazy;

import baseplayer.BasePlayerFragment;
import baseplayer.BasePlayerViewModel;

import com.welbera.dataprovider.models.History;
import com.welbera.dataprovider.models.Movie;
import com.welbera.dataprovider.models.MovieInfo;
import com.welbera.dataprovider.models.MovieResult;
import com.welbera.dataprovider.models.Server;
import com.welbera.dataprovider.models.User;

import app.logging.AppLogger;
import app.storage.AppUtils;

import java.util.Timer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import movieplayer.MoviePlayerArgs;
import movieplayer.MoviePlayerViewModel;
import movieplayer.ProgressTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import playback.PlayRequest;
import playback.Player;


public final class MoviePlayerFragment extends BasePlayerFragment {

    @NotNull
    public final NavArgsLazy<MoviePlayerArgs> args;

    @NotNull
    public final Lazy<MoviePlayerViewModel> viewModel;

    /**
     * Null until onViewCreated. It is replaced on each view creation and cancelled in onDestroyView(), so at
     * most one progress timer runs.
     */
    @Nullable
    public Timer progressTimer = null;

    public MoviePlayerFragment() {
        final class FactoryProducer extends Lambda implements Function0 {
            public FactoryProducer() {
                super(0);
            }

            @Override
            public final Object invoke() {
                // Evaluated at the first view-model access, which comes after onAttach has
                // injected this fragment.
                return MoviePlayerFragment.this.getViewModelFactory();
            }
        }
        FactoryProducer factoryProducer = new FactoryProducer();
        Lazy<ViewModelStoreOwner> ownerLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> this);
        this.viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(MoviePlayerViewModel.class),
                () -> ownerLazy.getValue().getViewModelStore(),
                () -> ownerLazy.getValue() instanceof HasDefaultViewModelProviderFactory
                        ? ((HasDefaultViewModelProviderFactory) ownerLazy.getValue()).getDefaultViewModelCreationExtras()
                        : CreationExtras.Empty.INSTANCE,
                factoryProducer);
        // Arguments are parsed on the first getValue; a missing bundle gives
        // IllegalStateException.
        this.args = new NavArgsLazy<>(Reflection.getOrCreateKotlinClass(MoviePlayerArgs.class), () -> {
            Bundle arguments = getArguments();
            if (arguments == null) throw new IllegalStateException("Fragment " + this + " has null arguments");
            return arguments;
        });
    }

    @Override
    @NotNull
    public final MoviePlayerViewModel getViewModel() {
        return this.viewModel.getValue();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cancels the timer started in onViewCreated; the field keeps the cancelled Timer until
        // the next onViewCreated replaces it.
        Timer timer = this.progressTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public final void onResume() {
        MovieResult result;
        super.onResume();
        // Playback starts here only when canPlay has no value yet and a movie result is already
        // loaded; once canPlay has any value, the observers set up in onViewCreated decide
        // instead.
        boolean canPlayKnown = getViewModel().canPlay.getValue() != null;
        if (canPlayKnown || (result = getViewModel().movieResult.getValue()) == null) {
            return;
        }
        playMovie(result);
    }

    @Override
    public final void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // A timer left from an earlier view is cancelled before a new one is made.
        Timer timer = this.progressTimer;
        if (timer != null) {
            timer.cancel();
        }
        // false makes the timer thread non-daemon; the first ProgressTask runs at once and then
        // every 5000 ms, on the timer's own thread rather than the main thread.
        Timer newTimer = new Timer(false);
        newTimer.scheduleAtFixedRate(new ProgressTask(this), 0L, 5000L);
        this.progressTimer = newTimer;
        LiveData liveData = getViewModel().movieResult;
        LifecycleOwner owner = getViewLifecycleOwner();
        final class MovieResultCallback extends Lambda implements Function1 {
            @Override
            public final Object invoke(Object o) {
                MovieResult result = (MovieResult) o;
                AppLogger.log("MovieResult returned");
                Boolean canPlay = MoviePlayerFragment.this.getViewModel().canPlay.getValue();
                // Needs canPlay true and a result; if the result comes first, the canPlay callback
                // starts playback once permission arrives.
                if (Boolean.TRUE.equals(canPlay) && result != null) {
                    // With resume set, the position comes from the result: a result position of
                    // 90000 makes playMovie seek to 90000, and a null position gives 0.
                    if (MoviePlayerFragment.this.args.getValue().resume) {
                        BasePlayerViewModel playerViewModel = MoviePlayerFragment.this.getViewModel();
                        Long position = result.getPosition();
                        playerViewModel.position = position != null ? position.longValue() : 0L;
                    }
                    MoviePlayerFragment.this.playMovie(result);
                }
                return Unit.INSTANCE;
            }

            public MovieResultCallback() {
                super(1);
            }
        }
        MovieResultCallback observer = new MovieResultCallback();
        liveData.observe(owner, observer::invoke);
        LiveData canPlayData = getViewModel().canPlay;
        LifecycleOwner canPlayOwner = getViewLifecycleOwner();
        final class CanPlayCallback extends Lambda implements Function1 {
            @Override
            public final Object invoke(Object o) {
                Boolean canPlay = (Boolean) o;
                AppLogger.log("Can Play returned");
                // A null canPlay fails this check with an exception instead of being read as
                // false.
                Intrinsics.checkNotNullExpressionValue(canPlay, "it");
                if (canPlay) {
                    // Reads the current result, so when none is loaded yet, playback is left to
                    // the movieResult callback.
                    MovieResult result = MoviePlayerFragment.this.getViewModel().movieResult.getValue();
                    if (result != null) {
                        if (MoviePlayerFragment.this.args.getValue().resume) {
                            BasePlayerViewModel playerViewModel = MoviePlayerFragment.this.getViewModel();
                            Long position = result.getPosition();
                            playerViewModel.position = position != null ? position.longValue() : 0L;
                        }
                        MoviePlayerFragment.this.playMovie(result);
                    }
                }
                return Unit.INSTANCE;
            }

            public CanPlayCallback() {
                super(1);
            }
        }
        CanPlayCallback canPlayCallback = new CanPlayCallback();
        canPlayData.observe(canPlayOwner, canPlayCallback::invoke);
        LiveData infoData = getViewModel().movieInfo;
        LifecycleOwner infoOwner = getViewLifecycleOwner();
        final class MovieInfoCallback extends Lambda implements Function1 {
            @Override
            public final Object invoke(Object o) {
                MovieInfo info = (MovieInfo) o;
                // Each new info value replaces the toolbar title with the movie's name.
                MoviePlayerFragment.this.getToolbar().setTitle(info.getName());
                return Unit.INSTANCE;
            }

            public MovieInfoCallback() {
                super(1);
            }
        }
        MovieInfoCallback infoCallback = new MovieInfoCallback();
        infoData.observe(infoOwner, infoCallback::invoke);
        MoviePlayerViewModel movieViewModel = getViewModel();
        int movieId = this.args.getValue().movieId;
        // The id comes from the arguments; all three observers are registered before the load is
        // requested.
        movieViewModel.loadMovie(movieId);
    }

    public final void playMovie(Movie movie) {
        // Both user and server must be known; otherwise the method returns without saving history
        // or playing.
        if (getViewModel().getUser() == null) {
            return;
        }
        if (getViewModel().getServer() == null) {
            return;
        }
        MoviePlayerViewModel viewModel = getViewModel();
        int streamId = movie.getStreamId();
        String name = movie.getName();
        // A null name or icon is stored as an empty string, so History always gets non-null text.
        if (name == null) {
            name = "";
        }
        String icon = movie.getStreamIcon();
        if (icon == null) {
            icon = "";
        }
        // The entry records the stream id, the current wall-clock time in milliseconds and the
        // type 'movie'.
        History history = new History(streamId, System.currentTimeMillis(), "movie", name, icon);
        viewModel.saveHistory(history);
        Player player = getPlayer();
        PlayRequest playRequest = new PlayRequest();
        User user = getViewModel().getUser();
        Intrinsics.checkNotNull(user);
        Server server = getViewModel().getServer();
        Intrinsics.checkNotNull(server);
        // The movie builds its own stream URL from the account and server.
        playRequest.url = movie.getStreamUrl(user, server);
        String appName = getString(com.phtvqd.qd.R.string.app_name);
        Intrinsics.checkNotNullExpressionValue(appName, "getString(R.string.app_name)");
        playRequest.title = appName;
        player.play(playRequest);
        // The seek follows play so the stored position, such as one taken from a resumed result,
        // takes effect.
        getPlayer().seekTo(getViewModel().position);
        // The view model is given the stream id only after playback has been requested.
        getViewModel().updateMovie(movie.getStreamId());
    }

    @Override
    public final void onAttach(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // The app's view-model factory, and a player:
        // A player is taken from the registry on every attach, replacing any earlier one.
        AppUtils.getAppComponent(this).inject(this);
    }
}
