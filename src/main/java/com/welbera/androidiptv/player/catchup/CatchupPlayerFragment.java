/*
 * Plays a recorded catch-up programme passed in through the navigation arguments. onViewCreated
 * copies the catchup from the arguments into the view model, puts its title on the toolbar and
 * schedules startCatchupPlayback 3000 ms later. onResume starts playback again when the view
 * model's canPlay holds true. startCatchupPlayback needs a live view, a user and a server; it
 * builds the stream URL from these and the chosen stream option, plays, and seeks to the view
 * model's stored position.
 */
package com.welbera.androidiptv.player.catchup;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.NavArgsLazy;

import baseplayer.BasePlayerFragment;


import catchupplayer.CatchupPlayerArgs;
import catchupplayer.CatchupPlayerViewModel;

import com.welbera.dataprovider.models.Catchup;
import com.welbera.dataprovider.models.Server;
import com.welbera.dataprovider.models.User;

import app.storage.AppUtils;


import extensions.Extensions;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import playback.PlayRequest;
import playback.Player;

import widget.PlayerToolbar;

public final class CatchupPlayerFragment extends BasePlayerFragment {

    @NotNull
    public final NavArgsLazy<CatchupPlayerArgs> args;

    @NotNull
    public final Lazy<CatchupPlayerViewModel> viewModel;

    public CatchupPlayerFragment() {
        final class FactoryProducer extends Lambda implements Function0 {
            public FactoryProducer() {
                super(0);
            }

            @Override
            public final Object invoke() {
                // Evaluated at the first view-model access, which comes after onAttach has
                // injected this fragment.
                return CatchupPlayerFragment.this.getViewModelFactory();
            }
        }
        FactoryProducer factoryProducer = new FactoryProducer();
        Lazy<ViewModelStoreOwner> ownerLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> this);
        this.viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(CatchupPlayerViewModel.class),
                () -> ownerLazy.getValue().getViewModelStore(),
                () -> ownerLazy.getValue() instanceof HasDefaultViewModelProviderFactory
                        ? ((HasDefaultViewModelProviderFactory) ownerLazy.getValue()).getDefaultViewModelCreationExtras()
                        : CreationExtras.Empty.INSTANCE,
                factoryProducer);
        // Arguments are parsed on the first getValue; a fragment with no arguments bundle fails
        // there with IllegalStateException.
        this.args = new NavArgsLazy<>(Reflection.getOrCreateKotlinClass(CatchupPlayerArgs.class), () -> {
            Bundle arguments = getArguments();
            if (arguments == null) throw new IllegalStateException("Fragment " + this + " has null arguments");
            return arguments;
        });
    }

    @Override
    @NotNull
    public final CatchupPlayerViewModel getViewModel() {
        return this.viewModel.getValue();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // areEqual against Boolean.TRUE treats a missing canPlay value like false, so nothing
        // plays until the view model holds true.
        if (Intrinsics.areEqual(getViewModel().canPlay.getValue(), Boolean.TRUE)) {
            startCatchupPlayback();
        }
    }

    @Override
    public final void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        CatchupPlayerViewModel viewModel = getViewModel();
        // The catchup is taken from the arguments each time the view is created and replaces
        // whatever the view model held.
        Catchup argsCatchup = args.getValue().catchup;
        Intrinsics.checkNotNullParameter(argsCatchup, "<set-?>");
        viewModel.catchup = argsCatchup;
        PlayerToolbar toolbar = getToolbar();
        Catchup catchup = getViewModel().catchup;
        if (catchup != null) {
            toolbar.setTitle(catchup.getTitle());
            // The posted task runs 3000 ms after the view is created.
            // Playback starts then.
            view.postDelayed(this::startCatchupPlayback, 3000L);
        } else {
            // This call always throws, so the throw after it is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("catchup");
            throw null;
        }
    }

    public final void startCatchupPlayback() {
        // The start posted by onViewCreated may come after the view is gone: nothing plays then.
        if (getView() == null) {
            return;
        }
        // Without a user or a server no URL can be built, so the method returns without playing; a
        // later onResume can try again.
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
            Intrinsics.throwUninitializedPropertyAccessException("catchup");
            throw null;
        }
        User user = getViewModel().getUser();
        Intrinsics.checkNotNull(user);
        Server server = getViewModel().getServer();
        Intrinsics.checkNotNull(server);
        // The URL combines the catchup, the account, the server and the stream option from the
        // arguments.
        playRequest.url = Extensions.buildCatchupUrl(catchup, user, server, this.args.getValue().streamOption);
        String appName = getString(com.phtvqd.qd.R.string.app_name);
        Intrinsics.checkNotNullExpressionValue(appName, "getString(R.string.app_name)");
        // The request's title is the app name, not the programme title shown on the toolbar.
        playRequest.title = appName;
        player.play(playRequest);
        // The seek comes right after play so playback resumes at the view model's stored position;
        // a position of 0 starts from the beginning.
        getPlayer().seekTo(getViewModel().position);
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
