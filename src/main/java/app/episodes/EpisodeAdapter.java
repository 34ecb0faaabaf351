package app.episodes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;
import androidx.recyclerview.widget.v_2;

import clicks.ClickListener;

import com.welbera.androidiptv.views.IconView;
import com.welbera.dataprovider.models.Episode;
import com.phtvqd.qd.R;

import databinding.EpisodeItemBinding;

import diff.ItemDiffCallback;

import eb.p_2;

import focus.FocusChangeListener;

import format.EpisodeFormatter;

import k2.g_2;

import longclicks.LongClickListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import player.BaseViewHolder;

import qb.l_2;

import app.storage.AppUtils;

import text.StringBuilders;

/**
 * Each row's focus, click and long click listeners carry this adapter and the episode bound to
 * that row.
 */
public final class EpisodeAdapter extends v_2 {
    @Nullable
    public l_2<? super Episode, p_2> onFocusChanged;
    @Nullable
    public l_2<? super Episode, p_2> onItemClick;
    @Nullable
    public l_2<? super Episode, p_2> onItemLongClick;

    public final class EpisodeViewHolder extends BaseViewHolder {
        public static final int DEFAULT_STATE = 0;
        @NotNull
        public final EpisodeItemBinding binding;

        public EpisodeViewHolder(@NotNull EpisodeItemBinding binding) {
            super(binding.root);
            this.binding = binding;
        }
    }

    public EpisodeAdapter() {
        super(new ItemDiffCallback<>());
    }

    @Override
    public final void f(RecyclerView.b0_2 holder, int position) {
        EpisodeViewHolder episodeViewHolder = (EpisodeViewHolder) holder;
        Object item = i(position);
        rb.l_2.e(item, "getItem(position)");
        Episode episode = (Episode) item;
        EpisodeItemBinding binding = episodeViewHolder.binding;
        EpisodeAdapter episodeAdapter = this;
        ImageView imageView = binding.imgPoster;
        rb.l_2.e(imageView, "imgPoster");
        Episode.Info info = episode.getInfo();
        // Null when the episode has no info block. The load request is still built, so the poster
        // view is rebound on every bind.
        String posterUrl = info != null ? info.getImage() : null;
        // Load the poster with a placeholder and error image
        g_2 imageLoader = f_2.f(imageView, "context");
        Context context = imageView.getContext();
        rb.l_2.e(context, "context");
        u2.g_2.a_2 request = new u2.g_2.a_2(context);
        request.c = posterUrl;
        request.e(imageView);
        request.b(R.drawable.horiontal_poster);
        request.c(R.drawable.horiontal_poster);
        request.d(300, 200);
        imageLoader.a(request.a());
        View view = binding.imgStatus;
        rb.l_2.e(view, "imgStatus");
        // 0 is View.VISIBLE and 8 is View.GONE. The badge shows only for the exact status
        // "watched"; any other status hides it.
        view.setVisibility(rb.l_2.a(episode.getWatchStatus(), "watched") ? 0 : 8);
        // Only "watching" rows show position, divider and duration. Every other status shows the
        // duration alone.
        String line3 = rb.l_2.a(episode.getWatchStatus(), "watching")
                ? EpisodeFormatter.formatPosition(episode.getLastPosition()) + " " + AppUtils.progressDivider(episode) + " " + EpisodeFormatter.formatDuration(episode)
                : EpisodeFormatter.formatDuration(episode);
        binding.txtLine1.setText(episode.getTitle());
        // Season 2, episode 5 gives "Season 2, Episode 5".
        binding.txtLine2.setText(StringBuilders.create("Season ").append(episode.getSeason()).append(", Episode ").append(episode.getEpisodeNum()).toString());
        TextView textView = binding.txtLine3;
        rb.l_2.e(textView, "txtLine3");
        AppUtils.setText(textView, line3);
        TextView textView2 = binding.txtLine3;
        rb.l_2.e(textView2, "txtLine3");
        AppUtils.styleText(textView2);
        // Listeners are replaced on every bind, so a recycled holder never reports the episode it
        // showed before.
        binding.root.setOnFocusChangeListener(new FocusChangeListener(6, episodeAdapter, episode));
        binding.root.setOnClickListener(new ClickListener(9, episodeAdapter, episode));
        binding.root.setOnLongClickListener(new LongClickListener(episodeAdapter, episode, 2));
    }

    @Override
    public final RecyclerView.b0_2 g(RecyclerView recyclerView, int viewType) {
        rb.l_2.f(recyclerView, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself.
        View inflate = AppUtils.layoutInflater(recyclerView).inflate(R.layout.episode_item, recyclerView, false);
        int viewId = R.id.img_poster;
        ImageView imageView = (ImageView) b5.d_2.i(inflate, R.id.img_poster);
        if (imageView != null) {
            viewId = R.id.img_status;
            IconView iconView = (IconView) b5.d_2.i(inflate, R.id.img_status);
            if (iconView != null) {
                viewId = R.id.txt_line1;
                TextView textView = (TextView) b5.d_2.i(inflate, R.id.txt_line1);
                if (textView != null) {
                    viewId = R.id.txt_line2;
                    TextView textView2 = (TextView) b5.d_2.i(inflate, R.id.txt_line2);
                    if (textView2 != null) {
                        viewId = R.id.txt_line3;
                        TextView textView3 = (TextView) b5.d_2.i(inflate, R.id.txt_line3);
                        if (textView3 != null) {
                            return new EpisodeViewHolder(new EpisodeItemBinding((ConstraintLayout) inflate, imageView, iconView, textView, textView2, textView3));
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(viewId)));
    }
}
