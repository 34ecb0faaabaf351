package com.welbera.androidiptv.player.movies;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.q0_2;
import androidx.fragment.app.r0_2;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.a1_2;
import androidx.lifecycle.b0_2;

import auth.DependencyProvider;

import baseplayer.BasePlayerFragment;
import baseplayer.BasePlayerViewModel;
import baseplayer.SaveHistoryBlock;

import c1.f_2;

import com.welbera.dataprovider.models.History;
import com.welbera.dataprovider.models.Movie;
import com.welbera.dataprovider.models.MovieInfo;
import com.welbera.dataprovider.models.MovieResult;
import com.welbera.dataprovider.models.Server;
import com.welbera.dataprovider.models.User;

import app.storage.AppSettings;
import app.storage.AppUtils;

import data.DataSource;

import di.ProviderModule;
import di.ProviderRegistry;
import app.providers.ServiceProvider;
import di.ViewModelFactory;

import extensions.Extensions;

import java.util.Timer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import mapping.ViewModelHelper;

import movieplayer.LoadMovieBlock;
import movieplayer.MoviePlayerArgs;
import movieplayer.MoviePlayerViewModel;
import movieplayer.ObserverWrapper;
import movieplayer.ProgressTask;
import movieplayer.UpdateMovieBlock;

import observers.DelegatingObserver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import playback.PlayRequest;
import playback.Player;

import providers.CompositeProvider;

import support.FunctionObserver;
import support.PairProvider;

import zd.e0_2;

/**
 * Movie player. A movie plays once both movieResult and canPlay have values. Either observer may
 * fire last, so each callback reads the other LiveData's current value before playing.
 */
public final class MoviePlayerFragment extends BasePlayerFragment {

    @NotNull
    public final f_2 args;

    @NotNull
    public final a1_2 viewModel;

    /**
     * Null until onViewCreated. It is replaced on each view creation and cancelled in B(), so at
     * most one progress timer runs.
     */
    @Nullable
    public Timer progressTimer = null;
    public static final int STABLE = 0;

    public MoviePlayerFragment() {
        final class FactoryProducer extends Lambda implements Function0 {
            public FactoryProducer() {
                super(0);
            }

            @Override
            public final Object invoke() {
                return MoviePlayerFragment.this.getFactory();
            }
        }
        FactoryProducer factoryProducer = new FactoryProducer();
        MoviePlayerFragment$FragmentProducer fragmentProducer = new MoviePlayerFragment$FragmentProducer(this);
        eb.e ownerLazy = eb.f_2.a(3, new MoviePlayerFragment$OwnerProducer(fragmentProducer));
        this.viewModel = r0_2.b(this, Reflection.a(MoviePlayerViewModel.class), new MoviePlayerFragment$StoreProducer(ownerLazy), new MoviePlayerFragment$ExtrasProducer(ownerLazy), factoryProducer);
        this.args = new f_2<>(Reflection.a(MoviePlayerArgs.class), new MoviePlayerFragment$ArgumentsProducer(this));
    }

    @Override
    @NotNull
    public final MoviePlayerViewModel getViewModel() {
        return (MoviePlayerViewModel) this.viewModel.getValue();
    }

