/*
 * Shows the favorites in a five-column grid and turns clicks into actions chosen by favorite type;
 * it also runs a reorder mode driven by D-pad keys or by touch. FavoritesViewModel's reorderIndex
 * acts as the shared switch: -1 means normal browsing, and any other value, including null for the
 * key handler and the reorder observer, means an item is being moved. M wires the adapter
 * callbacks, attaches the reorder helper, installs the key interceptor, registers observers on the
 * view model's live data and finally starts the favorites load. saveOrder hands the adapter's
 * items list to SaveOrderCoroutine and returns reorderIndex to -1.
 */
package app.favorites;

import adapters.FavoritesAdapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.fragment.app.q0_2;
import androidx.fragment.app.r0_2;
import androidx.leanback.widget.VerticalRecyclerView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.a1_2;
import androidx.lifecycle.b0_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.q_2;

import base.BaseFragment;
import base.BaseViewModel;

import callbacks.LambdaObserver;

import com.welbera.dataprovider.models.Channel;
import com.welbera.dataprovider.models.Favorite;
import com.welbera.dataprovider.models.FavoriteWithData;
import com.welbera.dataprovider.models.MovieResult;
import com.welbera.dataprovider.models.SeriesResult;
import com.welbera.dataprovider.models.Server;
import com.welbera.dataprovider.models.User;

import details.DetailsViewModel;

import eb.l_2;
import eb.p_2;

import java.util.ArrayList;
import java.util.List;

import keys.KeyInterceptListener;

import observers.CallbackObserver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import player.MainViewModel;
import app.main.ScreenMode;

import providers.ViewModelFactory;

import rb.a0_2;
import rb.m_2;

import app.storage.AppUtils;
import app.storage.ObservableLiveData;

public final class FavoritesFragment extends BaseFragment {
    public static final int DEFAULT_INDEX;
    @NotNull
    public final FavoritesAdapter adapter;
    /**
     * Built only when M first reads it, with a ReorderCallback that holds this fragment.
     */
    @NotNull
    public final l_2 itemTouchHelperLazy;
    /**
     * Every access to the view model in this class goes through getFavoritesViewModel and thus
     * through this field, which is built from the injected factory.
     */
    @NotNull
    public final a1_2 viewModelLazy;
    @NotNull
    public final FavoriteOpenHandler favoriteOpenHandler;
    @NotNull
    public final FavoriteClickHandler favoriteClickHandler;
    /**
     * Installed in M as the key intercept listener on a VerticalRecyclerView; D-pad reordering
     * depends on it.
     */
    @NotNull
    public KeyHandler keyHandler;

    static {
        DEFAULT_INDEX = 0;
    }

    public FavoritesFragment(@NotNull ViewModelFactory factory, @NotNull FavoritesAdapter adapter) {
        super(factory);
        rb.l_2.f(factory, "factory");
        rb.l_2.f(adapter, "adapter");
        this.adapter = adapter;
        ViewModelFactoryProducer factoryProducer = new ViewModelFactoryProducer(factory);
        FragmentOwnerProducer ownerProducer = new FragmentOwnerProducer(this);
        eb.e ownerLazy = eb.f_2.a(3, new OwnerLazyInitializer(ownerProducer));
        viewModelLazy = r0_2.b(this, a0_2.a(FavoritesViewModel.class), new ViewModelStoreProducer(ownerLazy), new CreationExtrasProducer(ownerLazy), factoryProducer);
        final class ItemTouchHelperFactory extends m_2 implements qb.a_2 {
            @Override
            public final Object invoke() {
                ReorderCallback callback = new ReorderCallback(FavoritesFragment.this);
                return new q_2(callback);
            }

            public ItemTouchHelperFactory() {
                super(0);
            }
        }
        itemTouchHelperLazy = eb.f_2.b(new ItemTouchHelperFactory());
        favoriteOpenHandler = new FavoriteOpenHandler();
        favoriteClickHandler = new FavoriteClickHandler();
        keyHandler = new KeyHandler();
    }

