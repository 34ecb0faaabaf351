/*
 * Binds Episode items into list rows: each row shows a poster loaded with Coil, a watched badge,
 * the title, a season and episode line, and a duration line that adds the last position for
 * episodes in progress. The adapter extends ListAdapter with an ItemDiffCallback, so rows come
 * from the submitted list; onCreateViewHolder inflates an EpisodeItemBinding that onBindViewHolder
 * then fills. Focus, click and long-click on a row go to three optional callbacks that the owner
 * assigns, and each callback is read when the event fires, not when the row is bound.
 */
package app.episodes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;

import app.main.SelectorViewHolder;

import coil.Coil;
import coil.ImageLoader;
import coil.request.ImageRequest;

import com.welbera.dataprovider.models.Episode;
import com.phtvqd.qd.R;

import com.welbera.androidiptv.databinding.EpisodeItemBinding;

import diff.ItemDiffCallback;

import format.EpisodeFormatter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.storage.AppUtils;

public final class EpisodeAdapter extends ListAdapter<Episode, EpisodeAdapter.EpisodeViewHolder> {
    /**
     * Called with the row's episode when that row gains focus; losing focus calls nothing, and
     * null leaves focus changes unreported.
     */
    @Nullable
    public Function1<? super Episode, Unit> onFocusChanged;
    @Nullable
    public Function1<? super Episode, Unit> onItemClick;
    @Nullable
    public Function1<? super Episode, Unit> onItemLongClick;

    /**
     * Keeps the inflated binding so onBindViewHolder reaches the row's views without lookups; the
     * binding's root is passed up to SelectorViewHolder.
     */
    public static final class EpisodeViewHolder extends SelectorViewHolder {
        @NotNull
        public final EpisodeItemBinding binding;

        public EpisodeViewHolder(@NotNull EpisodeItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public EpisodeAdapter() {
        super(new ItemDiffCallback<>());
    }

    @Override
    public final void onBindViewHolder(EpisodeViewHolder holder, int position) {
        Episode episode = getItem(position);
        Intrinsics.checkNotNullExpressionValue(episode, "getItem(position)");
        EpisodeItemBinding binding = holder.binding;
        ImageView imageView = binding.imgPoster;
        Intrinsics.checkNotNullExpressionValue(imageView, "imgPoster");
        Episode.Info info = episode.getInfo();
        // A missing info block gives a null URL rather than an exception.
        String posterUrl = info != null ? info.getImage() : null;
        // Load the poster with a placeholder and error image
        ImageLoader imageLoader = Coil.imageLoader(imageView.getContext());
        Context context = imageView.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        ImageRequest.Builder request = new ImageRequest.Builder(context);
        request.data(posterUrl);
        request.target(imageView);
        // Placeholder and error use the same drawable, so a poster that is still loading looks the
        // same as one that failed; size(300, 200) asks Coil for that fixed size.
        request.placeholder(R.drawable.horiontal_poster);
        request.error(R.drawable.horiontal_poster);
        request.size(300, 200);
        imageLoader.enqueue(request.build());
        View view = binding.imgStatus;
        Intrinsics.checkNotNullExpressionValue(view, "imgStatus");
        // The badge shows only for the exact status "watched"; any other status hides it.
        view.setVisibility(Intrinsics.areEqual(episode.getWatchStatus(), "watched") ? View.VISIBLE : View.GONE);
        // Only the exact status "watching" gets a progress line: position,
        // AppUtils.progressDivider and duration joined by single spaces. Every other status,
        // including null, shows the duration alone.
        String line3 = Intrinsics.areEqual(episode.getWatchStatus(), "watching")
                ? EpisodeFormatter.formatPosition(episode.getLastPosition()) + " " + AppUtils.progressDivider(episode) + " " + EpisodeFormatter.formatDuration(episode)
                : EpisodeFormatter.formatDuration(episode);
        binding.txtLine1.setText(episode.getTitle());
        binding.txtLine2.setText("Season " + episode.getSeason() + ", Episode " + episode.getEpisodeNum());
        TextView textView = binding.txtLine3;
        Intrinsics.checkNotNullExpressionValue(textView, "txtLine3");
        AppUtils.setText(textView, line3);
        AppUtils.styleText(textView);
        // Listeners are set again on every bind and capture that bind's episode, so a recycled row
        // always reports the item it currently shows.
        binding.getRoot().setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && onFocusChanged != null) onFocusChanged.invoke(episode);
        });
        binding.getRoot().setOnClickListener(v -> {
            if (onItemClick != null) onItemClick.invoke(episode);
        });
        binding.getRoot().setOnLongClickListener(v -> {
            if (onItemLongClick != null) onItemLongClick.invoke(episode);
            // Returning true consumes the long press even when no callback is set, so Android does
            // not also deliver a click for it.
            return true;
        });
    }

    @Override
    public final EpisodeViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        Intrinsics.checkNotNullParameter(recyclerView, "parent");
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new EpisodeViewHolder(EpisodeItemBinding.inflate(AppUtils.layoutInflater(recyclerView), recyclerView, false));
    }
}
