/*
 * Fills the about screen when the base activity calls init. The top bar gets a title and a back
 * button that acts like the system back key. Three text views get a fixed version label, the
 * customer-service QQ number from AppInfo and the service hours, all looked up in the layout from
 * getLayoutId.
 */
package com.solmerel.music.editor.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.solmerel.music.editor.R;
import com.solmerel.music.editor.ViewIds;
import com.solmerel.music.editor.base.BaseActivity;
import com.solmerel.music.editor.data.AppInfo;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;

public final class AboutUsActivity extends BaseActivity {

  private HashMap viewCache;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_about_us;
  }

  /**
   * Finds a view on first request and keeps it in a map keyed by id. A null result is stored too,
   * but get then returns null, so the lookup is repeated on the next call.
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
  @SuppressLint("SetTextI18n")
  protected void init() {
    ((QMUITopBarLayout)this.findCachedView(ViewIds.topBar)).setTitle("关于我们");
    ((QMUITopBarLayout)this.findCachedView(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        AboutUsActivity.this.onBackPressed();
      }
    });
    ((TextView)this.findCachedView(ViewIds.tvAppVersion)).setText("V1.1");
    ((TextView)this.findCachedView(ViewIds.tvCustomerService)).setText("客服QQ: " + AppInfo.customerQq);
    ((TextView)this.findCachedView(ViewIds.tvServiceDes)).setText("客服工作时间：工作日9:00-12:00,14:00-18:00。\n非工作日或者节假日时间可以qq留言，客服小姐姐看到消息后会第一时间为您解决处理哦！");
  }
}
