/*
 * Hosts the screen where a shared date/time value is picked and played back, and forwards button
 * actions to a BITViewModel that holds the mode, track list, messages and middle-button value.
 * onCreate wires every widget to the same time LiveData and then observes the view model and the
 * BITPlayer. Each observer redraws one part of the UI. Button handlers do no work themselves: they
 * only ask the view model or the player to act, and the results return through those observers. A
 * fast leftward fling, the back key and the right arrow all close the screen with the same
 * slide-out animation.
 */
package com.renrivex.activities.bit;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.renrivex.R;
import com.renrivex.activities.PurchaseActivity;
import com.renrivex.activities.SpecialOfferActivity;
import com.renrivex.activities.bit.models.TrackList;
import com.renrivex.activities.bit.views.DatePicker;
import com.renrivex.activities.bit.views.SeekWheel;
import com.renrivex.activities.bit.views.TimePicker;
import com.renrivex.activities.tutorial.BITTutorialActivity;
import com.common.recoders.MobileAudioRecorder;

import java.util.Calendar;

/**
 * It represents the main activities - back in time, delete, save
 */
public class BITActivity extends AppCompatActivity {

  /**
   * Fling speed in pixels per second that the horizontal part of a fling must exceed before it
   * counts as a swipe.
   */
  private static final float MIN_HORIZONTAL_SWIPE_VALUE = 3000;

  /**
   * Closes the activity on a fast, mostly horizontal fling to the left. For example, velocityX
   * -4000 and velocityY 1000 gives 4000 > 3000 and 4000 > 1000, and the value is negative, so the
   * screen finishes. A fling of +4000 to the right passes both checks but does nothing. The
   * listener returns true for every fling, whether or not it acted.
   */
  private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onFling(MotionEvent e1,
                           MotionEvent e2,
                           float velocityX,
                           float velocityY) {

      float absVelx = Math.abs(velocityX);
      float absVely = Math.abs(velocityY);

      if (absVelx > MIN_HORIZONTAL_SWIPE_VALUE && absVelx > absVely) {
        if (velocityX < 0) {
          BITActivity.this.finish();
          overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
      }
      return true;
    }
  };
  private GestureDetectorCompat gestureDetector;

  private BITPlayer player;
  private BITViewModel viewModel;

  @BindView(R.id.rl_root)
  protected View rlRoot;
  @BindView(R.id.tv_header)
  protected TextView tvHeader;
  @BindView(R.id.tv_mode_switch)
  protected TextView tvModeSwitch;
  @BindView(R.id.tv_hint_primary)
  protected TextView tvHintPrimary;
  @BindView(R.id.tv_middle_button_text)
  protected TextView tvMiddleButton;
  @BindView(R.id.rl_player_button)
  protected View rlPlayerButton;
  @BindView(R.id.iv_player_image)
  protected ImageView ivPlayerImage;
  @BindView(R.id.sw_ring)
  protected SeekWheel swRing;
  @BindView(R.id.dp_date_picker)
  protected DatePicker dpDatePicker;
  @BindView(R.id.tp_time_picker)
  protected TimePicker tpTimePicker;

