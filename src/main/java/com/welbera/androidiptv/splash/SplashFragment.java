/*
 * Runs the splash screen: once the repository's user config arrives, it either plays the config's
 * intro video in the layout's VideoView or, when the config has no intro video URL, navigates
 * straight to the auth screen. The view model is created lazily through a factory read from the
 * base fragment. onAttach stores that factory, so it is in place before onViewCreated first reads
 * the view model. Completion and error handling for the video go to separate listener objects that
 * receive this fragment.
 */
package com.welbera.androidiptv.splash;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.fragment.FragmentKt;

import base.BaseFragment;

import com.welbera.androidiptv.utils.FragmentViewBindingDelegate;
import com.welbera.androidiptv.utils.FragmentViewBindingDelegateKt;
import com.welbera.dataprovider.models.UserConfig;
import com.phtvqd.qd.R;

import app.storage.AppUtils;

import com.welbera.androidiptv.databinding.FragmentSplashBinding;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import splash.SplashViewModel;
import splash.VideoCompletionListener;
import splash.VideoErrorListener;

public final class SplashFragment extends BaseFragment {

    /**
     * Created on the first getValue, which happens in onViewCreated; the store and extras come
     * from this fragment and the factory from FactoryProducer.
     */
    @NotNull
    public final Lazy<SplashViewModel> viewModel;

    /**
     * Read with delegatedProperties[0] as the property argument, as startPlayback does.
     */
    @NotNull
    public final FragmentViewBindingDelegate<FragmentSplashBinding> binding;

    public SplashFragment() {
        FactoryProducer factoryProducer = new FactoryProducer();
        Lazy<ViewModelStoreOwner> ownerLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> this);
        // The owner is the fragment itself, so the view model lives in its own store; extras are
        // its default creation extras when it offers them, otherwise empty.
        viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(SplashViewModel.class),
                () -> ownerLazy.getValue().getViewModelStore(),
                () -> ownerLazy.getValue() instanceof HasDefaultViewModelProviderFactory
                        ? ((HasDefaultViewModelProviderFactory) ownerLazy.getValue()).getDefaultViewModelCreationExtras()
                        : CreationExtras.Empty.INSTANCE,
                factoryProducer);
        binding = FragmentViewBindingDelegateKt.viewBinding(this, FragmentSplashBinding::bind);
    }

    /**
     * The binding built here only supplies the root; later view access goes through the binding
     * delegate.
     */
    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return FragmentSplashBinding.bind(inflater.inflate(R.layout.fragment_splash, container, false)).getRoot();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        LiveData<UserConfig> userConfigLiveData = viewModel.getValue().repository.getUserConfig();
        LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
        // Bound to the view lifecycle, so updates stop once the view is destroyed.
        // The observer also gets the current value when it becomes active, so an already cached
        // config starts too.
        ConfigObserver configObserver = new ConfigObserver();
        // Every non-null config emitted calls startPlayback again, so a later config update
        // restarts the video or navigates again.
        userConfigLiveData.observe(lifecycleOwner, configObserver::invoke);
    }

    public final void startPlayback(UserConfig userConfig) {
        // Without an intro video the user goes straight to authentication
        if (userConfig.getIntroVideoUrl() == null) {
            FragmentKt.findNavController(this).navigate(R.id.action_splashFragment_to_authFragment, null);
            return;
        }

        VideoView videoView = binding.getValue(this, delegatedProperties[0]).videoView;
        videoView.setVideoURI(Uri.parse(userConfig.getIntroVideoUrl()));
        videoView.start();

        // The error listener also receives the VideoView.
        videoView.setOnCompletionListener(new VideoCompletionListener(this));

        videoView.setOnErrorListener(new VideoErrorListener(videoView, this));
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // FactoryProducer returns this field, and onAttach runs before onViewCreated, so the
        // factory is set before the view model is first read.
        this.viewModelFactory = AppUtils.getAppComponent(this).getViewModelFactory();
    }

    /**
     * Reads the factory from the fragment each time it is invoked instead of capturing it when the
     * constructor runs, before onAttach.
     */
    class FactoryProducer extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
        FactoryProducer() {
            super(0);
        }

        @Override
        public final ViewModelProvider.Factory invoke() {
            return SplashFragment.this.getViewModelFactory();
        }
    }

    /**
     * Adapter handed to LiveData.observe: null configs are ignored, and every non-null one goes to
     * startPlayback.
     */
    class ConfigObserver extends Lambda<Unit> implements Function1<UserConfig, Unit> {
        ConfigObserver() {
            super(1);
        }

        @Override
        public final Unit invoke(UserConfig userConfig) {
            if (userConfig != null) {
                SplashFragment.this.startPlayback(userConfig);
            }
            return Unit.INSTANCE;
        }
    }

    /**
     * Index 0 describes the binding property and is passed as the key when reading binding from
     * its delegate.
     */
    public static final KProperty<?>[] delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(SplashFragment.class, "binding", "getBinding()Lcom/welbera/androidiptv/databinding/FragmentSplashBinding;", 0))
    };

}
