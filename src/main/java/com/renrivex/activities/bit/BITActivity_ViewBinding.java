/*
 * Binds BITActivity's annotated fields to views in a layout and connects each clickable view to
 * its handler method. unbind reverses this. The constructor looks up each required view by id,
 * throws if it is missing or of the wrong type, stores it in the activity, and keeps its own
 * reference to every view that received a listener. unbind later uses those references to detach
 * the listeners. Binding and unbinding must each happen only once, in that order.
 */
package com.renrivex.activities.bit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renrivex.R;
import com.renrivex.activities.bit.views.DatePicker;
import com.renrivex.activities.bit.views.SeekWheel;
import com.renrivex.activities.bit.views.TimePicker;

public class BITActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind. A second unbind finds it null and throws.
   */
  private BITActivity target;

  /**
   * Views that carry listeners. They are kept so that unbind can remove the listeners even after
   * the activity's fields are cleared.
   */
  private View tvModeSwitchView;
  private View rlPlayerButtonView;
  private View generateFeedView;
  private View rightArrowView;
  private View leftButtonView;
  private View middleButtonView;
  private View rightButtonView;

  @UiThread
  public BITActivity_ViewBinding(BITActivity target) {
    // With no explicit root, views are searched under the window's decor view, which covers the
    // whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BITActivity_ViewBinding(final BITActivity target, View source) {
    this.target = target;

    View view;
    // The string argument only describes the field or method in the exception thrown when the id
    // is not found.
    target.rlRoot = Utils.findRequiredView(source, R.id.rl_root, "field 'rlRoot'");
    target.tvHeader = Utils.findRequiredViewAsType(source, R.id.tv_header, "field 'tvHeader'", TextView.class);
    // One lookup serves both the tvModeSwitch field and its click handler, so the view is fetched
    // once and then cast.
    view = Utils.findRequiredView(source, R.id.tv_mode_switch, "field 'tvModeSwitch' and method 'onModeSwitchClick'");
    target.tvModeSwitch = Utils.castView(view, R.id.tv_mode_switch, "field 'tvModeSwitch'", TextView.class);
    tvModeSwitchView = view;
    // The debouncing listener ignores rapid repeat clicks, so a double tap does not send two
    // mode-switch requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onModeSwitchClick();
      }
    });
    target.tvHintPrimary = Utils.findRequiredViewAsType(source, R.id.tv_hint_primary, "field 'tvHintPrimary'", TextView.class);
    target.tvMiddleButton = Utils.findRequiredViewAsType(source, R.id.tv_middle_button_text, "field 'tvMiddleButton'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_player_button, "field 'rlPlayerButton' and method 'onPlayerButtonClick'");
    target.rlPlayerButton = view;
    rlPlayerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayerButtonClick();
      }
    });
    target.ivPlayerImage = Utils.findRequiredViewAsType(source, R.id.iv_player_image, "field 'ivPlayerImage'", ImageView.class);
    target.swRing = Utils.findRequiredViewAsType(source, R.id.sw_ring, "field 'swRing'", SeekWheel.class);
    target.dpDatePicker = Utils.findRequiredViewAsType(source, R.id.dp_date_picker, "field 'dpDatePicker'", DatePicker.class);
    target.tpTimePicker = Utils.findRequiredViewAsType(source, R.id.tp_time_picker, "field 'tpTimePicker'", TimePicker.class);
    // This view and the ones below only have handlers, not fields, so only the local reference is
    // kept.
    view = Utils.findRequiredView(source, R.id.tv_generate_feed, "method 'onGenerateFeedClick'");
    generateFeedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGenerateFeedClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_right_arrow, "method 'goToMainScreen'");
    rightArrowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToMainScreen();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_left_button, "method 'onLeftButtonClick'");
    leftButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLeftButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_middle_button, "method 'onMiddleButtonClick' and method 'onMiddleButtonLongClick'");
    middleButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMiddleButtonClick(p0);
      }
    });
    // The long click uses a plain listener with no debouncing. It returns the handler's result,
    // which decides whether the press is consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onMiddleButtonLongClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_right_button, "method 'onRightButtonClick'");
    rightButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRightButtonClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BITActivity target = this.target;
    // Guards against a second unbind, since every reference below would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlRoot = null;
    target.tvHeader = null;
    target.tvModeSwitch = null;
    target.tvHintPrimary = null;
    target.tvMiddleButton = null;
    target.rlPlayerButton = null;
    target.ivPlayerImage = null;
    target.swRing = null;
    target.dpDatePicker = null;
    target.tpTimePicker = null;

    // Listeners are removed so the views no longer hold this binding, which in turn references the
    // activity.
    tvModeSwitchView.setOnClickListener(null);
    tvModeSwitchView = null;
    rlPlayerButtonView.setOnClickListener(null);
    rlPlayerButtonView = null;
    generateFeedView.setOnClickListener(null);
    generateFeedView = null;
    rightArrowView.setOnClickListener(null);
    rightArrowView = null;
    leftButtonView.setOnClickListener(null);
    leftButtonView = null;
    // The middle button has both listeners, and both must be cleared.
    middleButtonView.setOnClickListener(null);
    middleButtonView.setOnLongClickListener(null);
    middleButtonView = null;
    rightButtonView.setOnClickListener(null);
    rightButtonView = null;
  }
}
