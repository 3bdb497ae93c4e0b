/*
 * Shows the feedback screen: the top bar gets a title and a back button that finishes the
 * activity. The submit button's handler reads nothing from the form; it shows a long thank-you
 * toast and then finishes.
 */
package com.solmerel.music.editor.activity;

import android.view.View;
import android.widget.Toast;

import com.solmerel.music.editor.R;
import com.solmerel.music.editor.ViewIds;
import com.solmerel.music.editor.base.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;

public final class FeedbackActivity extends BaseActivity {

  private HashMap viewCache;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_feedback;
  }

  /**
   * Same lazy id-to-view cache as the other screens: a view is found on its first request, and an
   * id that finds nothing is searched again on each call.
   */
  public View findCachedView(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }

  @Override
  protected void init() {
    ((QMUITopBarLayout)this.findCachedView(ViewIds.topBar)).setTitle("给点建议");
    ((QMUITopBarLayout)this.findCachedView(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        FeedbackActivity.this.finish();
      }
    });
    this.findCachedView(ViewIds.submitButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        Toast.makeText(
                FeedbackActivity.this,
                "谢谢您的宝贵建议~",
                Toast.LENGTH_LONG
        ).show();
        FeedbackActivity.this.finish();
      }
    });
  }
}
