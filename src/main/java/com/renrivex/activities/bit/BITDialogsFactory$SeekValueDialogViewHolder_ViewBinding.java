/*
 * Binds the dialog view holder's seekBar and valueView fields to their views in the inflated
 * dialog layout. The constructor throws if either id is missing or has the wrong type. These views
 * carry no listeners, so unbind only clears the two fields. A second call to unbind throws.
 */
package com.renrivex.activities.bit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renrivex.R;

public class BITDialogsFactory$SeekValueDialogViewHolder_ViewBinding implements Unbinder {
  private BITDialogsFactory.SeekValueDialogViewHolder target;

  @UiThread
  public BITDialogsFactory$SeekValueDialogViewHolder_ViewBinding(BITDialogsFactory.SeekValueDialogViewHolder target,
      View source) {
    this.target = target;

    target.seekBar = Utils.findRequiredViewAsType(source, R.id.dialog_set_custom_time_seek_bar, "field 'seekBar'", SeekBar.class);
    target.valueView = Utils.findRequiredViewAsType(source, R.id.dialog_set_custom_time_value, "field 'valueView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BITDialogsFactory.SeekValueDialogViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.seekBar = null;
    target.valueView = null;
  }
}
