/*
 * Builds the three alert dialogs used by the BIT screen: a seek-bar value picker, a delete
 * confirmation and a buy prompt. Each factory method only returns a created dialog, and the caller
 * must call show. Every positive action goes through a nullable callback, so passing null gives a
 * dialog whose OK button only dismisses. The nested view holder keeps the number label in step
 * with the seek bar.
 */
package com.renrivex.activities.bit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renrivex.R;

/**
 * Lint's InflateParams warning is silenced because the dialog layout is inflated with no parent
 * view.
 */
@SuppressLint("InflateParams")
public class BITDialogsFactory {

  /**
   * The callback receives the seek bar's progress as it stands when OK is pressed. There is no
   * cancel button, so dismissing the dialog in any other way sends nothing.
   */
  @NonNull
  public static AlertDialog getSeekValueDialog(@NonNull Context context,
                                               int defaultValue,
                                               @Nullable ValueApplyCallback valueApplyCallback) {
    View root = LayoutInflater.from(context)
        .inflate(R.layout.dialog_set_custom_time, null);
    SeekValueDialogViewHolder viewHolder = new SeekValueDialogViewHolder(root);
    viewHolder.bind(defaultValue);
    return new AlertDialog.Builder(context).setView(root)
        .setTitle(R.string.dialog_set_custom_time_title)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          if (valueApplyCallback != null) {
            valueApplyCallback.onValueApplied(viewHolder.seekBar.getProgress());
          }
        })
        .create();
  }

  /**
   * The negative button has no listener, so it only closes the dialog.
   */
  @NonNull
  public static AlertDialog getDeleteConfirmationDialog(@NonNull Context context,
                                                        @Nullable Runnable deleteRunnable) {
    return new AlertDialog.Builder(context).setTitle(R.string.dialog_delete_confirmation_title)
        .setMessage(R.string.dialog_delete_confirmation_message)
        .setNegativeButton(R.string.dialog_delete_confirmation_negative_button_text, null)
        .setPositiveButton(R.string.dialog_delete_confirmation_positive_button_text, (dialog, which) -> {
          if (deleteRunnable != null) {
            deleteRunnable.run();
          }
        })
        .create();
  }

  @NonNull
  public static AlertDialog getBuyDialog(@NonNull Context context,
                                         @Nullable Runnable buyRunnable) {
    return new AlertDialog.Builder(context).setTitle(R.string.dialog_buy_title)
        .setMessage(R.string.dialog_buy_message_1)
        .setNegativeButton(R.string.dialog_buy_negative_button_text, null)
        .setPositiveButton(R.string.dialog_buy_positive_button_text, (dialog, which) -> {
          if (buyRunnable != null) {
            buyRunnable.run();
          }
        })
        .create();
  }

  public interface ValueApplyCallback {
    void onValueApplied(int value);
  }

  static class SeekValueDialogViewHolder implements SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.dialog_set_custom_time_seek_bar)
    SeekBar seekBar;

    @BindView(R.id.dialog_set_custom_time_value)
    TextView valueView;

    SeekValueDialogViewHolder(@NonNull View rootView) {
      ButterKnife.bind(this, rootView);
    }

    /**
     * The progress and label are set before the listener is attached, so the starting value is
     * written once by hand. From then on, each progress change rewrites the label.
     */
    void bind(int progressValue) {
      seekBar.setProgress(progressValue);
      valueView.setText(String.valueOf(progressValue));
      seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      valueView.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
  }
}
