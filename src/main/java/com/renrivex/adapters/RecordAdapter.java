/*
 * Binds a list of Record items to swipeable rows, newest modified first, and routes row gestures
 * to playback, renaming, sharing and deletion. The records list and the viewModels map share the
 * same Record keys: setNewList and deleteItem update both, and onBindViewHolder looks a row's view
 * model up by its record. Each view model carries an isDeleted flag that mirrors whether its row
 * is swiped open to reveal delete and undo buttons. Every bind attaches a fresh
 * ItemEventsListener. That listener turns clicks and swipe callbacks into flag changes, dialogs or
 * calls on the outer ClickListener. Opening one row first clears every other flag through undoAll.
 */
package com.renrivex.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrivex.R;
import com.renrivex.activities.PlayerActivity;
import com.renrivex.models.records.Record;
import com.common.helpers.RecordHelper;
import com.daimajia.swipe.SwipeLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

    /**
     * Negating Long.compare sorts by date descending: for dates 200 and 100, compare gives 1,
     * negated to -1, so the record dated 200 comes first.
     */
    private static final Comparator<Record> RECORDS_COMPARATOR = (first, second) -> {
        long firstDate = first.getDateModified();
        long secondDate = second.getDateModified();
        return -Long.compare(firstDate, secondDate);
    };

    private Context context;
    private List<Record> records;
    /**
     * Holds per-record swipe state keyed by Record, so the state outlives any one ViewHolder that
     * gets recycled; indexOf and map lookups both go through Record's equals and hashCode.
     */
    private Map<Record, RecordViewModel> viewModels;
    private FirebaseAnalytics analytics;

    public interface ClickListener extends DeleteEventListener, ShareClickListener {
    }

    private ClickListener listener;

    /**
     * Turns on analytics collection for the whole app instance, not only for this adapter, since
     * FirebaseAnalytics.getInstance returns a shared object.
     */
    public RecordAdapter(Context context, ClickListener listener) {
        this.context = context;
        this.listener = listener;
        records = new ArrayList<>();
        viewModels = new HashMap<>();
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setAnalyticsCollectionEnabled(true);
    }

    /**
     * Copies the list rather than keeping the caller's instance, then rebuilds every view model
     * from scratch, so any row left swiped open loses its pending-delete state.
     */
    public void setNewList(List<Record> list) {
        records.clear();
        records.addAll(list);

        Collections.sort(records, RECORDS_COMPARATOR);

        viewModels.clear();
        for (Record record : list) {
            viewModels.put(record, new RecordViewModel(record));
        }

        notifyDataSetChanged();
    }

    public void updateItem(Record record) {
        updateItem(record, null);
    }

    /**
     * Records not in the list are ignored; a non-null updateType travels as a payload so the
     * three-argument onBindViewHolder can adjust the row without a full rebind.
     */
    public void updateItem(Record record, UpdateType updateType) {
        int position = records.indexOf(record);
        if (position == -1) {
            return;
        }

        if (updateType == null) {
            notifyItemChanged(position);
        } else {
            notifyItemChanged(position, updateType);
        }
    }

    /**
     * notifyItemRangeChanged rebinds the rows that shift up, which matters because bind uses the
     * position for the fallback "record N" name.
     */
    public void deleteItem(Record record) {
        int position = records.indexOf(record);
        if (position == -1) {
            return;
        }

        records.remove(position);
        viewModels.remove(record);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, records.size());
    }

    /**
     * Clears every pending-delete flag and sends a DELETE_STATUS payload for each cleared row, so
     * visible rows animate closed.
     */
    private void undoAll() {
        for (RecordViewModel viewModel : viewModels.values()) {
            if (viewModel.isDeleted) {
                viewModel.isDeleted = false;
                updateItem(viewModel.record, UpdateType.DELETE_STATUS);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.record_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Relies on setNewList and deleteItem keeping the map in step with the list; a record
        // missing from the map would give bind a null view model.
        RecordViewModel viewModel = viewModels.get(records.get(position));
        holder.bind(viewModel, position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,
                                 int position,
                                 List<Object> payloads) {
        // Without payloads the call falls through to super, which runs the two-argument full bind;
        // with payloads only DELETE_STATUS is acted on, animating the swipe layout to match the
        // flag.
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // The cast holds because updateItem only ever passes UpdateType values as payloads.
            for (UpdateType updateType : (List<UpdateType>) (Object) payloads) {
                switch (updateType) {
                    case DELETE_STATUS:
                        holder.updateSwipeLayout(true);
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Detaches the listener so a recycled holder no longer drives the view model it last
        // showed.
        holder.unbind();
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // Snaps the reused swipe layout, without animation, to the state of the model currently
        // bound.
        holder.updateSwipeLayout(false);
        super.onViewAttachedToWindow(holder);
    }


    /**
     * isDeleted is true while the row is swiped open with its delete and undo buttons showing.
     */
    public static class RecordViewModel {
        private Record record;
        private boolean isDeleted;

        public RecordViewModel(Record record) {
            this.record = record;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RecordViewModel model;

        private View topLayout;
        private ImageButton shareButton;
        private TextView recordNameView;
        private TextView recordDurationView;
        private TextView dateView;
        private TextView monthView;
        private TextView deleteTextView;
        private TextView undoTextView;
        private View deleteButton;
        private View undoButton;
        /**
         * The listener attached by the latest bind; unbind needs this exact instance to remove it
         * from the SwipeLayout.
         */
        private ItemEventsListener eventsListener;

        private ViewHolder(View itemView) {
            super(itemView);

            topLayout = itemView.findViewById(R.id.record_root);
            shareButton = itemView.findViewById(R.id.button_share);
            recordNameView = itemView.findViewById(R.id.record_name);
            recordDurationView = itemView.findViewById(R.id.record_duration);
            dateView = itemView.findViewById(R.id.text_view_date);
            monthView = itemView.findViewById(R.id.text_view_month);
            deleteTextView = itemView.findViewById(R.id.item_delete_button_text);
            undoTextView = itemView.findViewById(R.id.item_undo_button_text);
            deleteButton = itemView.findViewById(R.id.item_delete_button);
            undoButton = itemView.findViewById(R.id.item_undo_button);

            ((SwipeLayout) this.itemView).addDrag(SwipeLayout.DragEdge.Left, itemView.findViewById(R.id.item_bottom_layout));

            //Setting typefaces
            Typeface semiBold = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-SemiBold.otf");
            // Both typefaces are loaded from assets each time a holder is created.
            Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");

            recordNameView.setTypeface(semiBold);
            recordDurationView.setTypeface(semiBold);
            dateView.setTypeface(regular);
            monthView.setTypeface(regular);
            deleteTextView.setTypeface(regular);
            undoTextView.setTypeface(regular);
        }

        @SuppressLint("SetTextI18n")
        private void bind(RecordViewModel viewModel, int position) {
            // Swipe listeners accumulate rather than replace one another, so the previous listener
            // must be removed before the next is added.
            unbind();

            this.model = viewModel;
            Record record = viewModel.record;

            String title = record.getTitle();
            String number = RecordHelper.getPhoneNumber(record.getFilepath());

            boolean hasPermissionContactRead =
                    ContextCompat.checkSelfPermission(itemView.getContext(),
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

            // The contact lookup runs only for a non-empty number with READ_CONTACTS granted; when
            // no contact matches, the number itself becomes the title.
            if (number != null && !number.isEmpty() && hasPermissionContactRead) {
                title = getContactNameByPhoneNumber(number, context);
                if (title.isEmpty()) {
                    title = number;
                }
            }

            // An empty title falls back to a one-based label, so position 0 shows "record 1".
            recordNameView.setText(title == null || title.isEmpty() ? "record " + (position + 1) : title);

            // The conversion truncates: 90,000 ms shows as 1 minute, and anything under 60,000 ms
            // shows as 0 minutes.
            long duration = TimeUnit.MINUTES.convert(record.getDuration(), TimeUnit.MILLISECONDS);
            recordDurationView.setText((record.getAlbum() != null ? record.getAlbum() + " - " : "") + duration + " minutes");

            // The date starts as the current time and is replaced only when readTime returns a
            // string, which is parsed as epoch milliseconds.
            Date date = new Date();
            String time = null;
            try {
                time = RecordHelper.readTime(record.getFilepath());
            } catch (RuntimeException e) {
                // falls back to the current date
            }
            if (time != null) {
                date.setTime(Long.parseLong(time));
            }
            dateView.setText(DateFormat.format("dd", date));
            monthView.setText(DateFormat.format("MMM", date));

            updateSwipeLayout(false);

            // Each bind creates a new listener bound to this view model, so events always act on
            // the record currently displayed.
            eventsListener = new ItemEventsListener(viewModel, this, RecordAdapter.this);
            addEventListener(eventsListener);
        }

        private void unbind() {
            removeEventListener(eventsListener);
        }


        private void addEventListener(ItemEventsListener listener) {
            topLayout.setOnClickListener(listener);
            shareButton.setOnClickListener(listener);
            deleteButton.setOnClickListener(listener);
            undoButton.setOnClickListener(listener);
            topLayout.setOnLongClickListener(listener);
            ((SwipeLayout) itemView).addSwipeListener(listener);
        }

        private void removeEventListener(ItemEventsListener listener) {
            topLayout.setOnClickListener(null);
            shareButton.setOnClickListener(null);
            deleteButton.setOnClickListener(null);
            undoButton.setOnClickListener(null);
            topLayout.setOnLongClickListener(null);
            ((SwipeLayout) itemView).removeSwipeListener(listener);
        }

        private void updateSwipeLayout(boolean animated) {
            // Posting defers the open or close until after layout, and model.isDeleted is read
            // when the runnable executes, not when it is posted.
            itemView.post(() -> {
                if (model.isDeleted) {
                    ((SwipeLayout) itemView).open(animated, false);
                } else {
                    ((SwipeLayout) itemView).close(animated, false);
                }
            });
        }

        /**
         * Returns the first matching row's DISPLAY_NAME from the phone lookup, or an empty string
         * when the cursor is null or empty; bind treats empty as "not found".
         */
        private String getContactNameByPhoneNumber(String phoneNumber, Context context) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
            String name = "";
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
            return name;
        }

        @SuppressLint("InflateParams")
        private void showChangeTitleDialog(Record r) {
            final Uri uri = r.getUri();
            final String filepath = r.getFilepath();
            final File f = new File(filepath);
            View dialogView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.edit_title, null, false);
            final EditText titleEditText = dialogView.findViewById(R.id.edit_text);
            titleEditText.setText(RecordHelper.getTitle(filepath));
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.enter_title))
                    .setView(dialogView)
                    .setPositiveButton("Done", (dialogInterface, which) -> {
                        // get the new title that was entered
                        String newTitle = titleEditText.getText().toString();
                        // After saving, the record's content entry is deleted and a media scan is
                        // broadcast so the file is indexed again with its new title, then the row
                        // is rebound.
                        r.setTitle(newTitle);
                        RecordHelper.setTitle(filepath, newTitle);
                        context.getContentResolver().delete(uri, null, null);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
                        updateItem(r);
                    })
                    .setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss())
                    .setNeutralButton("Delete rec", (dialogInterface, which) -> showDeleteDialog(r))
                    .create();
            dialog.show();
        }

        private void showDeleteDialog(Record r) {
            final Uri uri = r.getUri();
            final String filepath = r.getFilepath();
            new AlertDialog.Builder(context)
                    .setTitle("Delete")
                    .setMessage("Do you really want to delete the record?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                        // Confirming marks the record deleted, removes the file and its content
                        // entry, and drops the row directly, without going through the outer
                        // listener.
                        r.saveDeleted(context, true);
                        new File(filepath).delete();
                        context.getContentResolver().delete(uri, null, null);
                        deleteItem(r);
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }
    }

    /**
     * Payload type for partial rebinds; DELETE_STATUS means only the swipe state needs refreshing.
     */
    private enum UpdateType {
        DELETE_STATUS
    }

    /**
     * Logs a SELECT_CONTENT event using the view id's resource name as both item id and item name;
     * views without an id are not logged.
     */
    private void logButtonClick(View view) {
        int id = view.getId();
        if (id != View.NO_ID) {
            String name = view.getResources().getResourceName(id);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(name));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(name));
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * One instance per bind, tying a holder's views to a single view model and to the adapter's
     * shared listener and analytics.
     */
    private static class ItemEventsListener implements View.OnClickListener, View.OnLongClickListener, SwipeLayout.SwipeListener {

        private RecordViewModel model;
        private ViewHolder holder;
        private RecordAdapter adapter;

        public ItemEventsListener(RecordViewModel model, ViewHolder holder, RecordAdapter adapter) {
            this.model = model;
            this.holder = holder;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            final String filepath = model.record.getFilepath();
            final Uri uri = Uri.fromFile(new File(filepath));
            switch (view.getId()) {
                case R.id.record_root:
                    Intent intent = new Intent(view.getContext(), PlayerActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "audio/aac");
                    intent.putExtra("filename", filepath);
                    intent.putExtra("uri", model.record.getUri().toString());
                    view.getContext().startActivity(intent);
                    adapter.logButtonClick(view);
                    break;
                case R.id.item_undo_button:
                    // Undo clears the flag and animates the row closed directly, without a payload
                    // update.
                    model.isDeleted = false;
                    ((SwipeLayout) holder.itemView).close(true, false);
                    break;
                case R.id.item_delete_button:
                    // The adapter does not remove the row here; deletion is handed to the outer
                    // listener with the record.
                    model.isDeleted = false;
                    adapter.listener.onDelete(model.record);
                    break;
                case R.id.button_share:
                    adapter.logButtonClick(view);
                    adapter.listener.onShare(model.record);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            holder.showChangeTitleDialog(model.record);
            // Consumed, so the release after the long press does not also open the player.
            return true;
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // undoAll runs before the flag is set, so the only flag still set after an open is the
            // one for this row.
            adapter.undoAll();
            model.isDeleted = true;
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            // The flag is cleared when closing starts, so a rebind during the close animation
            // keeps the row closed.
            model.isDeleted = false;
        }

        @Override
        public void onClose(SwipeLayout layout) {

        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }
    }
}
