/*
 * Builds a settings screen as a sectioned list whose rows open dialogs, sub-screens or one-off
 * actions. onViewCreated hands the fragment's bind and click lambdas to the adapter, submits five
 * category headers and fills each section through loadSettingsItems. Focusing a row writes its
 * title, value and description into the description view. Clicking a row dispatches on its numeric
 * id to action sheets, child fragments added by class, toasts, a cache wipe or an app restart. The
 * lazily created view model supplies the settings repository plus restart and reload events, and
 * onCreate must set the parent's fragment factory on the child manager before any sub-screen is
 * added.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import app.account.AccountInfoDialog;
import app.adapters.SettingsAdapter;
import app.base.BaseFragment;
import app.base.StateHolder;
import app.data.PlayerDefaults;
import app.data.SettingsUtils;
import app.filepicker.FilePickerFragment;
import app.models.SettingsCategory;
import app.models.SettingsItem;
import app.parental.categories.CategoryFragment;
import app.parental.changepin.ChangePinFragment;
import app.parental.control.ParentalControlFragment;
import app.parental.setup.PinSetupFragment;
import app.providers.ViewModelFactory;
import app.speedtest.SpeedTestFragment;
import app.storage.AppSettings;
import app.storage.AppUtils;
import app.storage.ObservableLiveData;
import app.util.DecoderNames;

import appinfo.ActionSheetDialog;
import appinfo.AppInfoDialogFragment;

import com.welbera.androidiptv.main.MainFragment;
import com.welbera.dataprovider.models.PlayerItem;

import java.io.File;
import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import menus.ChoiceOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SettingsFragment extends BaseFragment {

    public static final int DEFAULT_REQUEST_CODE = 0;
    /**
     * Injected adapter shared with the rest of the screen; onViewCreated sets both lambdas on it
     * and loadSettingsItems replaces the contents of its sections on every call.
     */
    @NotNull
    public final SettingsAdapter adapter;
    /**
     * Created on the first getValue and then reused; its store and creation extras come from this
     * fragment and its factory is the one passed to the constructor, so the view model lives as
     * long as this fragment.
     */
    @NotNull
    public final Lazy<SettingsViewModel> viewModel;
    /**
     * Runs for the focused row; the three lines come straight from the SettingsItem built in
     * loadSettingsItems.
     */
    @NotNull
    public final Function2<Integer, SettingsItem, Unit> itemBinder;
    /**
     * Dispatches on the row id that loadSettingsItems gave each SettingsItem, so adding a row
     * means adding its id here too; ids with no case, such as 11 or 12, fall to default and do
     * nothing.
     */
    @NotNull
    public final Function2<Integer, SettingsItem, Unit> itemClickHandler;

    public SettingsFragment(@NotNull ViewModelFactory factory, @NotNull SettingsAdapter adapter) {

        super(factory);
        this.adapter = adapter;
        // ownerProducer returns this fragment, not its activity, which scopes the view model to
        // this fragment's own store.
        Function0<ViewModelProvider.Factory> factoryProducer = () -> factory;
        Function0<ViewModelStoreOwner> ownerProducer = () -> this;
        // LazyThreadSafetyMode.NONE skips locking, so the owner must be resolved from a single
        // thread, normally the main thread.
        Lazy<ViewModelStoreOwner> owner = LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> ownerProducer.invoke());
        this.viewModel = FragmentViewModelLazyKt.createViewModelLazy(this,
                Reflection.getOrCreateKotlinClass(SettingsViewModel.class),
                () -> owner.getValue().getViewModelStore(),
                () -> {
                    // Fragments implement HasDefaultViewModelProviderFactory, so their default
                    // extras are passed; any other owner gets empty extras.
                    ViewModelStoreOwner storeOwner = owner.getValue();
                    return storeOwner instanceof HasDefaultViewModelProviderFactory
                            ? ((HasDefaultViewModelProviderFactory) storeOwner).getDefaultViewModelCreationExtras()
                            : CreationExtras.Empty.INSTANCE;
                },
                factoryProducer);

        // Shows the details of the focused item
        this.itemBinder = (position, item) -> {
            getDescriptionView().setLine1(item.title);
            getDescriptionView().setLine2(item.value);
            // description holds a string resource id, resolved here against the fragment's
            // resources.
            getDescriptionView().setLine3(getString(item.description));
            return Unit.INSTANCE;
        };

        this.itemClickHandler = (position, item) -> {
            switch (item.id) {
                // Id 1 is the live TV player row; the movie, TV show, catchup and recording rows
                // use ids 14 to 17 and map to content types 2 to 5.
                case 1:
                    showPlayerPicker(this, 1);
                    break;
                case 2: {
                    ActionSheetDialog actionSheetDialog = new ActionSheetDialog();
                    actionSheetDialog.title = "Default Decoder";
                    // Option ids 1 and 2 are what DecoderSelectedListener receives for hardware
                    // and software.
                    actionSheetDialog.setOptions(CollectionsKt.arrayListOf(new ChoiceOption(1, "Hardware"),
                            new ChoiceOption(2, "Software")));
                    // The listener gets both the fragment and the dialog it belongs to.
                    actionSheetDialog.listener = new DecoderSelectedListener(this, actionSheetDialog);
                    FragmentManager fragmentManager = getChildFragmentManager();
                    // Shown on the child manager with no tag, so repeated taps can stack several
                    // sheets.
                    actionSheetDialog.show(fragmentManager, null);
                    break;
                }
                case 3: {
                    ActionSheetDialog actionSheetDialog = new ActionSheetDialog();
                    actionSheetDialog.title = "Time Format";
                    actionSheetDialog.setOptions(CollectionsKt.arrayListOf(new ChoiceOption(1, "12 Hours"),
                            new ChoiceOption(2, "24 Hours")));
                    actionSheetDialog.listener = new TimeFormatSelectedListener(this, actionSheetDialog);
                    FragmentManager fragmentManager = getChildFragmentManager();
                    actionSheetDialog.show(fragmentManager, null);
                    break;
                }
                case 4: {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    AccountInfoDialog accountInfoDialog = new AccountInfoDialog();
                    accountInfoDialog.fragmentManager = fragmentManager;
                    // Account details are read once, when the dialog opens, and do not update
                    // while it is shown.
                    accountInfoDialog.accountInfo = getViewModel().settingsRepository.getAccountInfo();
                    accountInfoDialog.listener = new AccountDialogListener(this);
                    // Reads back the manager assigned above; show needs a non-null one, hence the
                    // explicit check.
                    FragmentManager dialogManager = accountInfoDialog.fragmentManager;
                    if (dialogManager == null) {
                        throw new IllegalStateException("No FragmentManager Provided");
                    }
                    accountInfoDialog.show(dialogManager, null);
                    break;
                }
                case 5: {
                    // The toast appears as soon as the update is requested, not when it finishes.
                    getMainViewModel().forcePushEpg();
                    Toast.makeText(requireContext(), "Update Started", Toast.LENGTH_SHORT).show();
                    break;
                }
                case 6: {
                    // With no active lock the toggle row leads to PIN setup, and with a lock it
                    // leads to the control screen.
                    if (!getViewModel().isParentalLockActive()) {
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.add(PinSetupFragment.class, null, null);
                        transaction.commit();
                        break;
                    }
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.add(ParentalControlFragment.class, null, null);
                    transaction.commit();
                    break;
                }
                case 7: {
                    // The Change PIN and category rows only exist while a PIN is set, but the list
                    // can be stale until the next reload, so the lock is checked again here.
                    if (!getViewModel().isParentalLockActive()) {
                        Toast.makeText(requireContext(), "Please activate Parent Lock First by setting new PIN",
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.add(ChangePinFragment.class, null, null);
                    transaction.commit();
                    break;
                }
                case 8: {
                    if (!getViewModel().isParentalLockActive()) {
                        Toast.makeText(requireContext(), "Please activate Parent Lock First by setting new PIN",
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    // The type argument is 0 for live categories and 1 for movie categories,
                    // matching the row titles for ids 8 and 9.
                    transaction.add(CategoryFragment.class, BundleKt.bundleOf(new Pair<>("type", 0)), null);
                    transaction.commit();
                    break;
                }
                case 9: {
                    if (!getViewModel().isParentalLockActive()) {
                        Toast.makeText(requireContext(), "Please activate Parent Lock First by setting new PIN",
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.add(CategoryFragment.class, BundleKt.bundleOf(new Pair<>("type", 1)), null);
                    transaction.commit();
                    break;
                }
                case 10:
                    // When the permission is granted, onRequestPermissionsResult opens the
                    // directory picker.
                    AppUtils.requestStoragePermission(this, new RecordingDirectoryCallback(this));
                    break;
                case 13: {
                    AppSettings repository = getViewModel().settingsRepository;
                    // Sets the stored theme value to null, then restarts the app so the theme is
                    // applied again from startup.
                    SettingsUtils.setValue(repository.preferences.get(repository.themeKey), null);
                    AppUtils.restartApp(requireContext());
                    break;
                }
                case 14:
                    showPlayerPicker(this, 2);
                    break;
                case 15:
                    showPlayerPicker(this, 3);
                    break;
                case 16:
                    showPlayerPicker(this, 4);
                    break;
                case 17:
                    showPlayerPicker(this, 5);
                    break;
                case 18: {
                    ActionSheetDialog actionSheetDialog = new ActionSheetDialog();
                    actionSheetDialog.title = "TV Guide Font Size";
                    actionSheetDialog.setOptions(CollectionsKt.arrayListOf(new ChoiceOption(1, "Normal"),
                            new ChoiceOption(2, "Large"), new ChoiceOption(3, "Extra Large")));
                    actionSheetDialog.listener = new FontSizeSelectedListener(this, actionSheetDialog);
                    FragmentManager fragmentManager = getChildFragmentManager();
                    actionSheetDialog.show(fragmentManager, null);
                    break;
                }
                case 19: {
                    File cacheDir = requireContext().getCacheDir();
                    if (cacheDir.isDirectory()) {
                        // deleteRecursively removes the cache directory itself along with its
                        // contents; no toast appears when there was no directory to clear.
                        FilesKt.deleteRecursively(cacheDir);
                        Toast.makeText(requireContext(), "Cache Cleared", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 20: {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.add(SpeedTestFragment.class, null, null);
                    transaction.commit();
                    break;
                }
                case 21: {
                    AppInfoDialogFragment appInfoDialog = new AppInfoDialogFragment();
                    // Both the confirm and cancel actions are built with this fragment so they can
                    // act on it.
                    appInfoDialog.setOnConfirm(new AppInfoPrimaryAction(this));
                    appInfoDialog.setOnCancel(new AppInfoSecondaryAction(this));
                    FragmentManager fragmentManager = getChildFragmentManager();
                    appInfoDialog.show(fragmentManager, null);
                    break;
                }
                default:
                    break;
            }
            return Unit.INSTANCE;
        };
    }

    // contentType: 1 live TV, 2 movies, 3 TV shows, 4 catchup, 5 recordings
    public static final void showPlayerPicker(SettingsFragment fragment, int contentType) {

        // Maps contentType to a title suffix, so 3 gives "Default Player for TV Shows"; any other
        // value throws NoWhenBranchMatchedException before a dialog is shown. Each player from the
        // view model becomes an option whose id is the player id, and PlayerSelectedListener
        // receives the content type so it knows which default the choice applies to.
        ActionSheetDialog actionSheetDialog = new ActionSheetDialog();
        String typeName;
        switch (contentType) {
            case 1:
                typeName = "Live TV";
                break;
            case 2:
                typeName = "Movies";
                break;
            case 3:
                typeName = "TV Shows";
                break;
            case 4:
                typeName = "Catchup";
                break;
            case 5:
                typeName = "Live TV Recordings";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        actionSheetDialog.title = "Default Player for " + typeName;
        ArrayList<ChoiceOption> arrayList = new ArrayList<>();
        // An empty player list still opens the sheet, just with no options.
        for (PlayerItem playerItem : fragment.getViewModel().getPlayers()) {
            arrayList.add(new ChoiceOption(playerItem.getId(), playerItem.getName()));
        }
        actionSheetDialog.setOptions(arrayList);
        actionSheetDialog.listener = new PlayerSelectedListener(fragment, contentType, actionSheetDialog);
        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        actionSheetDialog.show(fragmentManager, null);
    }

    @Override
    public final void onViewCreated(@NotNull View view, @Nullable Bundle bundle) {

        super.onViewCreated(view, bundle);
        // Both callbacks are set before the adapter is attached, so the first rows bound already
        // use them.
        this.adapter.itemBinder = this.itemBinder;
        this.adapter.itemClickHandler = this.itemClickHandler;
        getRecyclerView().setAdapter(this.adapter);
        // Category ids are the section keys used by loadSettingsItems (1 general, 2 account, 3
        // player, 4 parental, 5 recording); Parental Control is listed before Player, so order
        // follows this list and not the ids.
        this.adapter.submitList(CollectionsKt.arrayListOf(new SettingsCategory(1, "General", 0),
                new SettingsCategory(2, "Account", 0), new SettingsCategory(4, "Parental Control", 0),
                new SettingsCategory(3, "Player", 0), new SettingsCategory(5, "Recording", 0)));
        ObservableLiveData restartEvent = getViewModel().restartEvent;
        // Observers use the view lifecycle, so they stop when the view is destroyed and are
        // registered again when it is recreated, without piling up.
        LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
        // Relaunches the activity with its original intent
        Function1<Boolean, Unit> onRestart = restart -> {
            // The intent is read before finish so the activity restarts with the same intent.
            Intent intent = requireActivity().getIntent();
            requireActivity().finish();
            startActivity(intent);
            return Unit.INSTANCE;
        };
        // Any emitted value triggers the restart, true or false, because onRestart never reads its
        // argument.
        restartEvent.observe(lifecycleOwner, value -> onRestart.invoke((Boolean) value));
        ObservableLiveData reloadEvent = getViewModel().reloadEvent;
        LifecycleOwner reloadLifecycleOwner = getViewLifecycleOwner();
        Function1<Boolean, Unit> onReload = reload -> {
            // Only TRUE reloads; false or null is ignored, and equals avoids unboxing a null.
            if (Boolean.TRUE.equals(reload)) {
                loadSettingsItems();
            }
            return Unit.INSTANCE;
        };
        reloadEvent.observe(reloadLifecycleOwner, value -> onReload.invoke((Boolean) value));
        // First fill of all sections; later refreshes come only from reloadEvent.
        loadSettingsItems();
    }

    /**
     * Rebuilds every section from the repository on each call and reads the preferences again each
     * time, so it can be called whenever a value changes. SettingsItem takes title, row id,
     * displayed value, description resource and icon resource, and the row id must match a case in
     * itemClickHandler.
     */
    public final void loadSettingsItems() {

        SettingsAdapter adapter = this.adapter;
        SettingsViewModel viewModel = getViewModel();
        SettingsItem[] settingsItems = new SettingsItem[6];
        Long l10;
        // The last EPG update is stored as a Long under "epg_update"; if it is missing, 0 is
        // formatted instead. The pattern is "dd-MM-yyyy " followed by the time pattern for the
        // stored time format, so the date follows the 12 or 24 hour choice.
        settingsItems[0] = new SettingsItem(
                "Update EPG", 5,
                SettingsUtils.formatDate((l10 = (Long) viewModel.settingsRepository.preferences.get("epg_update").get(Reflection.getOrCreateKotlinClass(Long.class))) != null ? l10.longValue() : 0L,
                        "dd-MM-yyyy " + AppUtils.timePattern(viewModel.settingsRepository.getTimeFormat())),
                com.phtvqd.qd.R.string.update_guide_description, com.phtvqd.qd.R.drawable.ic_update);
        settingsItems[1] = new SettingsItem(
                "Time Format", 3, AppUtils.timeFormatLabel(viewModel.settingsRepository.getTimeFormat()),
                com.phtvqd.qd.R.string.time_format_settings, com.phtvqd.qd.R.drawable.ic_time);
        settingsItems[2] = new SettingsItem(
                "Speed Test", 20, "",
                com.phtvqd.qd.R.string.speed_test_settings, com.phtvqd.qd.R.drawable.ic_speed_test);
        settingsItems[3] = new SettingsItem(
                "EPG Font Size",
                18, AppUtils.fontSizeLabel(viewModel.settingsRepository.getFontSize()),
                com.phtvqd.qd.R.string.guide_text_size_settings, com.phtvqd.qd.R.drawable.ic_text_size);

        settingsItems[4] = new SettingsItem("Reset Theme",
                13, "",
                com.phtvqd.qd.R.string.reset_theme_settings, com.phtvqd.qd.R.drawable.ic_reset);

        settingsItems[5] = new SettingsItem("App Info",
                21, "",
                com.phtvqd.qd.R.string.app_info_description, com.phtvqd.qd.R.drawable.ic_info);
        // Section 1 rows appear in array order: EPG update, time format, speed test, font size,
        // reset theme, app info.
        adapter.setSection(1, CollectionsKt.arrayListOf(settingsItems));
        adapter.setSection(2, CollectionsKt.arrayListOf(new SettingsItem("Account Info", 4,
                "", com.phtvqd.qd.R.string.account_info_description, com.phtvqd.qd.R.drawable.ic_account)));


        //Default Player Categories
        SettingsItem[] playerItems = new SettingsItem[6];
        // The live player comes from getLivePlayer, while the other four players are read from
        // their preference keys and fall back to PlayerDefaults.DEFAULT_PLAYER when no value is
        // stored.
        playerItems[0] = new SettingsItem("Live TV", 1, viewModel.settingsRepository.getLivePlayer().getName(),
                com.phtvqd.qd.R.string.live_player_settings_description, com.phtvqd.qd.R.drawable.ic_live_player);
        PlayerItem moviePlayer = (PlayerItem) viewModel.settingsRepository.preferences.get("movie_player").get(Reflection.getOrCreateKotlinClass(PlayerItem.class));
        playerItems[1] = new SettingsItem("Movies", 14,
                (moviePlayer == null ? PlayerDefaults.DEFAULT_PLAYER : moviePlayer).getName(),
                com.phtvqd.qd.R.string.movie_player_settings_description, com.phtvqd.qd.R.drawable.ic_movie_player);
        PlayerItem seriesPlayer = (PlayerItem) viewModel.settingsRepository.preferences.get("series_player").get(Reflection.getOrCreateKotlinClass(PlayerItem.class));
        playerItems[2] = new SettingsItem(
                "TV Shows", 15,
                (seriesPlayer == null ? PlayerDefaults.DEFAULT_PLAYER : seriesPlayer).getName(),
                com.phtvqd.qd.R.string.series_player_settings_description, com.phtvqd.qd.R.drawable.ic_series_player);
        PlayerItem catchupPlayer = (PlayerItem) viewModel.settingsRepository.preferences.get("catchup_player").get(Reflection.getOrCreateKotlinClass(PlayerItem.class));
        playerItems[3] = new SettingsItem(
                "Catchup", 16,
                (catchupPlayer == null ? PlayerDefaults.DEFAULT_PLAYER : catchupPlayer).getName(),
                com.phtvqd.qd.R.string.catchup_player_settings_description, com.phtvqd.qd.R.drawable.ic_catchup_player);
        PlayerItem recordingPlayer = (PlayerItem) viewModel.settingsRepository.preferences.get("recording_player").get(Reflection.getOrCreateKotlinClass(PlayerItem.class));
        playerItems[4] = new SettingsItem(
                "Recordings", 17,
                (recordingPlayer == null ? PlayerDefaults.DEFAULT_PLAYER : recordingPlayer).getName(),
                com.phtvqd.qd.R.string.recording_player_settings_description, com.phtvqd.qd.R.drawable.ic_recording_player);
        String storedDecoder = (String) viewModel.settingsRepository.preferences.get("default_decoder").get(Reflection.getOrCreateKotlinClass(String.class));
        // The decoder is stored as a name string and read as "HARDWARE" when absent. It is then
        // turned into a value by fromName and into display text by label.
        String decoderLabel = DecoderNames.label(DecoderNames.fromName(storedDecoder == null ? "HARDWARE" : storedDecoder));
        playerItems[5] = new SettingsItem(
                "Default Decoder", 2, decoderLabel,
                com.phtvqd.qd.R.string.decoder_settings_description, com.phtvqd.qd.R.drawable.ic_decoder);
        adapter.setSection(3, CollectionsKt.arrayListOf(playerItems));


        //Parental Controls
        // A blank PIN shows "Deactivated" and leaves only this toggle row. A non-blank PIN also
        // adds the Change PIN and category rows, so the section changes size between loads.
        SettingsItem pinItem = new SettingsItem("Turn On/Off", 6,
                !StringsKt.isBlank(viewModel.settingsRepository.getPin()) ? "Activated" : "Deactivated",
                com.phtvqd.qd.R.string.parental_pin, com.phtvqd.qd.R.drawable.ic_toggle);
        // arrayListOf returns a mutable list, which the conditional rows below need so they can be
        // added.
        ArrayList<SettingsItem> parentalItems = CollectionsKt.arrayListOf(pinItem);
        if (!StringsKt.isBlank(viewModel.settingsRepository.getPin())) {
            parentalItems.add(new SettingsItem("Change PIN", 7, "", com.phtvqd.qd.R.string.parental_change, com.phtvqd.qd.R.drawable.ic_change));
            parentalItems.add(new SettingsItem("Live Categories", 8, "", com.phtvqd.qd.R.string.parental_categories, com.phtvqd.qd.R.drawable.ic_category));
            parentalItems.add(new SettingsItem("Movie Categories", 9, "", com.phtvqd.qd.R.string.parental_categories, com.phtvqd.qd.R.drawable.ic_category));
        }
        adapter.setSection(4, parentalItems);
        //Recording Section

        SettingsItem recordItem = new SettingsItem("Recording Directory", 10, viewModel.settingsRepository.getRecordingPath(), com.phtvqd.qd.R.string.recording_path, com.phtvqd.qd.R.drawable.ic_recording);

        adapter.setSection(5, CollectionsKt.arrayListOf(recordItem));

    }


    /**
     * Sub-screens are handed to the child manager as classes, so it needs the parent's factory
     * before any of them is created. This throws if there is no parent fragment, and the cast
     * fails if the parent is not the main screen (MainFragment, or MainFragmentMobile on a phone).
     */
    @Override
    public final void onCreate(@Nullable Bundle bundle) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentFactory fragmentFactory = ((MainFragment) requireParentFragment()).fragmentFactory;
        fragmentManager.setFragmentFactory(fragmentFactory);
        // super.onCreate is called last because restoring saved child fragments happens inside it,
        // and those fragments must be created by the parent's factory and not the default one.
        super.onCreate(bundle);
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {

        // Opens the directory picker once the permission is granted
        Function0<Unit> onGranted = () -> {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(FilePickerFragment.class, null, null);
            transaction.commit();
            return Unit.INSTANCE;
        };
        // AppUtils.handlePermissionResult checks the request code and grant results to decide
        // whether onGranted runs; the picker is added by class, so it too goes through the child
        // fragment factory.
        AppUtils.handlePermissionResult(this, requestCode, grantResults, onGranted);

    }

    @Override
    public final StateHolder getSettingsState() {
        // Returns the view model as the base fragment's state holder, so base-class code sees the
        // same instance this fragment uses.
        return getViewModel();
    }

    @Override
    @NotNull
    public final SettingsViewModel getViewModel() {

        // The first call creates the view model and reads this fragment's view model store, which
        // needs the fragment attached to an activity; later calls return the cached instance.
        return this.viewModel.getValue();
    }
}
