package com.solmerel.music.editor.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmerel.music.editor.R;

/**
 * description: Butter Knife 注入的 LauncherActivity 视图绑定。
 */
public class LauncherActivity_ViewBinding implements Unbinder {
  /**
   * Binds splash_container into the activity's field. findRequiredViewAsType is given the field name, which it
   * uses in its error text. unbind does nothing, so the field stays set.
   */
  public LauncherActivity_ViewBinding(LauncherActivity target, View source) {
    target.mSplashContainer = Utils.findRequiredViewAsType(source, R.id.splash_container, "field 'mSplashContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
  }
}