    @Override
    public final void B() {
        super.B();
        // Cancels the progress timer after the base teardown. The timer is not a daemon, so
        // without this its thread and ProgressTask keep running.
        Timer timer = this.progressTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public final void I() {
        MovieResult result;
        // Plays the loaded result here only while canPlay has no value yet. Once canPlay is set,
        // the canPlay observer decides whether to play.
        this.L = true;
        boolean canPlayKnown = false;
        if (getViewModel().canPlay.d() != null) {
            canPlayKnown = true;
        }
        if (canPlayKnown || (result = getViewModel().movieResult.d()) == null) {
            return;
        }
        playMovie(result);
    }

    @Override
    public final void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.f(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // A cancelled Timer cannot be rescheduled, so any old one is cancelled and a fresh one is
        // created.
        Timer timer = this.progressTimer;
        if (timer != null) {
            timer.cancel();
        }
        Timer newTimer = new Timer(false);
        // ProgressTask runs on the timer's own thread, not the main thread: first at once, then
        // every 5000 ms. At a fixed rate, runs missed during a stall are caught up in quick
        // succession.
        newTimer.scheduleAtFixedRate(new ProgressTask(this), 0L, 5000L);
        this.progressTimer = newTimer;
        LiveData liveData = getViewModel().movieResult;
        q0_2 owner = r();
        final class MovieResultCallback extends Lambda implements Function1 {
            @Override
            public final Object invoke(Object o) {
                MovieResult result = (MovieResult) o;
                Extensions.log(MoviePlayerFragment.this, "MovieResult returned");
                Boolean canPlay = MoviePlayerFragment.this.getViewModel().canPlay.d();
                // A null canPlay counts as false, so this plays only when canPlay is TRUE and the
                // result is non-null.
                if (((canPlay == null ? false : canPlay.booleanValue()) && result != null ? 1 : 0) != 0) {
                    // With resume set, the result's saved position is used and a missing one means
                    // 0. Without resume, the view model's current position is kept.
                    if (((MoviePlayerArgs) MoviePlayerFragment.this.args.getValue()).resume) {
                        BasePlayerViewModel playerViewModel = MoviePlayerFragment.this.getViewModel();
                        Long position = result.getPosition();
                        playerViewModel.position = position != null ? position.longValue() : 0L;
                    }
                    MoviePlayerFragment fragment = MoviePlayerFragment.this;
                    Intrinsics.e(result, "it");
                    fragment.playMovie(result);
                }
                return Unit.INSTANCE;
            }

            public MovieResultCallback() {
                super(1);
            }
        }
        MovieResultCallback observer = new MovieResultCallback();
        liveData.observe(owner, new FunctionObserver(29, observer));
        LiveData canPlayData = getViewModel().canPlay;
        q0_2 canPlayOwner = r();
        final class CanPlayCallback extends Lambda implements Function1 {
            @Override
            public final Object invoke(Object o) {
                Boolean canPlay = (Boolean) o;
                Extensions.log(MoviePlayerFragment.this, "Can Play returned");
                Intrinsics.e(canPlay, "it");
                if (canPlay) {
                    // Mirrors the movieResult callback: if the result has not arrived yet, that
                    // observer starts playback later.
                    MovieResult result = MoviePlayerFragment.this.getViewModel().movieResult.d();
                    if (result != null) {
                        MoviePlayerFragment fragment = MoviePlayerFragment.this;
                        if (((MoviePlayerArgs) fragment.args.getValue()).resume) {
                            BasePlayerViewModel playerViewModel = fragment.getViewModel();
                            Long position = result.getPosition();
                            playerViewModel.position = position != null ? position.longValue() : 0L;
                        }
                        fragment.playMovie(result);
                    }
                }
                return Unit.INSTANCE;
            }

            public CanPlayCallback() {
                super(1);
            }
        }
        CanPlayCallback canPlayCallback = new CanPlayCallback();
        canPlayData.observe(canPlayOwner, new DelegatingObserver(1, canPlayCallback));
        LiveData infoData = getViewModel().movieInfo;
        q0_2 infoOwner = r();
        final class MovieInfoCallback extends Lambda implements Function1 {
            @Override
            public final Object invoke(Object o) {
                MovieInfo info = (MovieInfo) o;
                BasePlayerFragment fragment = MoviePlayerFragment.this;
                int stable = MoviePlayerFragment.STABLE;
                fragment.getToolbar().setTitle(info.getName());
                return Unit.INSTANCE;
            }

            public MovieInfoCallback() {
                super(1);
            }
        }
        MovieInfoCallback infoCallback = new MovieInfoCallback();
        infoData.observe(infoOwner, new ObserverWrapper(0, infoCallback));
        MoviePlayerViewModel movieViewModel = getViewModel();
        int movieId = ((MoviePlayerArgs) this.args.getValue()).movieId;
        movieViewModel.getClass();
        // The load starts only after all three observers are registered, so its results reach
        // them. The movie id comes from the args.
        zd.f_2.d(b0_2.b(movieViewModel), zd.r0_2.b.B(movieViewModel.errorHandler), 0, new LoadMovieBlock(movieViewModel, movieId, null), 2);
    }

    /**
     * Returns silently while the user or server is missing. Each successful call records a new
     * history entry, so a replay adds another one.
     */
    public final void playMovie(Movie movie) {
        if (getViewModel().getUser() == null) {
            return;
        }
        if (getViewModel().getServer() == null) {
            return;
        }
        MoviePlayerViewModel viewModel = getViewModel();
        int streamId = movie.getStreamId();
        String name = movie.getName();
        // A null name or icon is stored as an empty string in the history entry.
        if (name == null) {
            name = "";
        }
        String icon = movie.getStreamIcon();
        if (icon == null) {
            icon = "";
        }
        // The entry is stamped with the current wall-clock time in milliseconds and the type
        // "movie".
        History history = new History(streamId, System.currentTimeMillis(), "movie", name, icon);
        viewModel.getClass();
        zd.f_2.d(b0_2.b(viewModel), null, 0, new SaveHistoryBlock(viewModel, history, null), 3);
        Player player = getPlayer();
        PlayRequest playRequest = new PlayRequest();
        User user = getViewModel().getUser();
        Intrinsics.checkNotNull(user);
        Server server = getViewModel().getServer();
        Intrinsics.checkNotNull(server);
        playRequest.url = movie.getStreamUrl(user, server);
        String appName = getString(com.phtvqd.qd.R.string.app_name);
        Intrinsics.e(appName, "getString(R.string.app_name)");
        playRequest.title = appName;
        player.play(playRequest);
        // Seeking after play applies the position set by the resume logic; 0 starts from the
        // beginning.
        getPlayer().seekTo(getViewModel().position);
        MoviePlayerViewModel updateViewModel = getViewModel();
        int updateStreamId = movie.getStreamId();
        updateViewModel.getClass();
        // The update runs after playback is requested and uses the same stream id as the history
        // entry.
        zd.f_2.d(b0_2.b(updateViewModel), zd.r0_2.b.B(updateViewModel.errorHandler), 0, new UpdateMovieBlock(updateViewModel, updateStreamId, null), 2);
    }

    @Override
    public final void onAttach(@NotNull Context context) {
        Intrinsics.f(context, "context");
        super.onAttach(context);
        ProviderRegistry registry = AppUtils.getAppComponent(this).moviePlayerComponent().registry;
        ab.a_2<AppSettings> settingsProvider = registry.settingsProvider;
        ab.a_2<DataSource> dataSourceProvider = registry.dataSourceProvider;
        ServiceProvider serviceProvider = registry.serviceProvider;
        DependencyProvider dependencies = new DependencyProvider(settingsProvider, dataSourceProvider, serviceProvider, 4);
        PairProvider fragmentIdCache = PairProvider.create(registry.primaryCacheProvider, registry.secondaryCacheProvider);
        ProviderModule module = ProviderModule.create(registry.moduleProvider);
        ab.a_2<AppSettings> settings = registry.settingsProvider;
        CompositeProvider cache = registry.cacheProvider;
        ab.a_2<e0_2> appScope = registry.scopeProvider;
        CompositeProvider provider = new CompositeProvider(dependencies, settings, cache, fragmentIdCache, module, appScope, 1);
        this.factory = new ViewModelFactory(ViewModelHelper.mapOf(registry.sharedViewModelKey, registry.sharedViewModelProvider, MoviePlayerViewModel.class, provider));
        // A player is taken from the registry on every attach, replacing any earlier one.
        this.player = registry.playerProvider.get();
    }
}
