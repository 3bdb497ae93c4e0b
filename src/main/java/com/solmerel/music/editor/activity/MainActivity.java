/*
 * Home screen of the editing tools. Each button either opens a tool screen directly or launches
 * the media picker with a request code, and the picker result is routed by that code to a tool
 * screen or to an in-place FFmpeg audio extraction. pendingAction carries a choice across the
 * permission request and is replayed from onResumeAction. The extraction writes to the cache
 * folder, and its subscriber is kept so onDestroy can dispose it. A banner ad is loaded into
 * adContainer during init.
 */
package com.solmerel.music.editor.activity;

import android.Manifest;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.solmerel.music.editor.App;
import com.solmerel.music.editor.R;
import com.solmerel.music.editor.ViewIds;
import com.solmerel.music.editor.base.AdActivity;
import com.solmerel.music.editor.loginAndVip.ui.MineActivity;
import com.solmerel.music.editor.util.FileUtils;
import com.solmerel.music.editor.util.MediaUtils;
import com.solmerel.music.editor.util.PermissionUtils;
import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.result.contract.MediaPickerContract;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.jetbrains.anko.internals.AnkoInternals;

/**
 * description: 首页工具入口，负责打开各个音频编辑功能。
 */
public final class MainActivity extends AdActivity implements View.OnClickListener {
  /**
   * Replaced on each extraction; kept so onDestroy can dispose the latest one.
   */
  private RxFFmpegSubscriber ffmpegSubscriber;

