package com.welbera.androidiptv.splash;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.q0_2;
import androidx.fragment.app.r0_2;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.a1_2;
import androidx.lifecycle.l0_2;
import androidx.lifecycle.o_2;

import base.BaseFragment;

import com.welbera.androidiptv.utils.FragmentViewBindingDelegate;
import com.welbera.dataprovider.models.UserConfig;
import com.phtvqd.qd.R;

import common.AppRepository;
import common.Extensions;
import common.ViewBindingDelegates;

import databinding.FragmentSplashBinding;

import di.AppComponentImpl;
import di.SwitchingProvider;
import di.ViewModelFactory;

import eb.f_2;
import eb.p_2;

import j6.q_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rb.a0_2;
import rb.m_2;

import splash.FunctionObserver;
import splash.SplashViewModel;
import splash.VideoCompletionListener;
import splash.VideoErrorListener;

import xb.j_2;

/**
 * Splash screen: plays the intro video from the user config, or goes straight to authentication
 * when there is none.
 */
public final class SplashFragment extends BaseFragment {

    @NotNull
    public final a1_2 viewModel;

    @NotNull
    public final FragmentViewBindingDelegate binding;

    public SplashFragment() {
        FactoryProducer factoryProducer = new FactoryProducer();
        SplashFragment$OwnerProducer ownerProducer = new SplashFragment$OwnerProducer(this);
        eb.e ownerLazy = f_2.a(3, new SplashFragment$StoreOwnerProducer(ownerProducer));
        // The factory comes from getViewModelFactory(), which is only set in onAttach, so
        // viewModel must not be read before the fragment is attached.
        viewModel = r0_2.b(this, a0_2.a(SplashViewModel.class), new SplashFragment$ViewModelStoreProducer(ownerLazy), new SplashFragment$CreationExtrasProducer(ownerLazy), factoryProducer);
        binding = ViewBindingDelegates.viewBinding(this, SplashFragment$BindingInflater.INSTANCE);
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return FragmentSplashBinding.bind(inflater.inflate(R.layout.fragment_splash, container, false)).root;
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        l0_2 userConfigData = ((SplashViewModel) viewModel.getValue()).repository.userConfig;
        new o_2(userConfigData, null);

        LiveData userConfigLiveData = ((SplashViewModel) viewModel.getValue()).repository.userConfig;
        q0_2 lifecycleOwner = getViewLifecycleOwner();
        // Bound to the view lifecycle, so updates stop once the view is destroyed.
        userConfigLiveData.observe(lifecycleOwner, new FunctionObserver(0, new ConfigObserver()));

        // Check if configs already cached and update the UI
        final UserConfig userConfig = ((SplashViewModel) viewModel.getValue()).repository.userConfig.getValue();
        // The observer also gets the current value when it becomes active, so a cached config can
        // reach startPlayback twice.
        if (userConfig != null) {
            startPlayback(userConfig);
        }
    }

    /**
     * Expects a non-null config. Without an intro URL it navigates away and never touches the
     * video view.
     */
    public final void startPlayback(UserConfig userConfig) {
        // Without an intro video the user goes straight to authentication
        if (userConfig.getIntroVideoUrl() == null) {
            e1.d_2.a(this).k(R.id.action_splashFragment_to_authFragment, null);
            return;
        }

        VideoView videoView = ((FragmentSplashBinding) binding.getValue(this, delegatedProperties[0])).videoView;
        videoView.setVideoURI(Uri.parse(userConfig.getIntroVideoUrl()));
        videoView.start();

        // Completion and error listeners are attached after start() on the same view, before any
        // callback can be delivered.
        videoView.setOnCompletionListener(new VideoCompletionListener(this));

        videoView.setOnErrorListener(new VideoErrorListener(videoView, this));
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // Must run before viewModel is first read, since the factory installed here is what
        // FactoryProducer returns.
        AppComponentImpl component = Extensions.getApp(this).getComponentHolder().component;
        ab.a_2<AppRepository> appRepositoryProvider = component.appRepositoryProvider;
        SwitchingProvider splashViewModelProvider = new SwitchingProvider(appRepositoryProvider, 10);
        this.viewModelFactory = new ViewModelFactory(q_2.g(component.viewModelClass, component.viewModelProvider, SplashViewModel.class, splashViewModelProvider));
    }

    /**
     * Returns the factory at call time rather than at construction time, when it is not yet set.
     */
    class FactoryProducer extends m_2 implements qb.a_2 {
        FactoryProducer() {
            super(0);
        }

        @Override
        public final Object invoke() {
            return SplashFragment.this.getViewModelFactory();
        }
    }

    /**
     * Null configs are ignored; only a non-null config starts playback.
     */
    class ConfigObserver extends m_2 implements qb.l_2 {
        ConfigObserver() {
            super(1);
        }

        @Override
        public final Object invoke(Object obj) {
            UserConfig userConfig = (UserConfig) obj;
            if (userConfig != null) {
                SplashFragment.this.startPlayback(userConfig);
            }
            return p_2.a;
        }
    }

    /**
     * Index 0 is the binding property read in startPlayback.
     */
    public static final j_2[] delegatedProperties = {
            androidx.activity.e.g(SplashFragment.class, "getBinding()Lcom/welbera/androidiptv/databinding/FragmentSplashBinding;")
    };

}
