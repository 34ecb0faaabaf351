/*
 * Shared base for detail screens that play movies and series and show action sheets for them.
 * Subclasses supply the details view and the media view model. The activity-wide MainViewModel,
 * created lazily from the injected factory, supplies the user, server, settings, navigation and
 * volume. Playing a title first saves a history entry. It then either navigates to the built-in
 * player screen or starts an external player through playerLauncher, and that player's result
 * makes the media view model reload. Ids chosen in each action sheet drive play, favourite,
 * sort-order, report and trailer actions, so the ids built into each list must match the cases in
 * its click handler.
 */
package app.details;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.os.BundleKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.welbera.androidiptv.views.DetailsView;
import com.welbera.dataprovider.models.Episode;
import com.welbera.dataprovider.models.History;
import com.welbera.dataprovider.models.Menu;
import com.welbera.dataprovider.models.MovieResult;
import com.welbera.dataprovider.models.PlayerItem;
import com.welbera.dataprovider.models.SeriesResult;
import com.welbera.dataprovider.models.Server;
import com.welbera.dataprovider.models.SortOrder;
import com.welbera.dataprovider.models.User;
import com.phtvqd.qd.R;

import appinfo.ActionSheetDialog;
import dialogs.BaseDialog;
import dialogs.ReportDialog;
import dialogs.TrailerDialog;

import episodes.EpisodesFragment;

import app.data.PlayerDefaults;

import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.builders.ListBuilder;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import menus.ChoiceOption;
import menus.MenuOption;

import navigation.NavRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.main.MainViewModel;

import app.providers.ViewModelFactory;

import seasons.SeasonsFragment;

import app.storage.AppUtils;

public abstract class BaseDetailsFragment extends Fragment {

    /**
     * Kept in a field so the factory producer given to the view-model lazy reads it on first
     * access of the MainViewModel, not at construction.
     */
    @NotNull
    public final ViewModelFactory factoryHolder;
    /**
     * Resolved on the first getValue call. Resolving needs an attached activity, because the owner
     * producer calls requireActivity.
     */
    @NotNull
    public final Lazy<MainViewModel> viewModelHolder;
    public ActivityResultLauncher<Intent> playerLauncher;