    /**
     * Runs when the adapter reports a favorite as opened. Movies and series post a details
     * request, while live channels clear the info panel and pass null to the preview channel. A
     * null reorderIndex counts as busy here, so nothing happens until the index is exactly -1.
     */
    public final class FavoriteOpenHandler extends m_2 implements qb.l_2 {
        @Override
        public final Object invoke(Object o1) {
            Favorite favorite = (FavoriteWithData) o1;
            rb.l_2.f(favorite, "result");
            Integer d = FavoritesFragment.this.getFavoritesViewModel().reorderIndex.d();
            // Only react while no item is being reordered
            if (d != null && d.intValue() == -1) {
                String type = favorite.getType();
                // The hash codes only narrow the choice; each branch still checks equals, so a
                // type other than movie, live or series falls through with no effect.
                int hashCode = type.hashCode();
                if (hashCode != -905838985) {
                    if (hashCode != 3322092) {
                        if (hashCode == 104087344 && type.equals("movie")) {
                            DetailsViewModel detailsViewModel = FavoritesFragment.this.getFavoritesViewModel();
                            // The first DetailsRequest argument is 1 for movies and 2 for series,
                            // followed by the favorite's item id.
                            DetailsViewModel.DetailsRequest request = new DetailsViewModel.DetailsRequest(1, favorite.getItemId());
                            detailsViewModel.detailsRequest.m(request);
                        }
                    } else if (type.equals("live")) {
                        FavoritesFragment.this.getInfoPanel().clear();
                        FavoritesFragment.this.getMainViewModel().previewChannel.l(null);
                    }
                } else if (type.equals("series")) {
                    DetailsViewModel detailsViewModel2 = FavoritesFragment.this.getFavoritesViewModel();
                    DetailsViewModel.DetailsRequest request = new DetailsViewModel.DetailsRequest(2, favorite.getItemId());
                    detailsViewModel2.detailsRequest.m(request);
                }
            }
            return p_2.a;
        }

        public FavoriteOpenHandler() {
            super(1);
        }
    }

    /**
     * Handles a click on a favorite, again only when reorderIndex is exactly -1. Movies and series
     * start a load coroutine on the view model's scope and dispatcher with the item id; this
     * handler does not touch the UI for them.
     */
    public final class FavoriteClickHandler extends m_2 implements qb.l_2 {
        @Override
        public final Object invoke(Object o1) {
            Favorite favorite = (FavoriteWithData) o1;
            rb.l_2.f(favorite, "result");
            Integer d = FavoritesFragment.this.getFavoritesViewModel().reorderIndex.d();
            if (d != null && d.intValue() == -1) {
                String type = favorite.getType();
                int hashCode = type.hashCode();
                if (hashCode != -905838985) {
                    if (hashCode != 3322092) {
                        if (hashCode == 104087344 && type.equals("movie")) {
                            FavoritesViewModel favoritesViewModel = FavoritesFragment.this.getFavoritesViewModel();
                            int itemId = favorite.getItemId();
                            zd.f_2.d(b0_2.b(favoritesViewModel), favoritesViewModel.dispatcher, 0, new LoadMovieCoroutine(favoritesViewModel, itemId, null), 2);
                        }
                    } else if (type.equals("live")) {
                        Channel current = FavoritesFragment.this.getFavoritesViewModel().currentChannel.d();
                        // Compares the playing channel's stream id with the favorite's item id.
                        // When there is no current channel, the click counts as a different
                        // channel, so that channel gets loaded.
                        boolean z = current != null && current.getStreamId() == favorite.getItemId();
                        // A second click on the playing channel goes fullscreen or to the external player
                        if (z) {
                            // When the player package setting matches the empty string, the main
                            // view model switches to FULLSCREEN. Otherwise a ts stream URL built
                            // from the user and server goes to AppUtils.openExternalPlayer with
                            // that package, and nothing opens if the current channel or the URL is
                            // null.
                            if (rb.l_2.a(FavoritesFragment.this.getMainViewModel().getSettings().getPlayerPackage(), "")) {
                                MainViewModel mainViewModel = FavoritesFragment.this.getMainViewModel();
                                ScreenMode screenMode = ScreenMode.FULLSCREEN;
                                mainViewModel.screenMode.l(screenMode);
                            } else {
                                Channel channel = FavoritesFragment.this.getFavoritesViewModel().currentChannel.d();
                                if (channel != null) {
                                    User user = FavoritesFragment.this.getMainViewModel().getUser();
                                    rb.l_2.c(user);
                                    Server server = FavoritesFragment.this.getMainViewModel().getServer();
                                    rb.l_2.c(server);
                                    String streamUrl = channel.getStreamUrl(user, server, "ts");
                                    if (streamUrl != null) {
                                        FavoritesFragment fragment = FavoritesFragment.this;
                                        AppUtils.openExternalPlayer(fragment.Q(), streamUrl, fragment.getMainViewModel().getSettings().getPlayerPackage());
                                    }
                                }
                            }
                        } else {
                            FavoritesViewModel favoritesViewModel = FavoritesFragment.this.getFavoritesViewModel();
                            int itemId = favorite.getItemId();
                            zd.f_2.d(b0_2.b(favoritesViewModel), favoritesViewModel.dispatcher, 0, new LoadChannelCoroutine(favoritesViewModel, itemId, null), 2);
                        }
                    }
                } else if (type.equals("series")) {
                    FavoritesViewModel favoritesViewModel = FavoritesFragment.this.getFavoritesViewModel();
                    int itemId = favorite.getItemId();
                    zd.f_2.d(b0_2.b(favoritesViewModel), favoritesViewModel.dispatcher, 0, new LoadSeriesCoroutine(favoritesViewModel, itemId, null), 2);
                }
            }
            return p_2.a;
        }

