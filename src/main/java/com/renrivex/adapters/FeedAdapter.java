/*
 * Shows feed records as swipeable cards with play, seek, like, edit, share and delete controls in
 * a RecyclerView. setNewList sorts the records and builds one PostViewModel per record to hold the
 * card's UI state: playing, swiped open for deletion, and seek progress. ViewHolder copies a
 * model's record into the views and attaches a fresh ItemEventsListener, which changes the model
 * and reports actions to the ClickListener given to the constructor. Partial refreshes go through
 * updateItem with an UpdateType payload, so only the player or swipe state is redrawn. Starting
 * playback first stops every other playing card, and opening a swipe first closes every other open
 * one.
 */
package com.renrivex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrivex.R;
import com.renrivex.models.records.FeedRecord;
import com.renrivex.models.records.Record;
import com.renrivex.util.TimeFormatUtil;
import com.renrivex.views.FeedItemSeekBar;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    /**
     * Orders records by getDateModified with the newest first, which is why the comparison is
     * negated. Ties fall back to the SECONDARY_PRIORITY rank, and names not in the map get
     * Integer.MAX_VALUE so they sort after the listed ones. For example, "Welcome" (0) and
     * "Cloud_Upload" (4) with equal dates put Welcome first. The lambda reads the map only when it
     * is called, so the map is already initialised even though it is declared below.
     */
    private static final Comparator<Record> RECORDS_COMPARATOR = (lhs, rhs) -> {
        int byUpdateResult = -Long.compare(lhs.getDateModified(), rhs.getDateModified());
        if (byUpdateResult != 0) return byUpdateResult;
        return Integer.compare(
                FeedAdapter.SECONDARY_PRIORITY.containsKey(lhs.getRecordName()) ? FeedAdapter.SECONDARY_PRIORITY.get(lhs.getRecordName()) : Integer.MAX_VALUE,
                FeedAdapter.SECONDARY_PRIORITY.containsKey(rhs.getRecordName()) ? FeedAdapter.SECONDARY_PRIORITY.get(rhs.getRecordName()) : Integer.MAX_VALUE);
    };
    @SuppressLint("UseSparseArrays")
    private static final Map<String, Integer> SECONDARY_PRIORITY = new HashMap<String, Integer>() {{
        put("Welcome", 0);
        put("The_Feed", 1);
        put("Back_in_Time_Mode", 2);
        put("Calendar_Syc", 3);
        put("Cloud_Upload", 4);
    }};
    /**
     * Records in display order; adapter positions index straight into this list.
     */
    private List<Record> records;
    /**
     * Per-record UI state, kept here rather than in the holders so that it survives scrolling and
     * recycling.
     */
    private Map<Record, PostViewModel> viewModels;
    private ClickListener listener;

    public FeedAdapter(ClickListener listener) {
        this.listener = listener;
        records = new ArrayList<>();
        viewModels = new HashMap<>();
    }

    /**
     * The incoming elements are copied into the adapter's own list before sorting, so the caller's
     * list order is not touched. Every element is cast to FeedRecord, and any other Record type
     * throws ClassCastException. All view models are rebuilt, so play, progress and delete state
     * reset for every card.
     */
    public void setNewList(List<Record> newList) {
        records.clear();
        records.addAll(newList);
        Collections.sort(records, RECORDS_COMPARATOR);
        viewModels.clear();
        for (Record record : newList) {
            viewModels.put(record, new PostViewModel((FeedRecord) record));
        }
        notifyDataSetChanged();
    }

    public void updateItem(Record record) {
        updateItem(record, null);
    }

    /**
     * Records that are not in the list are ignored. A null updateType triggers a full rebind.
     * Otherwise the payload reaches the three-argument onBindViewHolder, which redraws only the
     * named part.
     */
    public void updateItem(Record record, UpdateType updateType) {
        int position = records.indexOf(record);
        if (position == -1) return;
        if (updateType == null) {
            notifyItemChanged(position);
        } else {
            notifyItemChanged(position, updateType);
        }
    }

    /**
     * Removes the record from both the list and the map, then rebinds the rows from index onward
     * so the cards that shifted up get their new positions.
     */
    public void deleteItem(Record record) {
        int index = records.indexOf(record);
        if (index == -1) return;
        records.remove(index);
        viewModels.remove(record);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, records.size());
    }

    /**
     * For each model still marked as playing, clears the flag and calls onPlay with the
     * now-stopped model so the listener can halt audio. It then redraws only the player controls.
     */
    private void stopAll() {
        for (PostViewModel model : viewModels.values()) {
            if (!model.isPlayed) continue;
            model.isPlayed = false;
            listener.onPlay(model);
            updateItem(model.record, UpdateType.PLAYER_STATUS);
        }
    }

    /**
     * Clears the pending-delete flag on each open card and animates it closed through a
     * DELETE_STATUS payload.
     */
    private void undoAll() {
        for (PostViewModel model : viewModels.values()) {
            if (!model.isDeleted) continue;
            model.isDeleted = false;
            updateItem(model.record, UpdateType.DELETE_STATUS);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.feed_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Full bind: looks up the model for this position's record, so viewModels must hold an
        // entry for every listed record.
        holder.bind(viewModels.get(records.get(position)));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // With no payload, super forwards to the two-argument onBindViewHolder for a full rebind.
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        // Several payloads can arrive together, and each one is cast to UpdateType and handled in
        // turn. Swipe changes animate here, unlike on bind or attach.
        for (Object object : payloads) {
            switch ((UpdateType) object) {
                case PLAYER_STATUS:
                    holder.updatePlayer();
                    break;
                case DELETE_STATUS:
                    holder.updateSwipeLayout(true);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Detaches the listener so a recycled holder stops reporting events for its previous
        // model.
        holder.unbind();
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // Snaps the swipe layout to the model's state without animation when a card scrolls back
        // into view.
        holder.updateSwipeLayout(false);
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Payloads for partial rebinding: PLAYER_STATUS redraws the play button, seek bar and time,
     * and DELETE_STATUS redraws the swipe state.
     */
    public enum UpdateType {
        PLAYER_STATUS,
        DELETE_STATUS
    }

    /**
     * Actions forwarded from a card; onDelete and onShare come from the extended interfaces.
     */
    public interface ClickListener extends DeleteEventListener, ShareClickListener {


        void onMore(PostViewModel post, View anchor);

        void onPlay(PostViewModel post);

        void onSeek(PostViewModel post);

        void onLike(FeedRecord feedRecord);

        void onToText(FeedRecord feedRecord);

        void onEditText(FeedRecord feedRecord);

        void onEdit(FeedRecord feedRecord);

        void onImageEdit(FeedRecord feedRecord);
    }

    /**
     * Created anew on each bind; it ties one model and holder together and handles clicks, seeks
     * and swipes for that card.
     */
    private static class ItemEventsListener implements View.OnClickListener,
            SeekBar.OnSeekBarChangeListener, SwipeLayout.SwipeListener {

        private PostViewModel model;
        private ViewHolder holder;
        private FeedAdapter adapter;

        public ItemEventsListener(PostViewModel model, ViewHolder holder, FeedAdapter adapter) {
            this.model = model;
            this.holder = holder;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.feed_item_play_button:
                    // stopAll runs before the toggle, while this model is still unplayed, so it
                    // stops only the other cards.
                    if (!model.isPlayed) {
                        adapter.stopAll();
                    }
                    model.isPlayed = !model.isPlayed;
                    holder.updatePlayer();
                    // The listener reads model.isPlayed to decide whether to start or stop.
                    adapter.listener.onPlay(model);
                    break;
                case R.id.feed_item_like_button:
                    // Saves the inverted favorite state, then shows whatever isFavorite returns
                    // afterwards.
                    model.record.saveFavorite(view.getContext(), !model.record.isFavorite());
                    holder.likeButton.setSelected(model.record.isFavorite());
                    adapter.listener.onLike(model.record);
                    break;
                case R.id.feed_item_to_text_button:
                    adapter.listener.onToText(model.record);
                    break;
                case R.id.feed_item_edit_text_button:
                case R.id.feed_item_note_view:
                    adapter.listener.onEditText(model.record);
                    break;
                case R.id.feed_item_author_name:
                    adapter.listener.onEdit(model.record);
                    break;
                case R.id.feed_item_author_avatar:
                    adapter.listener.onImageEdit(model.record);
                    break;
                // Clears the pending delete and animates the front of the card back over the
                // delete and undo buttons.
                case R.id.feed_item_undo_button:
                    model.isDeleted = false;
                    holder.swipeLayout.close(true, false);
                    break;
                case R.id.feed_item_delete_button:
                    // The flag is cleared before onDelete so the model does not stay open if the
                    // card is kept.
                    model.isDeleted = false;
                    adapter.listener.onDelete(model.record);
                    break;
                case R.id.feed_item_more_button:
                    adapter.listener.onMore(model, view);
                    break;
                case R.id.feed_item_share_button:
                    adapter.listener.onShare(model.record);
                    break;
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // updatePlayer calls setProgress, which fires this callback with fromUser false;
            // returning here stops that from echoing back as a seek.
            if (!fromUser) return;
            model.playProgress = progress;
            // Progress is treated as thousandths of the duration. For example, duration 60000 and
            // progress 250 give 60000 × 0.25 = 15000, which is then formatted.
            holder.playTimeView.setText(
                    TimeFormatUtil.getDurationString((long) (model.record.getDuration() * ((double) progress / 1000))));
            adapter.listener.onSeek(model);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {

        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // Closes every other open card first; this model is not yet flagged, so undoAll skips
            // it.
            adapter.undoAll();
            model.isDeleted = true;
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            // The flag clears as soon as closing starts, so a rebind during the animation does not
            // reopen the card.
            model.isDeleted = false;
        }

        @Override
        public void onClose(SwipeLayout layout) {
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            // Any drag movement stops this card's playback. The early return keeps onPlay to one
            // call across the many offset updates a drag produces.
            if (!model.isPlayed) return;
            model.isPlayed = false;
            holder.playButton.setSelected(false);
            adapter.listener.onPlay(model);
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }

    /**
     * An inner class, so bind can hand FeedAdapter.this to the listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private SwipeLayout swipeLayout;
        private ImageView imageView;
        private TextView authorView;
        private TextView timeView;
        private TextView placeView;
        private TextView textView;
        private TextView playTimeView;
        private TextView durationView;
        private View likeButton;
        private View playButton;
        private View editTextButton;
        private View shareButton;
        private View toTextButton;
        private View moreButton;
        private View deleteButton;
        private View undoButton;
        private FeedItemSeekBar seekBar;

        private PostViewModel model;
        private ItemEventsListener eventsListener;

        private ViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.feed_item_swipe_layout);
            imageView = itemView.findViewById(R.id.feed_item_author_avatar);
            authorView = itemView.findViewById(R.id.feed_item_author_name);
            timeView = itemView.findViewById(R.id.feed_item_time_view);
            placeView = itemView.findViewById(R.id.feed_item_place_view);
            textView = itemView.findViewById(R.id.feed_item_note_view);
            playTimeView = itemView.findViewById(R.id.feed_item_play_time);
            durationView = itemView.findViewById(R.id.feed_item_duration);
            likeButton = itemView.findViewById(R.id.feed_item_like_button);
            playButton = itemView.findViewById(R.id.feed_item_play_button);
            editTextButton = itemView.findViewById(R.id.feed_item_edit_text_button);
            shareButton = itemView.findViewById(R.id.feed_item_share_button);
            toTextButton = itemView.findViewById(R.id.feed_item_to_text_button);
            moreButton = itemView.findViewById(R.id.feed_item_more_button);
            deleteButton = itemView.findViewById(R.id.feed_item_delete_button);
            undoButton = itemView.findViewById(R.id.feed_item_undo_button);
            seekBar = itemView.findViewById(R.id.feed_item_seek_bar);
        }

        /**
         * Unbinding first removes the previous listener before a new one is attached.
         */
        private void bind(PostViewModel model) {
            unbind();
            this.model = model;
            FeedRecord record = model.record;
            this.authorView.setText(record.getTitle());
            this.timeView.setText(TimeFormatUtil.getTimeAgoString(this.timeView.getContext(), record.getDate()));
            this.placeView.setText(record.getPlaceName());
            this.textView.setText(record.getText());
            this.durationView.setText(TimeFormatUtil.getDurationString(record.getDuration()));
            // The note view is hidden entirely when the record has no text.
            this.textView.setVisibility(record.getText() == null ? View.GONE : View.VISIBLE);
            this.likeButton.setSelected(record.isFavorite());
            // For FEED records the to-text button is hidden but keeps its space, and
            // addEventListener gives it no click listener.
            this.toTextButton.setVisibility(record.getType() == Record.RecordType.FEED ? View.INVISIBLE : View.VISIBLE);
            updatePlayer();
            // An avatar id other than null or -1 loads a MediaStore micro thumbnail, falling back
            // to the placeholder when none is returned. Without an id, an icon is picked by record
            // type.
            Long id = record.getAvatarId();
            if (id != null && id != -1) {
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        imageView.getContext().getContentResolver(), id,
                        MediaStore.Images.Thumbnails.MICRO_KIND,
                        null);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageDrawable(
                            ContextCompat.getDrawable(imageView.getContext(), R.drawable.feed_item_avatar_placeholder));
                }
            } else {
                int res;
                switch (record.getType()) {
                    case CAll:
                        res = R.drawable.feed_item_avatar_call;
                        break;
                    case CALENDAR:
                        res = R.drawable.feed_item_avatar_calendar;
                        break;
                    case FEED:
                        res = R.drawable.feed_item_avatar_app;
                        break;
                    case WATCH:
                        res = R.drawable.feed_item_avatar_watch;
                        break;
                    default:
                        res = R.drawable.feed_item_avatar_placeholder;
                        break;
                }
                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), res));
            }
            // Restores the model's swipe state instantly.
            updateSwipeLayout(false);
            // A new listener per bind, so events always refer to the model currently shown.
            eventsListener = new ItemEventsListener(model, this, FeedAdapter.this);
            addEventListener(eventsListener, record.getType());
        }

        private void unbind() {
            removeEventListener(eventsListener);
        }

        /**
         * Swipe listeners are added rather than set, which is why removeEventListener has to
         * remove this exact instance later.
         */
        private void addEventListener(ItemEventsListener listener, Record.RecordType recordType) {
            this.authorView.setOnClickListener(listener);
            this.textView.setOnClickListener(listener);
            this.undoButton.setOnClickListener(listener);
            this.deleteButton.setOnClickListener(listener);
            this.moreButton.setOnClickListener(listener);
            this.likeButton.setOnClickListener(listener);
            this.playButton.setOnClickListener(listener);
            this.editTextButton.setOnClickListener(listener);
            if (recordType != Record.RecordType.FEED) {
                this.toTextButton.setOnClickListener(listener);
            }
            this.shareButton.setOnClickListener(listener);
            this.imageView.setOnClickListener(listener);
            this.seekBar.setOnSeekBarChangeListener(listener);
            this.swipeLayout.addSwipeListener(listener);
        }

        /**
         * Click and seek listeners are simply cleared. The swipe listener is removed only when one
         * exists, because on the first bind eventsListener is still null.
         */
        private void removeEventListener(ItemEventsListener listener) {
            this.authorView.setOnClickListener(null);
            this.textView.setOnClickListener(null);
            this.undoButton.setOnClickListener(null);
            this.deleteButton.setOnClickListener(null);
            this.moreButton.setOnClickListener(null);
            this.likeButton.setOnClickListener(null);
            this.playButton.setOnClickListener(null);
            this.editTextButton.setOnClickListener(null);
            this.toTextButton.setOnClickListener(null);
            this.shareButton.setOnClickListener(null);
            this.imageView.setOnClickListener(null);
            this.seekBar.setOnSeekBarChangeListener(null);
            if (listener != null) {
                this.swipeLayout.removeSwipeListener(listener);
            }
        }

        /**
         * Posted so that it runs after the layout pass, reading model.isDeleted when it runs.
         * smooth chooses between an animated and an instant change.
         */
        private void updateSwipeLayout(boolean smooth) {
            swipeLayout.post(() -> {
                if (model.isDeleted) {
                    swipeLayout.open(smooth, false);
                } else {
                    swipeLayout.close(smooth, false);
                }
            });
        }

        /**
         * Same thousandths scaling as onProgressChanged, so the time label matches the seek bar
         * position.
         */
        private void updatePlayer() {
            playButton.setSelected(model.isPlayed);
            seekBar.setProgress(model.playProgress);
            playTimeView.setText(TimeFormatUtil.getDurationString((long) (model.record.getDuration() * ((double) model.playProgress / 1000))));
        }
    }

    /**
     * UI state for one card. isDeleted means the card is swiped open with delete and undo showing,
     * not that the record is gone.
     */
    public static class PostViewModel {

        private FeedRecord record;
        private boolean isPlayed;
        private boolean isDeleted;
        private int playProgress;

        public PostViewModel(FeedRecord record) {
            this.record = record;
            this.isPlayed = false;
            this.playProgress = 0;
        }

        public FeedRecord getRecord() {
            return record;
        }

        public boolean isPlayed() {
            return isPlayed;
        }

        /**
         * Only clears the flag; the card shows the change on its next full bind or PLAYER_STATUS
         * update.
         */
        public void stopPlayer() {
            this.isPlayed = false;
        }

        public int getPlayProgress() {
            return playProgress;
        }

        public void setPlayProgress(int playProgress) {
            this.playProgress = playProgress;
        }

        /**
         * Like stopPlayer, this changes no views by itself.
         */
        public void setDeleted(boolean deleted) {
            this.isDeleted = deleted;
        }
    }
}