  /**
   * 待恢复执行的选择类型，-1 表示没有
   */
  private int pendingAction = -1;
  /**
   * Registered in init; pickMedia launches it, so picking depends on init having run.
   */
  private ActivityResultLauncher<MediaPickerParameter> pickerLauncher;
  private HashMap viewCache;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_main;
  }

  @Override
  protected void onResumeAction() {
    super.onResumeAction();
    // With nothing pending there is nothing to replay. Otherwise the pick is posted to a view's
    // queue so it runs on the UI thread after resume, and pendingAction is cleared only once the
    // pick has started.
    if (this.pendingAction == -1) return;
    // 恢复之前挂起的选择操作
    this.findCachedView(ViewIds.btnMine).post(new Runnable() {
      @Override
      public final void run() {
        pickMedia(pendingAction);
        pendingAction = -1;
      }
    });
  }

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
    this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    this.pickerLauncher = this.registerForActivityResult(
            new MediaPickerContract(), new ActivityResultCallback<MediaPickerResult>() {
      @Override
      public final void onActivityResult(MediaPickerResult result) {
        // A cancelled pick does nothing. A picked result carries back the code given in pickMedia:
        // for example, 4 opens SpeedActivity with the first model under "model", and 7 extracts
        // audio here.
        if (result.isPicker()) {
          MediaModel mediaModel = result.getFirst();
          switch (result.getRequestCode()) {
            case 1:
              // 剪切
              AnkoInternals.internalStartActivity(MainActivity.this, CutActivity.class, new Pair[] {TuplesKt.to("model", mediaModel)});
              break;
            case 4: // 变速
              AnkoInternals.internalStartActivity(MainActivity.this, SpeedActivity.class, new Pair[] {TuplesKt.to("model", mediaModel)});
              break;
            case 5:// 压缩
              AnkoInternals.internalStartActivity(MainActivity.this, CompressActivity.class, new Pair[] {TuplesKt.to("model", mediaModel)});
              break;
            case 6: // 语音转文字
              AnkoInternals.internalStartActivity(MainActivity.this, ToTextActivity.class, new Pair[] {TuplesKt.to("model", mediaModel)});
              break;
            case 7:// 提取视频中的音频
              extractAudio(mediaModel);
              break;
          }
        }
      }
    });
    this.findCachedView(ViewIds.btnMine).setOnClickListener(this);
    this.findCachedView(ViewIds.btnCut).setOnClickListener(this);
    this.findCachedView(ViewIds.btnMix).setOnClickListener(this);
    this.findCachedView(ViewIds.btnMerge).setOnClickListener(this);
    this.findCachedView(ViewIds.btnSpeed).setOnClickListener(this);
    this.findCachedView(ViewIds.btnCompress).setOnClickListener(this);
    this.findCachedView(ViewIds.btnToText).setOnClickListener(this);
    this.findCachedView(ViewIds.btnExtract).setOnClickListener(this);
    this.loadBannerAd((FrameLayout)this.findCachedView(ViewIds.adContainer));
  }

  @Override
  public void onClick(View v) {
    // 启动相应的功能模块
    if (v == this.findCachedView(ViewIds.btnMine)) {
      AnkoInternals.internalStartActivity(this, MineActivity.class, new Pair[0]);
    } else if (v == this.findCachedView(ViewIds.btnCut)) {
      this.pickMedia(1);
    } else if (v == this.findCachedView(ViewIds.btnMerge)) {
      AnkoInternals.internalStartActivity(this, MergeActivity.class, new Pair[0]);
    } else if (v == this.findCachedView(ViewIds.btnMix)) {
      AnkoInternals.internalStartActivity(this, MixActivity.class, new Pair[0]);
    } else if (v == this.findCachedView(ViewIds.btnSpeed)) {
      this.pickMedia(4);
    } else if (v == this.findCachedView(ViewIds.btnCompress)) {
      this.pickMedia(5);
    } else if (v == this.findCachedView(ViewIds.btnToText)) {
      this.pendingAction = 6;
      requestStoragePermission();
    } else if (v == this.findCachedView(ViewIds.btnExtract)) {
      this.pendingAction = 7;
      requestStoragePermission();
    }
  }

  private final void extractAudio(MediaModel result) {
    showLoading("提取中");

    // 输出文件路径
    // The output goes to the app cache with a generated name, for example <cache>/<name>.mp3, and
    // the media scanner is told about it after a successful run.
    String outputPath = App.getContext().getCachePath() + '/' + FileUtils.createFileName() + ".mp3";

    // 要执行的命令
    RxFFmpegCommandList cmd = new RxFFmpegCommandList();
    // The arguments read the input, start at 0, run for its full duration, drop video with -vn and
    // encode the audio as mp3 into outputPath.
    cmd.append("-i");
    cmd.append(result.getPath());
    cmd.append("-ss");
    cmd.append("0");
    cmd.append("-t");
    // Duration is in milliseconds and is converted to seconds with their fraction, for example
    // 65 400 ms becomes 65.4.
    cmd.append(String.valueOf(result.getDuration() / 1000.0));
    cmd.append("-vn");
    cmd.append("-acodec");
    cmd.append("mp3");
    cmd.append(outputPath);
    // onFinish and onError both hide the loading view; cancel and progress only print.
    ffmpegSubscriber = new RxFFmpegSubscriber() {
      @Override
      public void onFinish() {
        hideLoading();
        MediaUtils.scanFile(MainActivity.this.mContext, outputPath);
        Toast.makeText(MainActivity.this, "已保存", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onProgress(int progress, long progressTime) {
        System.out.println("Audio-progress: " + progress);
      }

      @Override
      public void onCancel() {
        System.out.println("Audio-onCancel");
      }

      @Override
      public void onError(String message) {
        hideLoading();
        MainActivity.this.showTip(findCachedView(ViewIds.btnMine), "音频有误或已被处理过！");
      }
    };

    // 执行命令
    RxFFmpegInvoke.getInstance()
            .runCommandRxJava(cmd.build())
            .subscribe(ffmpegSubscriber);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Disposing stops callbacks from a running extraction from reaching the destroyed activity.
    if (ffmpegSubscriber != null) ffmpegSubscriber.dispose();
  }

  /**
   * 申请存储权限后打开媒体选择器
   */
  private final void pickMedia(int type) {
    // The callback runs only on grant. The picker opens for video when type is 7 and for audio
    // otherwise, and type is sent as the request code so the result switch in init can route it.
    PermissionUtils.requestPermission(this, new PermissionUtils.PermissionCallback() {
      @Override
      public final void onGranted() {
        MediaPickerParameter parameter = new MediaPickerParameter();
        if (type == 7) {
          parameter.video();
        } else {
          parameter.audio();
        }
        pickerLauncher.launch(parameter.requestCode(type));
      }
    }, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
  }
}
