/*
 * Shows AppTheme items in a RecyclerView, each row with the theme's poster and name. Items are
 * diffed by ItemDiffCallback; each bound row gets focus and click listeners that carry the adapter
 * and its theme, while the poster is loaded through an ImageLoader request.
 */
package app.themelist;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.welbera.dataprovider.models.AppTheme;

import adapters.BaseViewHolder;

import appinfo.ChatViewModel;

import base.Unit;

import databinding.ItemThemeBinding;

import diff.ItemDiffCallback;

import functions.Callback;

import imagerequest.ImageRequest;

import imaging.ImageLoader;

import listeners.FocusListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.storage.AppUtils;

public final class ThemeAdapter extends ListAdapter {

    /**
     * Set by the owner; this class never calls them itself, and the listeners attached in
     * onBindViewHolder receive the adapter instead.
     */
    @Nullable
    public Callback<? super AppTheme, Unit> onThemeClicked;
    @Nullable
    public Callback<? super AppTheme, Unit> onThemeFocused;

    public ThemeAdapter() {
        super(new ItemDiffCallback<>());
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ThemeViewHolder themeViewHolder = (ThemeViewHolder) viewHolder;
        AppTheme theme = (AppTheme) getItem(position);
        // A null item leaves the row untouched, including listeners from an earlier binding.
        if (theme != null) {
            AppTheme appTheme = theme;
            ItemThemeBinding binding = themeViewHolder.binding;
            // Listeners are replaced on every bind, so a recycled row reports the theme now at its
            // position.
            binding.getRoot().setOnFocusChangeListener(new FocusListener(7, this, appTheme));
            binding.getRoot().setOnClickListener(new ChatViewModel(13, this, appTheme));
            ImageView imageView = (ImageView) binding.imgPoster;
            String posterUrl = appTheme.getPoster();
            ImageLoader imageLoader = androidx.recyclerview.widget.f_2.f(imageView, "context");
            Context context = imageView.getContext();
            ImageRequest.Builder builder = new ImageRequest.Builder(context);
            builder.data = posterUrl;
            builder.target(imageView);
            // The poster request targets the row's ImageView at a fixed 250 by 150 size and is
            // queued here, not loaded synchronously.
            builder.size(250, 150);
            imageLoader.enqueue(builder.build());
            ((TextView) binding.txtName).setText(appTheme.getName());
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ThemeViewHolder(ItemThemeBinding.inflate(AppUtils.layoutInflater(viewGroup), viewGroup));
    }

    public final class ThemeViewHolder extends BaseViewHolder {
        public static final int VIEW_TYPE_THEME = 0;
        @NotNull
        public final ItemThemeBinding binding;

        public ThemeViewHolder(@NotNull ItemThemeBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