    /**
     * Only builds the lazy holder. No activity or view-model store is touched until
     * getMainViewModel first runs.
     */
    public BaseDetailsFragment(@NotNull ViewModelFactory factory) {
        factoryHolder = factory;
        final Function0<ViewModelStoreOwner> ownerProducer = this::requireActivity;
        final Function0 factoryProducer = new Function0() {
            @Override
            public final Object invoke() {
                return BaseDetailsFragment.this.factoryHolder;
            }
        };
        // LazyThreadSafetyMode.NONE skips locking. The activity is looked up once and reused for
        // both the view-model store and the creation extras below.
        final Lazy<ViewModelStoreOwner> lazyOwner = LazyKt.lazy(LazyThreadSafetyMode.NONE, ownerProducer);
        // The MainViewModel is obtained through viewModelHolder. getMainViewModel reads it from
        // there.
        // It is the activity's one instance, shared with the main screen.
        viewModelHolder = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(MainViewModel.class),
                () -> lazyOwner.getValue().getViewModelStore(),
                () -> lazyOwner.getValue() instanceof HasDefaultViewModelProviderFactory
                        ? ((HasDefaultViewModelProviderFactory) lazyOwner.getValue()).getDefaultViewModelCreationExtras()
                        : CreationExtras.Empty.INSTANCE,
                factoryProducer);
    }

    @NotNull
    public abstract MediaViewModel getDetailViewModel();

    /**
     * Every method in this class reaches the media view model through this method rather than
     * getDetailViewModel, so overriding it changes the target of all of them.
     */
    public MediaViewModel getMediaViewModel() {
        return getDetailViewModel();
    }

    @NotNull
    public abstract DetailsView getDetailsView();

    @NotNull
    public final MainViewModel getMainViewModel() {
        // Reading the value creates or fetches the activity-scoped instance. Calling this before
        // the fragment is attached throws from requireActivity.
        return viewModelHolder.getValue();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        // The observer is tied to the view's lifecycle owner rather than the fragment itself.
        // New content clears the details of what was shown before.
        getMediaViewModel().getContent().observe(getViewLifecycleOwner(), content -> getDetailsView().clear());
    }

    public final void openSeriesSeasons(int seriesId) {
        // Posts a navigation request on the main view model's navigation value, pairing the
        // seasons screen (series id under "series") with the episodes screen (no arguments).
        // Whatever observes navigation carries it out.
        getMainViewModel().getNavigation().setValue(new NavRequest(new Pair<>(SeasonsFragment.class, BundleKt.bundleOf(new Pair<>("series", seriesId))), new Pair<>(EpisodesFragment.class, null), true));
    }

    public final void playMovie(@NotNull MovieResult movie, boolean showDialog, @NotNull PlayerItem playerItem) {
        MediaViewModel mediaViewModel = getMediaViewModel();
        // History is saved before any player choice, so every call records an entry stamped with
        // the current time in milliseconds. A null name or icon becomes an empty string.
        History history = new History(movie.getId(), System.currentTimeMillis(), "movie", movie.getName() == null ? "" : movie.getName(), movie.getIcon() == null ? "" : movie.getIcon());
        mediaViewModel.saveHistory(history);
        // Reads the stored movie player preference as a PlayerItem. It is null when nothing is
        // stored, and the checks below then use DEFAULT_PLAYER in its place.
        PlayerItem savedPlayer = (PlayerItem) getMainViewModel().settings.preferences.get("movie_player").get(Reflection.getOrCreateKotlinClass(PlayerItem.class));
        // The built-in player is used when no external player is stored and the chosen item is the built-in one
        if (StringsKt.isBlank((savedPlayer == null ? PlayerDefaults.DEFAULT_PLAYER : savedPlayer).getPackageName()) && playerItem.getId() == 1) {
            // TV and mobile each use their own navigation action from their main screen. Both pass
            // the movie id and showDialog as the "resume" flag.
            if (AppUtils.isTv(this)) {
                NavController navController = FragmentKt.findNavController(this);
                Bundle bundle = new Bundle();
                bundle.putInt("movie", movie.getId());
                bundle.putBoolean("resume", showDialog);
                navController.navigate(R.id.action_mainFragment_to_moviePlayerFragment, bundle);
            } else {
                NavController navController = FragmentKt.findNavController(this);
                Bundle bundle = new Bundle();
                bundle.putInt("movie", movie.getId());
                bundle.putBoolean("resume", showDialog);
                navController.navigate(R.id.action_mainFragmentMobile_to_moviePlayerFragment, bundle);
            }
        } else {
            // The external route needs a user and a server to build the stream URL. checkNotNull
            // throws a NullPointerException if either is missing.
            User user = getMainViewModel().getUser();
            Intrinsics.checkNotNull(user);
            Server server = getMainViewModel().getServer();
            Intrinsics.checkNotNull(server);
            String url = movie.getStreamUrl(user, server);
            PlayerItem defaultPlayer = PlayerDefaults.DEFAULT_PLAYER;
            // Choosing the default item defers to the stored preference: a stored player's package
            // and activity are launched, or the default's own when nothing is stored.
            if (Intrinsics.areEqual(playerItem, defaultPlayer)) {
                ActivityResultLauncher<Intent> launcher = this.playerLauncher;
                String packageName = (savedPlayer == null ? defaultPlayer : savedPlayer).getPackageName();
                String activityName = (savedPlayer != null ? savedPlayer : defaultPlayer).getActivityName();
                if (activityName == null) {
                    activityName = "";
                }
                Long watchedTime = movie.getWatchedTime();
                // With no recorded watched time the external player gets 0. The last argument is
                // !showDialog, so a resume request of true arrives there as false.
                long longValue = watchedTime != null ? watchedTime.longValue() : 0L;
                String name = movie.getName();
                AppUtils.launchExternalPlayer(requireContext(), launcher, url, packageName, activityName, longValue, name == null ? "" : name, !showDialog);
            } else {
                // Any other item from the Open With list launches exactly its own package and
                // activity, ignoring the stored preference.
                ActivityResultLauncher<Intent> launcher = this.playerLauncher;
                String packageName = playerItem.getPackageName();
                String activityName = playerItem.getActivityName();
                String activity = activityName == null ? "" : activityName;
                Long watchedTime = movie.getWatchedTime();
                AppUtils.launchExternalPlayer(requireContext(), launcher, url, packageName, activity, watchedTime == null ? 0L : watchedTime.longValue(), movie.getName() == null ? "" : movie.getName(), !showDialog);
            }
        }
    }

    /**
     * Plays episodes.get(index). The index must be a valid position, or get throws
     * IndexOutOfBoundsException before any history is saved.
     */
    public final void playEpisodes(@NotNull List<Episode> episodes, int index, boolean showDialog, @NotNull PlayerItem playerItem) {
        String image;
        MediaViewModel mediaViewModel = getMediaViewModel();
        int seriesId = episodes.get(index).getSeriesId();
        String title = episodes.get(index).getTitle();
        Episode.Info info = episodes.get(index).getInfo();
        if (info == null || (image = info.getImage()) == null) {
            image = "";
        }
        // History is keyed by the series id, not the episode, but carries the episode's title and
        // image. The image is empty when info or its image is null.
        History history = new History(seriesId, System.currentTimeMillis(), "series", title, image);
        mediaViewModel.saveHistory(history);
        PlayerItem savedPlayer = (PlayerItem) getMainViewModel().settings.preferences.get("series_player").get(Reflection.getOrCreateKotlinClass(PlayerItem.class));
        // Unlike playMovie, this tests for an exactly empty package and compares the whole item
        // with DEFAULT_PLAYER rather than its id. When either test fails, control falls through to
        // the external launch below.
        if (Intrinsics.areEqual((savedPlayer == null ? PlayerDefaults.DEFAULT_PLAYER : savedPlayer).getPackageName(), "")) {
            if (Intrinsics.areEqual(playerItem, PlayerDefaults.DEFAULT_PLAYER)) {
                if (AppUtils.isTv(this)) {
                    NavController navController = FragmentKt.findNavController(this);
                    // The whole list is passed as a Parcelable array together with the start
                    // index, so the player screen receives every episode, not only the chosen one.
                    Episode[] episodeArr = episodes.toArray(new Episode[0]);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("episodes", episodeArr);
                    bundle.putInt("index", index);
                    bundle.putBoolean("resume", showDialog);
                    navController.navigate(R.id.action_mainFragment_to_seriesPlayerFragment, bundle);
                    return;
                }
                NavController mobileNavController = FragmentKt.findNavController(this);
                Episode[] episodeArr2 = episodes.toArray(new Episode[0]);
                Bundle bundle2 = new Bundle();
                bundle2.putParcelableArray("episodes", episodeArr2);
                bundle2.putInt("index", index);
                bundle2.putBoolean("resume", showDialog);
                mobileNavController.navigate(R.id.action_mainFragmentMobile_to_seriesPlayerFragment, bundle2);
                return;
            }
        }
        Episode episode = episodes.get(index);
        User user = getMainViewModel().getUser();
        Intrinsics.checkNotNull(user);
        Server server = getMainViewModel().getServer();
        Intrinsics.checkNotNull(server);
        String url = episode.getStreamUrl(user, server);
        PlayerItem defaultPlayer = PlayerDefaults.DEFAULT_PLAYER;
        // As in playMovie, the default item resolves to the stored series player when one is
        // stored. The chosen episode's watched time and title go to the external player.
        if (Intrinsics.areEqual(playerItem, defaultPlayer)) {
            ActivityResultLauncher<Intent> launcher = this.playerLauncher;
            String packageName = (savedPlayer == null ? defaultPlayer : savedPlayer).getPackageName();
            String activityName = (savedPlayer != null ? savedPlayer : defaultPlayer).getActivityName();
            AppUtils.launchExternalPlayer(requireContext(), launcher, url, packageName, activityName == null ? "" : activityName, episodes.get(index).getWatchedTime(), episodes.get(index).getTitle(), !showDialog);
            return;
        }
        // A specific player picked by the caller is launched with its own package and activity.
        ActivityResultLauncher<Intent> launcher = this.playerLauncher;
        String packageName = playerItem.getPackageName();
        String activityName = playerItem.getActivityName();
        AppUtils.launchExternalPlayer(requireContext(), launcher, url, packageName, activityName == null ? "" : activityName, episodes.get(index).getWatchedTime(), episodes.get(index).getTitle(), !showDialog);
    }

    public final void showMovieMenu(@NotNull final MovieResult movie, final boolean showMenu) {
        final ActionSheetDialog actionSheetDialog = new ActionSheetDialog();
        String name = movie.getName();
        actionSheetDialog.title = name == null ? "" : name;
        // Runs once per chosen entry. Every path ends at the dismiss call at the bottom of the
        // handler.
        actionSheetDialog.onMenuClick = new Function1() {
            @Override
            public final Object invoke(Object item) {
                final Menu menu = (Menu) item;
                int id = menu.getId();
                switch (id) {
                    case 1:
                        // playMovieWithDefaults with mask 4: 4 & 2 is 0, so the resume value true
                        // is kept, and 4 & 4 is 4, so DEFAULT_PLAYER is used. Case 2 does the same
                        // with false.
                        BaseDetailsFragment.playMovieWithDefaults(BaseDetailsFragment.this, movie, true, 4);
                        break;
                    case 2:
                        BaseDetailsFragment.playMovieWithDefaults(BaseDetailsFragment.this, movie, false, 4);
                        break;
                    case 3:
                        BaseDetailsFragment.this.getMediaViewModel().addFavourite(movie.getId(), "movie");
                        break;
                    case 4:
                        BaseDetailsFragment.this.getMediaViewModel().removeFavourite(movie.getId(), "movie");
                        break;
                    case 9:
                        // Sort choices only update the media view model's sortOrder value.
                        // Whatever observes that value applies the new order.
                        BaseDetailsFragment.this.getMediaViewModel().sortOrder.setValue(SortOrder.DEFAULT);
                        break;
                    case 10:
                        BaseDetailsFragment.this.getMediaViewModel().sortOrder.setValue(SortOrder.A_TO_Z);
                        break;
                    case 11:
                        BaseDetailsFragment.this.getMediaViewModel().sortOrder.setValue(SortOrder.Z_TO_A);
                        break;
                    case 12:
                        BaseDetailsFragment.this.getMediaViewModel().sortOrder.setValue(SortOrder.DATE_ADDED);
                        break;
                    case 13: {
                        FragmentManager fragmentManager = BaseDetailsFragment.this.getChildFragmentManager();
                        ReportDialog reportDialog = new ReportDialog();
                        String movieName = movie.getName();
                        // A movie with no name gets the fixed title "Report Movie".
                        reportDialog.title = movieName == null ? "Report Movie" : movieName;
                        reportDialog.onReport = new MovieReportListener(BaseDetailsFragment.this, movie);
                        reportDialog.show(fragmentManager, null);
                        break;
                    }
                    case 14:
                        // The sheet is closed before the trailer job starts. launchWhenStarted
                        // holds the job until the fragment's lifecycle is at least started.
                        actionSheetDialog.dismiss();
                        LifecycleOwnerKt.getLifecycleScope(BaseDetailsFragment.this).launchWhenStarted(new MovieTrailerJob(BaseDetailsFragment.this, movie));
                        break;
                    default: {
                        // "Open With" entries carry the player id offset by 100
                        PlayerItem playerItem = null;
                        Iterator<PlayerItem> it = BaseDetailsFragment.this.getMediaViewModel().getPlayers().iterator();
                        while (it.hasNext()) {
                            PlayerItem next = it.next();
                            // Menu id 103, for example, matches the player whose id is 3. With
                            // non-negative player ids these never collide with the fixed ids 1 to
                            // 14.
                            if (menu.getId() == next.getId() + 100) {
                                playerItem = next;
                                break;
                            }
                        }
                        // An id that matches no player does nothing. A match plays with showDialog
                        // true, the same resume setting as Continue Watching.
                        if (playerItem != null) {
                            BaseDetailsFragment.this.playMovie(movie, true, playerItem);
                        }
                        break;
                    }
                }
                // Closes the sheet after every choice, including ids that have no case.
                actionSheetDialog.dismiss();
                return Unit.INSTANCE;
            }
        };
        ListBuilder menus = new ListBuilder<>();
        menus.add(new MenuOption(14, "Watch Trailer", null, null, 12));
        // Only a movie whose status is exactly "watching" offers Continue Watching. Other movies
        // get a Play entry that shares id 2, so it starts from the beginning like Start Over.
        if (Intrinsics.areEqual(movie.getStatus(), "watching")) {
            menus.add(new MenuOption(1, "Continue Watching", null, null, 12));
            menus.add(new MenuOption(2, "Start Over", null, null, 12));
        } else {
            menus.add(new MenuOption(2, "Play", null, null, 12));
        }
        ListBuilder playerMenus = new ListBuilder<>();
        Iterator it = getMediaViewModel().getPlayers().iterator();
        int position = 0;
        while (it.hasNext()) {
            Object next = it.next();
            // position counts entries only to detect int overflow, which throws once more than
            // Integer.MAX_VALUE players are iterated.
            int nextPosition = position + 1;
            if (position < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            PlayerItem playerItem = (PlayerItem) next;
            // Each player becomes a submenu entry whose id is its own id plus 100, decoded again
            // in the default branch of the click handler.
            playerMenus.add(new MenuOption(playerItem.getId() + 100, playerItem.getName(), null, null, 12));
            position = nextPosition;
        }
        // Finishes the builder. The same object is then used as the Open With submenu.
        CollectionsKt.build(playerMenus);
        menus.add(new MenuOption(5, "Open With", playerMenus, null, 8));
        if (!movie.isFavourite()) {
            menus.add(new MenuOption(3, "Add to Favourites", null, null, 12));
        } else {
            menus.add(new MenuOption(4, "Remove Favourite", null, null, 12));
        }
        // The Sort Order group appears only when showMenu is true. Its choices use ids 9 to 12,
        // which match the sort cases above.
        if (showMenu) {
            menus.add(new MenuOption(8, "Sort Order", CollectionsKt.listOf(new ChoiceOption(9, "Default"), new ChoiceOption(10, "A To Z"), new ChoiceOption(11, "Z To A"), new ChoiceOption(12, "Date Added")), null, 8));
        }
        menus.add(new MenuOption(13, "Report", null, null, 12));
        CollectionsKt.build(menus);
        actionSheetDialog.setMenus(menus);
        FragmentManager fragmentManager = getChildFragmentManager();
        actionSheetDialog.show(fragmentManager, null);
    }

    /**
     * Same pattern as showMovieMenu with its own id scheme: 1 opens seasons and 2 and 3 toggle
     * favourites. There is no play or Open With entry.
     */
    public final void showSeriesMenu(@NotNull final SeriesResult series, final boolean showMenu) {
        final ActionSheetDialog actionSheetDialog = new ActionSheetDialog();
        actionSheetDialog.title = series.getName();
        actionSheetDialog.onMenuClick = new Function1() {
            @Override
            public final Object invoke(Object item) {
                final Menu menu = (Menu) item;
                int id = menu.getId();
                switch (id) {
                    case 1:
                        // Posts the navigation request. The sheet is still closed afterwards by
                        // the dismiss below the switch.
                        BaseDetailsFragment.this.openSeriesSeasons(series.getSeriesId());
                        break;
                    case 2:
                        BaseDetailsFragment.this.getMediaViewModel().addFavourite(series.getSeriesId(), "series");
                        break;
                    case 3:
                        BaseDetailsFragment.this.getMediaViewModel().removeFavourite(series.getSeriesId(), "series");
                        break;
                    case 9:
                        BaseDetailsFragment.this.getMediaViewModel().sortOrder.setValue(SortOrder.DEFAULT);
                        break;
                    case 10:
                        BaseDetailsFragment.this.getMediaViewModel().sortOrder.setValue(SortOrder.A_TO_Z);
                        break;
                    case 11:
                        BaseDetailsFragment.this.getMediaViewModel().sortOrder.setValue(SortOrder.Z_TO_A);
                        break;
                    case 12:
                        BaseDetailsFragment.this.getMediaViewModel().sortOrder.setValue(SortOrder.DATE_ADDED);
                        break;
                    case 13: {
                        FragmentManager fragmentManager = BaseDetailsFragment.this.getChildFragmentManager();
                        ReportDialog reportDialog = new ReportDialog();
                        reportDialog.title = series.getName();
                        reportDialog.onReport = new SeriesReportListener(BaseDetailsFragment.this, series);
                        reportDialog.show(fragmentManager, null);
                        break;
                    }
                    case 14: {
                        actionSheetDialog.dismiss();
                        // A series without a trailer gets no dialog, and the preview keeps its sound.
                        String trailer = series.getTrailer();
                        if (trailer != null) {
                            BaseDialog trailerDialog = new TrailerDialog(trailer, new TrailerDismissListener(BaseDetailsFragment.this));
                            FragmentManager fragmentManager = BaseDetailsFragment.this.getChildFragmentManager();
                            trailerDialog.show(fragmentManager, null);
                            // The shared volume is set to 0 only when a trailer dialog was
                            // actually shown, after show has been called.
                            BaseDetailsFragment.this.getMainViewModel().getVolume().setValue(Float.valueOf(0.0f));
                        }
                        break;
                    }
                    default:
                        break;
                }
                actionSheetDialog.dismiss();
                return Unit.INSTANCE;
            }
        };
        ListBuilder menus = new ListBuilder<>();
        menus.add(new MenuOption(14, "Watch Trailer", null, null, 12));
        menus.add(new MenuOption(1, "Seasons & Episodes", null, null, 12));
        if (!series.isFavourite()) {
            menus.add(new MenuOption(2, "Add to Favourites", null, null, 12));
        } else {
            menus.add(new MenuOption(3, "Remove Favourite", null, null, 12));
        }
        if (showMenu) {
            menus.add(new MenuOption(8, "Sort Order", CollectionsKt.listOf(new ChoiceOption(9, "Default"), new ChoiceOption(10, "A To Z"), new ChoiceOption(11, "Z To A"), new ChoiceOption(12, "Date Added")), null, 8));
        }
        menus.add(new MenuOption(13, "Report", null, null, 12));
        CollectionsKt.build(menus);
        actionSheetDialog.setMenus(menus);
        FragmentManager fragmentManager = getChildFragmentManager();
        actionSheetDialog.show(fragmentManager, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the launcher used to start external players
        // Back from one, the content is loaded again for its watch status.
        // registerForActivityResult must happen no later than onCreate.
        // playerLauncher is assigned only here, so every external-player launch in playMovie and
        // playEpisodes needs onCreate to have run first.
        this.playerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> getMediaViewModel().reload());
    }

    /**
     * Applies defaults by bit mask: bit 2 forces resume to true, and bit 4 selects DEFAULT_PLAYER.
     * For example, mask 6 plays with resume true whatever was passed, using the default player.
     */
    public static void playMovieWithDefaults(BaseDetailsFragment baseDetailsFragment, MovieResult movieResult, boolean resume, int mask) {
        boolean resumeValue;
        if ((mask & 2) != 0) {
            resumeValue = true;
        } else {
            resumeValue = resume;
        }
        baseDetailsFragment.playMovie(movieResult, resumeValue, (mask & 4) != 0 ? PlayerDefaults.DEFAULT_PLAYER : null);
    }

    /**
     * Always plays with DEFAULT_PLAYER, which playEpisodes resolves to the stored series player,
     * or to the built-in screen when no package is stored.
     */
    public static void playEpisodesWithDefaults(BaseDetailsFragment baseDetailsFragment, List list, int index, boolean resume) {
        baseDetailsFragment.playEpisodes(list, index, resume, PlayerDefaults.DEFAULT_PLAYER);
    }
}
