/*
 * Builds one kind of object per switching value: get() reads a single dependency from the wrapped
 * ValueProvider, casts it to the type that case expects, then constructs or looks up the result.
 * The switching value is fixed at construction, so one instance always yields the same kind of
 * object. Every call asks the provider again and, in the constructing cases, returns a new object.
 * Cases cover a native bridge, a theme manifest, shelf storage, the themes path, view models,
 * fragments, DAOs and repositories, with DeviceInfo as the fallback.
 */
package app.providers;

import app.bridge.NativeBridge;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.welbera.androidiptv.main.home.HomeFragment;
import com.welbera.dataprovider.local.DPDatabase;
import com.welbera.dataprovider.models.ThemeManifest;
import com.phtvqd.qd.R;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.live.LiveFragment;
import app.login.LoginViewModel;
import app.main.MainViewModel;
import app.movies.MoviesFragment;
import app.settings.SettingsViewModel;
import app.storage.AppSettings;

import base.Pair;

import checks.NotNullChecks;

import collections.Capacities;
import collections.MapEntries;

import compat.ColorLookup;

import dao.CategoryDao;
import dao.ChannelDao;
import dao.MovieDao;
import dao.ProgramDao;
import dao.RecentDao;
import dao.SeriesDao;

import device.DeviceInfo;

import factory.ValueFactory;

import persistence.FileStore;
import persistence.JsonSerializer;
import persistence.ShelfStore;

import provision.ValueProvider;

import repository.CategoryRepository;
import repository.ChannelRepository;
import repository.SeriesRepository;

public final class ServiceProvider implements ValueFactory {

    /**
     * Source of the one dependency each case consumes; its value is cast per case, so a provider
     * of the wrong type fails with ClassCastException when get() runs.
     */
    public final ValueProvider $provider;
    /**
     * Selects the branch in get(): 0 to 19 pick a listed case, and any other value, negative
     * included, reaches the DeviceInfo default.
     */
    public final int $switchingField;
    public ServiceProvider(ValueProvider provider, int switchingField) {
        this.$switchingField = switchingField;
        this.$provider = provider;
    }

    @Override
    public final Object get() {
        switch (this.$switchingField) {
            case 0:
                Collection collection = (List) $provider.get();
                // toArray with an empty String array allocates one of the list's size, so three
                // entries give a length-3 array; a non-String element raises ArrayStoreException.
                String[] strArr = (String[]) collection.toArray(new String[0]);
                return new NativeBridge(strArr);
            case 1:
                Context context = (Context) $provider.get();
                // Four named colours are resolved against this Context and paired with their keys,
                // then copied into a map sized for four entries; the second map given to
                // ThemeManifest starts empty.
                Pair[] colors = new Pair[4];
                Integer primary = ColorLookup.getColor(context, R.color.primary);
                colors[0] = new Pair<>("primary", primary);
                Integer primaryDark = ColorLookup.getColor(context, R.color.primary_dark);
                colors[1] = new Pair<>("primary_dark", primaryDark);
                Integer accent = ColorLookup.getColor(context, R.color.accent);
                colors[2] = new Pair<>("accent", accent);
                Integer primaryText = ColorLookup.getColor(context, R.color.primary_text);
                colors[3] = new Pair<>("primary_text", primaryText);
                int capacity = Capacities.mapCapacity(4);
                HashMap colorMap = new HashMap<>(capacity);
                MapEntries.putAll(colorMap, colors);
                HashMap otherMap = new HashMap<>();
                return new ThemeManifest(colorMap, otherMap, 39);
            case 2:
                Context context2 = (Context) $provider.get();
                // Shelf data is kept under a "shelf" entry in the app's private files directory,
                // stored through FileStore and serialized as JSON by a default Gson instance.
                File file = new File(context2.getFilesDir(), "shelf");
                return new ShelfStore(new FileStore(file), new JsonSerializer(new GsonBuilder().create()));
            case 3:
                Context context3 = (Context) $provider.get();
                // Only a path is returned; constructing a File does not create the directory on
                // disk.
                return new File(context3.getFilesDir(), "themes");
            case 4:
                Map map = (Map) $provider.get();
                return new ViewModelFactory((Map) map);
            case 5:
                return new HomeFragment((ViewModelFactory) $provider.get());
            case 6:
                return new MainViewModel((AppSettings) $provider.get());
            case 7:
                return new LiveFragment((ViewModelFactory) $provider.get());
            case 8:
                return new MoviesFragment((ViewModelFactory) $provider.get());
            case 9:
                return new LoginViewModel((AppSettings) $provider.get());
            case 10:
                return new SettingsViewModel((AppSettings) $provider.get());
            case 11:
                DPDatabase dPDatabase = (DPDatabase) $provider.get();
                CategoryDao categoryDao = dPDatabase.categoryDao();
                // Each DAO case fetches its DAO from the provided database and passes it through
                // NotNullChecks.checkProvided before returning that same reference.
                NotNullChecks.checkProvided(categoryDao);
                return categoryDao;
            case 12:
                DPDatabase dPDatabase2 = (DPDatabase) $provider.get();
                ChannelDao channelDao = dPDatabase2.channelDao();
                NotNullChecks.checkProvided(channelDao);
                return channelDao;
            case 13:
                DPDatabase dPDatabase3 = (DPDatabase) $provider.get();
                ProgramDao dao = dPDatabase3.programDao();
                NotNullChecks.checkProvided(dao);
                return dao;
            case 14:
                DPDatabase dPDatabase4 = (DPDatabase) $provider.get();
                MovieDao dao2 = dPDatabase4.movieDao();
                NotNullChecks.checkProvided(dao2);
                return dao2;
            case 15:
                DPDatabase dPDatabase5 = (DPDatabase) $provider.get();
                SeriesDao dao3 = dPDatabase5.seriesDao();
                NotNullChecks.checkProvided(dao3);
                return dao3;
            case 16:
                DPDatabase dPDatabase6 = (DPDatabase) $provider.get();
                RecentDao dao4 = dPDatabase6.recentDao();
                NotNullChecks.checkProvided(dao4);
                return dao4;
            case 17:
                // Repository cases wrap a DAO of the matching type, such as one built by cases 11,
                // 12 or 15.
                return new CategoryRepository((CategoryDao) $provider.get());
            case 18:
                return new ChannelRepository((ChannelDao) $provider.get());
            case 19:
                return new SeriesRepository((SeriesDao) $provider.get());
            // Any switching value not listed above lands here, and the provider must then supply a
            // Context.
            default:
                return new DeviceInfo((Context) $provider.get());
        }
    }
}
