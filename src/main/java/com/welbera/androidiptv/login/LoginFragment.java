package com.welbera.androidiptv.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.r0_2;
import androidx.lifecycle.CoroutineLiveData;
import androidx.lifecycle.a1_2;

import auth.DependencyProvider;
import auth.LoginRequest;
import auth.LoginResultObserver;
import auth.LoginStateObserver;
import auth.LoginViewModel;

import base.BaseFragment;

import com.welbera.androidiptv.utils.FragmentViewBindingDelegate;

import app.storage.AppSettings;
import app.storage.AppUtils;
import app.storage.ViewBindingFactory;

import databinding.FragmentLoginBinding;

import di.ProviderRegistry;
import di.ViewModelFactory;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import listeners.ViewClickListener;

import mapping.ViewModelHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import repository.DataRepository;

import zd.e0_2;

/**
 * Login screen. The factory producer below reads getFactory() only when it is invoked, so the view
 * model is built with the factory assigned in onAttach as long as it is first requested after
 * attach.
 */
public final class LoginFragment extends BaseFragment {

    /**
     * getBinding passes delegatedProperties[0] to the binding delegate, so this array and that
     * index must stay in step.
     */
    public static final KProperty<Object>[] delegatedProperties = {androidx.activity.e.g(LoginFragment.class, "getBinding()Lcom/welbera/androidiptv/databinding/FragmentLoginBinding;")};

    @NotNull
    public final FragmentViewBindingDelegate binding = ViewBindingFactory.create(this, LoginFragment$BindingFactory.INSTANCE);

    @NotNull
    public final a1_2 viewModel;

    @NotNull
    public final LoginFragment$ViewModelFactoryProvider viewModelFactory;

    @NotNull
    public final LoginFragment$NavArgs navArgs;

    public LoginFragment() {
        final class FactoryProducer extends Lambda implements Function0 {
            public FactoryProducer() {
                super(0);
            }

            @Override
            public final Object invoke() {
                return LoginFragment.this.getFactory();
            }
        }
        FactoryProducer factoryProducer = new FactoryProducer();
        LoginFragment$FragmentProducer fragmentProducer = new LoginFragment$FragmentProducer(this);
        eb.e ownerLazy = eb.f_2.a(3, new LoginFragment$OwnerProducer(fragmentProducer));
        this.viewModel = r0_2.b(this, Reflection.a(LoginViewModel.class), new LoginFragment$StoreProducer(ownerLazy), new LoginFragment$ExtrasProducer(ownerLazy), factoryProducer);
        this.viewModelFactory = LoginFragment$ViewModelFactoryProvider.INSTANCE;
        this.navArgs = new LoginFragment$NavArgs(this);
    }

    public final FragmentLoginBinding getBinding() {
        return (FragmentLoginBinding) this.binding.getValue(this, delegatedProperties[0]);
    }

    /**
     * Every call creates a new LiveData with its own observer, so repeated clicks start separate
     * requests rather than reusing one.
     */
    public final void login(String username, String password) {
        LoginViewModel viewModel = (LoginViewModel) this.viewModel.getValue();
        viewModel.getClass();
        Intrinsics.f(username, "username");
        Intrinsics.f(password, "password");
        CoroutineContext context = zd.r0_2.b.B(viewModel.errorHandler);
        LoginRequest block = new LoginRequest(viewModel, username, password, null);
        Intrinsics.f(context, "context");
        // The 5000 ms timeout is how long the request block keeps running after this LiveData
        // loses its last active observer; after that it is cancelled.
        new CoroutineLiveData<>(context, 5000L, block).observe(r(), new LoginResultObserver(this, username, password));
    }

    @Override
    public final void onAttach(@NotNull Context context) {
        Intrinsics.f(context, "context");
        super.onAttach(context);
        // The factory is rebuilt on every attach. It maps LoginViewModel to a provider built from
        // the repository, settings and scope providers, next to the shared view model entry.
        ProviderRegistry registry = AppUtils.getAppComponent(this).loginComponent().registry;
        ab.a_2<DataRepository> repositoryProvider = registry.repositoryProvider;
        ab.a_2<AppSettings> settingsProvider = registry.settingsProvider;
        ab.a_2<e0_2> scopeProvider = registry.scopeProvider;
        DependencyProvider provider = new DependencyProvider(repositoryProvider, settingsProvider, scopeProvider, 0);
        this.factory = new ViewModelFactory(ViewModelHelper.mapOf(registry.sharedViewModelKey, registry.sharedViewModelProvider, LoginViewModel.class, provider));
    }

    @Override
    @NotNull
    public final View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.f(inflater, "inflater");
        // The layout is inflated with no parent and attachToRoot false; its root is returned as
        // the fragment's view.
        ConstraintLayout constraintLayout = FragmentLoginBinding.bind(inflater.inflate(com.phtvqd.qd.R.layout.fragment_login, null, false)).root;
        Intrinsics.e(constraintLayout, "binding.root");
        return constraintLayout;
    }

    @Override
    public final void onViewCreated(@NotNull View view, @Nullable Bundle bundle) {
        Intrinsics.f(view, "view");
        ((LoginViewModel) this.viewModel.getValue()).loginState.observe(r(), new LoginStateObserver(0, this));
        FragmentLoginBinding binding = getBinding();
        // The listener gets both the binding and the fragment, so the click can read the fields
        // and then call login.
        binding.loginButton.setOnClickListener(new ViewClickListener(1, binding, this));
    }
}
