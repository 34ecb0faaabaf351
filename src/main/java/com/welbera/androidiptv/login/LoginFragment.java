/*
 * Shows the sign-in screen and moves on to the main screen once an account is signed in. The view
 * model is made lazily from the fragment's own store, using the factory that onAttach stores, so
 * it must not be read before attach. onViewCreated watches the stored sign-in state and wires the
 * button. The button checks both fields, and login then asks the view model and answers with
 * navigation or an error toast.
 */
package com.welbera.androidiptv.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.fragment.FragmentKt;

import auth.LoginViewModel;

import base.BaseFragment;

import com.welbera.androidiptv.utils.FragmentViewBindingDelegate;
import com.welbera.androidiptv.utils.FragmentViewBindingDelegateKt;

import app.storage.AppUtils;

import com.phtvqd.qd.R;
import com.welbera.androidiptv.databinding.FragmentLoginBinding;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LoginFragment extends BaseFragment {

    /**
     * Property metadata handed to the binding delegate on each read; its single entry describes
     * the binding property.
     */
    public static final KProperty<?>[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(LoginFragment.class, "binding", "getBinding()Lcom/welbera/androidiptv/databinding/FragmentLoginBinding;", 0))};

    /**
     * Built with FragmentLoginBinding::bind; the rest of the class reaches it through getBinding.
     */
    @NotNull
    public final FragmentViewBindingDelegate<FragmentLoginBinding> binding = FragmentViewBindingDelegateKt.viewBinding(this, FragmentLoginBinding::bind);

    @NotNull
    public final Lazy<LoginViewModel> viewModel;

    /**
     * Nothing is created here. The view model is made on the first getValue, from this fragment's
     * ViewModelStore and default creation extras, with the factory FactoryProducer fetches at that
     * moment.
     */
    public LoginFragment() {
        final class FactoryProducer extends Lambda implements Function0 {
            public FactoryProducer() {
                super(0);
            }

            @Override
            public final Object invoke() {
                // Runs at the first view-model access, not at construction, so it uses the factory
                // that onAttach set.
                return LoginFragment.this.getViewModelFactory();
            }
        }
        FactoryProducer factoryProducer = new FactoryProducer();
        // The fragment is its own owner, so the view model is kept in this fragment's own store.
        Lazy<ViewModelStoreOwner> ownerLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> this);
        this.viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(LoginViewModel.class),
                () -> ownerLazy.getValue().getViewModelStore(),
                () -> ownerLazy.getValue() instanceof HasDefaultViewModelProviderFactory
                        ? ((HasDefaultViewModelProviderFactory) ownerLazy.getValue()).getDefaultViewModelCreationExtras()
                        : CreationExtras.Empty.INSTANCE,
                factoryProducer);
    }

    public final FragmentLoginBinding getBinding() {
        return this.binding.getValue(this, delegatedProperties[0]);
    }

    /**
     * Each call adds a new observer on the returned LiveData, tied to the view lifecycle, so it
     * stops when the view is destroyed.
     */
    public final void login(String username, String password) {
        LoginViewModel viewModel = this.viewModel.getValue();
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        viewModel.login(username, password).observe(getViewLifecycleOwner(), success -> {
            // The view model has stored the account; a wrong one leaves the screen as it is.
            if (success) {
                FragmentKt.findNavController(this).navigate(R.id.action_authFragment_to_mainFragment);
            } else {
                Toast.makeText(requireContext(), "Invalid username or password", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public final void onAttach(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // The app's one view-model factory, which makes LoginViewModel.
        this.viewModelFactory = AppUtils.getAppComponent(this).getViewModelFactory();
    }

    @Override
    @NotNull
    public final View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // This binding is used only to reach the root and is not kept; later view access goes
        // through getBinding.
        ConstraintLayout constraintLayout = FragmentLoginBinding.bind(inflater.inflate(com.phtvqd.qd.R.layout.fragment_login, null, false)).getRoot();
        Intrinsics.checkNotNullExpressionValue(constraintLayout, "binding.root");
        return constraintLayout;
    }

    @Override
    public final void onViewCreated(@NotNull View view, @Nullable Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        // An account signed in already goes on to the main screen.
        this.viewModel.getValue().loginState.observe(getViewLifecycleOwner(), signedIn -> {
            // Only true navigates; false leaves the form showing.
            if (signedIn) FragmentKt.findNavController(this).navigate(R.id.action_authFragment_to_mainFragment);
        });
        FragmentLoginBinding binding = getBinding();
        binding.loginButton.setOnClickListener(button -> {
            // Only the username is trimmed: "  admin " becomes "admin", while a password of one
            // space is not empty and is sent as is.
            String username = binding.username.getText().toString().trim();
            String password = binding.password.getText().toString();
            // An empty field stops here with a toast, so login never receives an empty username or
            // password.
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(requireContext(), "Please enter username and password", Toast.LENGTH_LONG).show();
            } else {
                login(username, password);
            }
        });
    }
}
