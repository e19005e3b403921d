/*
 * Reads the record's duration once in onCreate, then keeps two seek bars on one millisecond scale
 * from 0 to that duration, and the change listener holds the start at or below the end. Save turns
 * the chosen offsets into wall-clock times and hands the single file to SaveLastUtil.mergeFiles.
 * The output is named from the record's base name and both offsets.
 */
package com.renrivex.activities;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivex.R;
import com.renrivex.util.TimeFormatUtil;
import com.common.helpers.RecordHelper;
import com.common.helpers.SaveLastUtil;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Trims the record given by the "filename" extra: two seek bars in milliseconds pick the start and
 * the end, and Save writes that part as a new file beside the record and scans it.
 */
public class EditActivity extends AppCompatActivity {

    private File file;
    private long duration;
    private SeekBar startSeekBar;
    private SeekBar endSeekBar;
    private TextView startText;
    private TextView endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // getStringExtra gives null when the extra is absent, and new File(null) throws a
        // NullPointerException, so callers must pass "filename".
        file = new File(getIntent().getStringExtra("filename"));
        try {
            duration = RecordHelper.getDuration(file.getAbsolutePath());
        } catch (IOException e) {
            Toast.makeText(this, R.string.some_error_occurred, Toast.LENGTH_SHORT).show();
            // The return stops the rest of setup from running on an activity that is already
            // finishing.
            finish();
            return;
        }

        TextView durationText = findViewById(R.id.activity_edit_duration);
        durationText.setText(TimeFormatUtil.getDurationString(duration));
        startText = findViewById(R.id.activity_edit_start_time);
        endText = findViewById(R.id.activity_edit_end_time);
        startSeekBar = findViewById(R.id.activity_edit_start_seek_bar);
        endSeekBar = findViewById(R.id.activity_edit_end_seek_bar);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The start never passes the end: moving one bar past the other drags it along.
                if (seekBar == startSeekBar && progress > endSeekBar.getProgress()) {
                    // setProgress on the other bar fires this listener again for that bar; its own
                    // check then fails because the two values are now equal, so the chain stops
                    // after one extra call.
                    endSeekBar.setProgress(progress);
                } else if (seekBar == endSeekBar && progress < startSeekBar.getProgress()) {
                    startSeekBar.setProgress(progress);
                }
                updateTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Both bars count milliseconds, so a 90000 ms record gives progress values 0 to 90000.
        startSeekBar.setMax((int) duration);
        endSeekBar.setMax((int) duration);
        // The end starts at the full length and the start at 0, so the first window is the whole
        // record.
        endSeekBar.setProgress((int) duration);
        // The listeners are attached after the initial progress is set, so that setup does not run
        // the clamping.
        startSeekBar.setOnSeekBarChangeListener(listener);
        endSeekBar.setOnSeekBarChangeListener(listener);
        // Called by hand because no listener fired during setup.
        updateTimes();

        findViewById(R.id.activity_edit_save_button).setOnClickListener(v -> save());
    }

    private void updateTimes() {
        startText.setText(TimeFormatUtil.getDurationString(startSeekBar.getProgress()));
        endText.setText(TimeFormatUtil.getDurationString(endSeekBar.getProgress()));
    }

    /**
     * SaveLastUtil cuts by wall-clock time, and a record started at its last-modified time minus
     * its duration, so the offsets are moved onto that clock.
     */
    private void save() {
        long start = startSeekBar.getProgress();
        long end = endSeekBar.getProgress();
        // Example: a.m4a trimmed from 1000 to 4000 ms becomes a_1000-4000.m4a in the same folder,
        // and saving the same range again targets the same name.
        File output = new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName())
                + "_" + start + "-" + end + "." + FilenameUtils.getExtension(file.getName()));
        // Example: a file last modified at 100000 ms and 60000 ms long starts at 40000, so the
        // window 1000-4000 becomes 41000-44000.
        long fileStart = file.lastModified() - duration;
        // end > start is checked first, so an empty window never reaches mergeFiles; mergeFiles
        // also returns false when no sample begins inside the window.
        if (end > start && SaveLastUtil.mergeFiles(Collections.singletonList(file),
                fileStart + start, fileStart + end, output)) {
            // The scan lets media listings pick up the new file.
            MediaScannerConnection.scanFile(this, new String[]{output.getAbsolutePath()}, null, null);
            Toast.makeText(this, R.string.record_was_saved, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, R.string.some_error_occurred, Toast.LENGTH_SHORT).show();
        }
    }
}
