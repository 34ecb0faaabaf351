package com.welbera.androidiptv.player.catchup;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.r0_2;
import androidx.lifecycle.a1_2;

import baseplayer.BasePlayerFragment;

import c1.f_2;

import catchupplayer.CatchupPlayerArgs;
import catchupplayer.CatchupPlayerViewModel;

import com.welbera.dataprovider.models.Catchup;
import com.welbera.dataprovider.models.Server;
import com.welbera.dataprovider.models.User;

import app.storage.AppSettings;
import app.storage.AppUtils;

import di.ProviderModule;
import di.ProviderRegistry;
import di.ViewModelFactory;

import extensions.Extensions;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import mapping.ViewModelHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import playback.PlayRequest;
import playback.Player;

import widget.PlayerToolbar;

/**
 * Plays a catchup item taken from the navigation args, using the user and server held by the view
 * model.
 */
public final class CatchupPlayerFragment extends BasePlayerFragment {
    public static final int STABLE = 0;

    @NotNull
    public final f_2 args;

    @NotNull
    public final a1_2 viewModel;

    public CatchupPlayerFragment() {
        final class FactoryProducer extends Lambda implements Function0 {
            public FactoryProducer() {
                super(0);
            }

            @Override
            public final Object invoke() {
                return CatchupPlayerFragment.this.getFactory();
            }
        }
        FactoryProducer factoryProducer = new FactoryProducer();
        CatchupPlayerFragment$FragmentProducer fragmentProducer = new CatchupPlayerFragment$FragmentProducer(this);
        eb.e ownerLazy = eb.f_2.a(3, new CatchupPlayerFragment$OwnerProducer(fragmentProducer));
        this.viewModel = r0_2.b(this, Reflection.a(CatchupPlayerViewModel.class), new CatchupPlayerFragment$StoreProducer(ownerLazy), new CatchupPlayerFragment$ExtrasProducer(ownerLazy), factoryProducer);
        this.args = new f_2<>(Reflection.a(CatchupPlayerArgs.class), new CatchupPlayerFragment$ArgumentsProducer(this));
    }

    @Override
    @NotNull
    public final CatchupPlayerViewModel getViewModel() {
        return (CatchupPlayerViewModel) this.viewModel.getValue();
    }

    @Override
    public final void I() {
        // Playback starts here only when canPlay currently holds TRUE. A null value, meaning not
        // known yet, and FALSE both do nothing.
        this.L = true;
        if (Intrinsics.areEqual(getViewModel().canPlay.d(), Boolean.TRUE)) {
            startCatchupPlayback();
        }
    }

    @Override
    public final void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.f(view, "view");
        super.onViewCreated(view, savedInstanceState);
        CatchupPlayerViewModel viewModel = getViewModel();
        // The view model's catchup must be set from the args before anything reads it. The toolbar
        // title just below and startCatchupPlayback both use the view model copy.
        Catchup argsCatchup = ((CatchupPlayerArgs) args.getValue()).catchup;
        viewModel.getClass();
        Intrinsics.f(argsCatchup, "<set-?>");
        viewModel.catchup = argsCatchup;
        PlayerToolbar toolbar = getToolbar();
        Catchup catchup = getViewModel().catchup;
        if (catchup != null) {
            toolbar.setTitle(catchup.getTitle());
            // The posted task runs 3000 ms after the view is created.
            view.postDelayed(new androidx.activity.b_2(15, this), 3000L);
        } else {
            // Reached only if catchup is still unset; this throws instead of continuing without an
            // item.
            Intrinsics.m("catchup");
            throw null;
        }
    }

    /**
     * Returns without playing while the user or server is not loaded yet, so a later call is
     * needed to start playback.
     */
    public final void startCatchupPlayback() {
        if (getViewModel().getUser() == null) {
            return;
        }
        if (getViewModel().getServer() == null) {
            return;
        }
        Player player = getPlayer();
        PlayRequest playRequest = new PlayRequest();
        Catchup catchup = getViewModel().catchup;
        if (catchup == null) {
            Intrinsics.m("catchup");
            throw null;
        }
        User user = getViewModel().getUser();
        Intrinsics.checkNotNull(user);
        Server server = getViewModel().getServer();
        Intrinsics.checkNotNull(server);
        // The URL depends on the catchup, the account, the server and the stream option from the
        // args.
        playRequest.url = Extensions.buildCatchupUrl(catchup, user, server, ((CatchupPlayerArgs) this.args.getValue()).streamOption);
        String appName = getString(com.phtvqd.qd.R.string.app_name);
        Intrinsics.e(appName, "getString(R.string.app_name)");
        // The request title is the app name, not the catchup title shown in the toolbar.
        playRequest.title = appName;
        player.play(playRequest);
        // Seeking happens after play so playback starts from the saved position; 0 starts at the
        // beginning.
        getPlayer().seekTo(getViewModel().position);
    }

    @Override
    public final void onAttach(@NotNull Context context) {
        Intrinsics.f(context, "context");
        super.onAttach(context);
        ProviderRegistry registry = AppUtils.getAppComponent(this).catchupPlayerComponent().registry;
        ab.a_2<AppSettings> settingsProvider = registry.settingsProvider;
        ProviderModule provider = new ProviderModule(settingsProvider, 10);
        this.factory = new ViewModelFactory(ViewModelHelper.mapOf(registry.sharedViewModelKey, registry.sharedViewModelProvider, CatchupPlayerViewModel.class, provider));
        // A player is taken from the registry on every attach, replacing any earlier one.
        this.player = registry.playerProvider.get();
    }
}