  public static final String KEY_BUY_BUTTON_CLICK_COUNT = "pressedBuy";

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Starts the tutorial on top without stopping here, so this activity is still fully built
    // underneath it.
    if (!BITTutorialActivity.wasShown(this)) {
      startActivity(new Intent(this, BITTutorialActivity.class));
    }
    MobileAudioRecorder recorder = MobileAudioRecorder.getInstance();
    if (recorder.isRecording()) {
      recorder.restartMicRecording(this);
    }
    setContentView(R.layout.activity_bit);
    // Must come after setContentView, because the binding looks views up in the inflated layout
    // and throws if a required view is missing.
    ButterKnife.bind(this);
    player = new BITPlayer(this, getLifecycle());
    gestureDetector = new GestureDetectorCompat(this, gestureListener);
    viewModel = ViewModelProviders.of(this)
        .get(BITViewModel.class);
    // The ring, time picker and date picker all get this one LiveData instance, so a change made
    // in any of them is seen by the other two. Each widget calls requestTrackList when the user
    // releases it.
    MutableLiveData<Calendar> timeLiveData = viewModel.timeLiveData();
    swRing.setTimeLiveData(timeLiveData);
    swRing.setReleaseListener(viewModel::requestTrackList);
    tpTimePicker.setTimeLiveData(this, timeLiveData);
    tpTimePicker.setReleaseListener(viewModel::requestTrackList);
    dpDatePicker.setTimeLiveData(this, timeLiveData);
    dpDatePicker.setReleaseListener(viewModel::requestTrackList);
    player.stateLiveData()
        .observe(this, this::updatePlayerUI);
    viewModel.modeLiveData()
        .observe(this, this::switchMode);
    viewModel.trackListLiveData()
        .observe(this, this::updateTrackList);
    viewModel.messageLiveData()
        .observe(this, this::showMessage);
    viewModel.middleButtonValueLiveData()
        .observe(this, this::updateMiddleButtonValue);
    // The view model calls this handler back. showBuyDialog moves its work onto the UI thread, so
    // the handler may be called from any thread.
    viewModel.setBuyDialogHandler(this::showBuyDialog);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.left_in, R.anim.left_out);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every touch goes to the fling detector first. Its result is ignored, and the return value
    // comes from the default handling.
    this.gestureDetector.onTouchEvent(event);
    return super.onTouchEvent(event);
  }

  /**
   * A null track list pauses the player and disables the player controls. A non-null list is
   * loaded and starts playing right away.
   */
  private void updateTrackList(@Nullable TrackList trackList) {
    boolean tracksAreAvailable = trackList != null;
    if (tracksAreAvailable) {
      player.load(trackList);
      player.play();
    } else {
      player.pause();
    }
    enablePlayerUI(tracksAreAvailable);
  }

  /**
   * The switch label always names the other mode, the one a tap would switch to.
   */
  private void switchMode(@NonNull BITViewModel.Mode mode) {
    switch (mode) {
      case DELETE:
        tvHeader.setText(R.string.delete_mode);
        tvModeSwitch.setText(R.string.save_mode);
        tvHintPrimary.setText(R.string.delete_the_last);
        break;
      case SAVE:
        tvHeader.setText(getString(R.string.back_in_time));
        tvModeSwitch.setText(R.string.delete_mode);
        tvHintPrimary.setText(getString(R.string.save_the_last));
        break;
    }
  }

  /**
   * RESUMED shows the pause icon and spins the ring; PAUSED shows the play icon and stops the
   * spin. Null states are ignored.
   */
  private void updatePlayerUI(@Nullable BITPlayer.State state) {
    if (state == null) {
      return;
    }
    switch (state) {
      case RESUMED:
        ivPlayerImage.setImageResource(R.drawable.pause);
        swRing.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_loop));
        break;
      case PAUSED:
        ivPlayerImage.setImageResource(R.drawable.play);
        swRing.clearAnimation();
        break;
    }
  }

  /**
   * Null updates are skipped, so the last shown number stays on the button.
   */
  private void updateMiddleButtonValue(@Nullable Integer value) {
    if (value != null) {
      tvMiddleButton.setText(String.valueOf(value));
    }
  }

  private void enablePlayerUI(boolean enable) {
    rlPlayerButton.setEnabled(enable);
    tpTimePicker.viewAsDisabled(!enable);
  }

  private void showMessage(@Nullable String message) {
    if (message != null) {
      Snackbar.make(rlRoot, message, Snackbar.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * Reads the stored buy-click count, which defaults to 0 when it was never saved. Nothing here
   * increments it. A count of 3, 5 or 7 opens SpecialOfferActivity directly. Any other count, such
   * as 0 or 4, shows the buy dialog, and its positive button opens PurchaseActivity.
   */
  private void showBuyDialog() {
    runOnUiThread(() -> {
      SharedPreferences sharedPreferences = getApplicationContext()
          .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
      int clickCount = sharedPreferences.getInt(KEY_BUY_BUTTON_CLICK_COUNT, 0);
      Intent intent;
      switch (clickCount) {
        case 3:
        case 5:
        case 7:
          intent = new Intent(this, SpecialOfferActivity.class);
          startActivity(intent);
          break;
        default:
          BITDialogsFactory.getBuyDialog(this, () -> {
            Intent intent1 = new Intent(this, PurchaseActivity.class);
            startActivity(intent1);
          })
              .show();
          break;
      }
    });
  }

  @OnClick(R.id.tv_mode_switch)
  protected void onModeSwitchClick() {
    viewModel.requestModeSwitch();
  }

  @OnClick(R.id.tv_generate_feed)
  protected void onGenerateFeedClick() {
    viewModel.requestFeedGeneration();
  }

  @OnClick(R.id.iv_right_arrow)
  protected void goToMainScreen() {
    finish();
    overridePendingTransition(R.anim.left_in, R.anim.left_out);
  }

  @OnClick(R.id.rl_left_button)
  protected void onLeftButtonClick(View v) {
    v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_scale));
    viewModel.requestFromButton(BITViewModel.ButtonPosition.LEFT);
  }

  /**
   * In DELETE mode the MIDDLE request is sent only after the user confirms the dialog. In SAVE
   * mode it is sent at once. A null mode means the view model was never given one, and this
   * throws.
   */
  @OnClick(R.id.rl_middle_button)
  protected void onMiddleButtonClick(View v) {
    v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_scale));
    BITViewModel.Mode mode = viewModel.modeLiveData()
        .getValue();
    if (mode == null) {
      throw new RuntimeException("Current mode is null");
    }
    switch (mode) {
      case DELETE:
        BITDialogsFactory.getDeleteConfirmationDialog(this, () -> viewModel.requestFromButton(BITViewModel.ButtonPosition.MIDDLE))
            .show();
        break;
      case SAVE:
        viewModel.requestFromButton(BITViewModel.ButtonPosition.MIDDLE);
        break;
    }
  }

  /**
   * Opens the value dialog seeded with the current middle-button value, and passes the chosen
   * value to the view model. Returning true consumes the long press so that a normal click is not
   * also fired.
   */
  @OnLongClick(R.id.rl_middle_button)
  protected boolean onMiddleButtonLongClick(View v) {
    v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_scale));
    Integer currentValue = viewModel.middleButtonValueLiveData()
        .getValue();
    if (currentValue == null) {
      throw new RuntimeException("No default middle button value");
    }
    BITDialogsFactory.getSeekValueDialog(this, currentValue, newValue -> viewModel
        .requestNewMiddleButtonValue(newValue))
        .show();
    return true;
  }

  @OnClick(R.id.rl_right_button)
  protected void onRightButtonClick(View v) {
    v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_scale));
    viewModel.requestFromButton(BITViewModel.ButtonPosition.RIGHT);
  }

  /**
   * Toggles playback based on the current player state. Before any state exists, the tap does
   * nothing.
   */
  @OnClick(R.id.rl_player_button)
  protected void onPlayerButtonClick() {
    BITPlayer.State state = player.stateLiveData()
        .getValue();
    if (state != null) {
      switch (state) {
        case RESUMED:
          player.pause();
          break;
        case PAUSED:
          player.play();
          break;
      }
    }
  }
}