        public FavoriteClickHandler() {
            super(1);
        }
    }

    /**
     * Intercepts keys for the grid. Outside reorder mode it returns false, so the event follows
     * normal handling. In reorder mode it returns true for every key, consuming even the ones it
     * ignores, and acts only on key release (action 1).
     */
    public final class KeyHandler extends m_2 implements qb.l_2 {
        @Override
        public final Object invoke(Object o1) {
            KeyEvent keyEvent = (KeyEvent) o1;
            rb.l_2.f(keyEvent, "event");
            Integer d = FavoritesFragment.this.getFavoritesViewModel().reorderIndex.d();
            boolean z = false;
            // Keys are consumed only while an item is being reordered
            if (d == null || d.intValue() != -1) {
                if (keyEvent.getAction() == 1) {
                    Integer d2 = FavoritesFragment.this.getFavoritesViewModel().reorderIndex.d();
                    // A null index is treated as 0 here, because the guard above also sends null
                    // into this branch.
                    int intValue = d2 == null ? 0 : d2.intValue();
                    int keyCode = keyEvent.getKeyCode();
                    // 19-22 are the D-pad directions on a five column grid, 4 is BACK
                    if (keyCode != 4) {
                        switch (keyCode) {
                            case 19:
                                // Moving up needs a full row above: an item at index 7 moves to 2,
                                // while indexes 0 to 4 stay put. Each move hands the old and new
                                // index to the adapter, then sets reorderIndex to the target so
                                // the next press starts from there.
                                if (intValue > 4) {
                                    FavoritesAdapter favoritesAdapter = FavoritesFragment.this.adapter;
                                    int target = intValue - 5;
                                    favoritesAdapter.i(intValue, target);
                                    FavoritesFragment.this.adapter.e(intValue, target);
                                    FavoritesFragment.this.getFavoritesViewModel().reorderIndex.l(target);
                                }
                                break;
                            case 20:
                                // Moving down is allowed only while index plus 5 stays below the
                                // adapter's a() value; with a() of 12, index 6 moves to 11 but
                                // index 7 stays.
                                if (intValue < FavoritesFragment.this.adapter.a() - 5) {
                                    FavoritesAdapter favoritesAdapter = FavoritesFragment.this.adapter;
                                    int target = intValue + 5;
                                    favoritesAdapter.i(intValue, target);
                                    FavoritesFragment.this.adapter.e(intValue, target);
                                    FavoritesFragment.this.getFavoritesViewModel().reorderIndex.l(target);
                                }
                                break;
                            case 21:
                                // Left and right move by one and stop at index 0 and at a() minus
                                // 1.
                                if (intValue > 0) {
                                    FavoritesAdapter favoritesAdapter = FavoritesFragment.this.adapter;
                                    int target = intValue - 1;
                                    favoritesAdapter.i(intValue, target);
                                    FavoritesFragment.this.adapter.e(intValue, target);
                                    FavoritesFragment.this.getFavoritesViewModel().reorderIndex.l(target);
                                }
                                break;
                            case 22:
                                if (intValue < FavoritesFragment.this.adapter.a() - 1) {
                                    FavoritesAdapter favoritesAdapter = FavoritesFragment.this.adapter;
                                    int target = intValue + 1;
                                    favoritesAdapter.i(intValue, target);
                                    FavoritesFragment.this.adapter.e(intValue, target);
                                    FavoritesFragment.this.getFavoritesViewModel().reorderIndex.l(target);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // BACK ends reorder mode and saves the current order.
                        saveOrder(FavoritesFragment.this);
                    }
                }
                z = true;
            }
            return z;
        }

        public KeyHandler() {
            super(1);
        }
    }

    /**
     * Starts SaveOrderCoroutine with the adapter's items list as it stands. It then sets
     * reorderIndex to -1 at once, without waiting for the save, which sends the observer back to
     * the normal hints and focus. A toast duration of 1 is Toast.LENGTH_LONG.
     */
    public static final void saveOrder(FavoritesFragment favoritesFragment) {
        FavoritesViewModel favoritesViewModel = favoritesFragment.getFavoritesViewModel();
        ArrayList items = favoritesFragment.adapter.items;
        rb.l_2.f(items, "list");
        zd.f_2.d(b0_2.b(favoritesViewModel), favoritesViewModel.dispatcher, 0, new SaveOrderCoroutine(items, favoritesViewModel, null), 2);
        favoritesFragment.getFavoritesViewModel().reorderIndex.l(-1);
        Toast.makeText(favoritesFragment.S(), "Order Updated", 1).show();
    }

    @Override
    public final BaseViewModel getViewModel() {
        return getFavoritesViewModel();
    }

    @Override
    @NotNull
    public final FavoritesViewModel getFavoritesViewModel() {
        return (FavoritesViewModel) this.viewModelLazy.getValue();
    }

    @Override
    public final void M(@NotNull View view, @Nullable Bundle bundle) {
        rb.l_2.f(view, "view");
        super.M(view, bundle);
        FavoritesAdapter favoritesAdapter = this.adapter;
        favoritesAdapter.onFavoriteOpen = favoriteOpenHandler;
        favoritesAdapter.onFavoriteClick = favoriteClickHandler;
        // Enters reorder mode by storing the item's position in items as reorderIndex. An item
        // missing from the list gives indexOf -1, which leaves reorder mode off; with duplicates,
        // the first match wins.
        final class SelectIndexHandler extends m_2 implements qb.l_2 {
            @Override
            public final Object invoke(Object o1) {
                FavoriteWithData favoriteWithData = (FavoriteWithData) o1;
                rb.l_2.f(favoriteWithData, "it");
                FavoritesFragment.this.getFavoritesViewModel().reorderIndex.l(FavoritesFragment.this.adapter.items.indexOf(favoriteWithData));
                return p_2.a;
            }

            public SelectIndexHandler() {
                super(1);
            }
        }
        favoritesAdapter.onSelectIndex = new SelectIndexHandler();
        // Attach the item touch helper to the favorites list
        q_2 value = (q_2) this.itemTouchHelperLazy.getValue();
        RecyclerView recyclerView = getRecyclerView();
        // Setup runs again only for a different list; if the list is the same, the existing setup
        // is kept.
        if (value.r != recyclerView) {
            RecyclerView previous = value.r;
            if (previous != null) {
                // Every registration made on the old list is undone first, reversing the g, y and
                // K additions made for the new list below, and the tracker and listener fields are
                // reset.
                previous.X(value);
                value.r.y.remove(value.z);
                if (value.r.z == value.z) {
                    value.r.z = null;
                }
                ArrayList arrayList = value.r.K;
                if (arrayList != null) {
                    arrayList.remove(value);
                }
                int size = value.p.size();
                while (true) {
                    size--;
                    if (size < 0) {
                        break;
                    }
                    q_2.f_2 animation = (q_2.f_2) value.p.get(0);
                    animation.g.cancel();
                    value.m.a(value.r, animation.e);
                }
                value.p.clear();
                value.w = null;
                VelocityTracker velocityTracker = value.t;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    value.t = null;
                }
                q_2.e listener = value.y;
                if (listener != null) {
                    listener.i = false;
                    value.y = null;
                }
                if (value.x != null) {
                    value.x = null;
                }
            }
            value.r = recyclerView;
            // The swipe escape velocities come from dimension resources and the touch slop from
            // ViewConfiguration, so all three follow the new list's display.
            Resources resources = recyclerView.getResources();
            value.f = resources.getDimension(com.phtvqd.qd.R.dimen.item_touch_helper_swipe_escape_velocity);
            value.g = resources.getDimension(com.phtvqd.qd.R.dimen.item_touch_helper_swipe_escape_max_velocity);
            value.q = ViewConfiguration.get(value.r.getContext()).getScaledTouchSlop();
            value.r.g(value);
            value.r.y.add(value.z);
            RecyclerView recyclerView2 = value.r;
            // K may still be null on a list nothing has registered with, so it is created before
            // the add.
            if (recyclerView2.K == null) {
                recyclerView2.K = new ArrayList<>();
            }
            recyclerView2.K.add(value);
            value.y = value.new e();
            Context context = value.r.getContext();
            value.x = new k0.e(context, value.y);
        }
        getRecyclerView().setAdapter(this.adapter);
        RecyclerView favoritesList = getRecyclerView();
        favoritesList.setAdapter(this.adapter);
        S();
        // The five columns must match the steps of 5 and the index > 4 check in KeyHandler; change
        // them together.
        favoritesList.setLayoutManager(new GridLayoutManager(5));
        // Only a VerticalRecyclerView gets the key interceptor, so D-pad reordering exists only
        // there; other lists still get the five-column layout.
        if (favoritesList instanceof VerticalRecyclerView) {
            VerticalRecyclerView verticalRecyclerView = (VerticalRecyclerView) favoritesList;
            KeyHandler handler = this.keyHandler;
            verticalRecyclerView.setOnKeyInterceptListener(new KeyInterceptListener(13, handler));
            verticalRecyclerView.setNumColumns(5);
        }
        LiveData liveData = getFavoritesViewModel().favorites;
        q0_2 owner = r();
        final class FavoritesObserver extends m_2 implements qb.l_2 {
            @Override
            public final Object invoke(Object o1) {
                // Each emission replaces the whole items list, so an unsaved order left in items
                // is overwritten by the next update.
                List list = (List) o1;
                FavoritesAdapter favoritesAdapter = FavoritesFragment.this.adapter;
                rb.l_2.e(list, "it");
                favoritesAdapter.items.clear();
                favoritesAdapter.items.addAll(list);
                favoritesAdapter.d();
                return p_2.a;
            }

            public FavoritesObserver() {
                super(1);
            }
        }
        FavoritesObserver favoritesObserver = new FavoritesObserver();
        liveData.e(owner, new CallbackObserver(9, favoritesObserver));
        ObservableLiveData observableLiveData = getFavoritesViewModel().currentChannel;
        q0_2 owner2 = r();
        final class ChannelObserver extends m_2 implements qb.l_2 {
            @Override
            public final Object invoke(Object o1) {
                // A non-null channel goes to the main view model's selectChannel; null emissions
                // are ignored.
                Channel channel = (Channel) o1;
                if (channel != null) {
                    FavoritesFragment.this.getMainViewModel().selectChannel(channel);
                }
                return p_2.a;
            }

            public ChannelObserver() {
                super(1);
            }
        }
        ChannelObserver channelObserver = new ChannelObserver();
        observableLiveData.e(owner2, new LambdaObserver(13, channelObserver));
        ObservableLiveData observableLiveData2 = getFavoritesViewModel().selectedMovie;
        q0_2 owner3 = r();
        // Movie and series results are shown through showMovie and showSeries with false as the
        // second argument; null values are skipped.
        final class MovieObserver extends m_2 implements qb.l_2 {
            @Override
            public final Object invoke(Object o1) {
                MovieResult result = (MovieResult) o1;
                if (result != null) {
                    FavoritesFragment.this.showMovie(result, false);
                }
                return p_2.a;
            }

            public MovieObserver() {
                super(1);
            }
        }
        MovieObserver movieObserver = new MovieObserver();
        observableLiveData2.e(owner3, new CallbackObserver(10, movieObserver));
        ObservableLiveData observableLiveData3 = getFavoritesViewModel().selectedSeries;
        q0_2 owner4 = r();
        final class SeriesObserver extends m_2 implements qb.l_2 {
            @Override
            public final Object invoke(Object o1) {
                SeriesResult result = (SeriesResult) o1;
                if (result != null) {
                    FavoritesFragment.this.showSeries(result, false);
                }
                return p_2.a;
            }

            public SeriesObserver() {
                super(1);
            }
        }
        SeriesObserver seriesObserver = new SeriesObserver();
        observableLiveData3.e(owner4, new LambdaObserver(14, seriesObserver));
        LiveData liveData2 = getFavoritesViewModel().reorderIndex;
        q0_2 owner5 = r();
        final class ReorderIndexObserver extends m_2 implements qb.l_2 {
            @Override
            public final Object invoke(Object o1) {
                Integer index = (Integer) o1;
                RecyclerView list = FavoritesFragment.this.getRecyclerView();
                // Focus may leave the grid only outside reorder mode
                if (list instanceof VerticalRecyclerView) {
                    if (index == null || index.intValue() != -1) {
                        androidx.leanback.widget.a_2 gridView = (VerticalRecyclerView) list;
                        gridView.O0.y1(false, false);
                        gridView.O0.y1(false, false);
                    } else {
                        androidx.leanback.widget.a_2 gridView = (VerticalRecyclerView) list;
                        gridView.O0.y1(true, true);
                        gridView.O0.y1(true, true);
                    }
                }
                FavoritesFragment fragment = FavoritesFragment.this;
                // The hint re-reads reorderIndex instead of using the delivered value, and the
                // reorder text differs between TV and touch devices.
                Integer current = fragment.getFavoritesViewModel().reorderIndex.d();
                if (current == null || current.intValue() != -1) {
                    fragment.getInfoPanel().clear();
                    if (AppUtils.isTelevision(fragment)) {
                        fragment.getInfoPanel().setLine4("Entered Reorder Mode. Use UP/DOWN AND LEFT/RIGHT to move items. Press BACK to save order");
                    } else {
                        fragment.getInfoPanel().setLine4("Enabled Reorder Mode. Drag UP/DOWN AND LEFT/RIGHT to move items and save");
                    }
                } else if (AppUtils.isTelevision(fragment)) {
                    fragment.getInfoPanel().setLine4("Press and hold CENTER button to reorder any item");
                } else {
                    fragment.getInfoPanel().setLine4("Long click item to reorder it");
                }
                return p_2.a;
            }

            public ReorderIndexObserver() {
                super(1);
            }
        }
        ReorderIndexObserver reorderIndexObserver = new ReorderIndexObserver();
        liveData2.e(owner5, new CallbackObserver(11, reorderIndexObserver));
        FavoritesViewModel favoritesViewModel = getFavoritesViewModel();
        // Starts the initial favorites load last, once every observer is in place.
        zd.f_2.d(b0_2.b(favoritesViewModel), favoritesViewModel.dispatcher, 0, new LoadFavoritesCoroutine(favoritesViewModel, null), 2);
    }
}
