/*
 * Runs the app's startup once the privacy prompt is answered: it resets the ad timestamps, loads
 * app and user data, then posts one of two config requests. The response sets the shared
 * AppConfig.skipAd, AppConfig.vacation and AdActivity.splashTimeout. scheduleSplashFlow then waits
 * 500 ms, and startSplashFlow either opens MainActivity straight away or starts analytics and the
 * ad SDK to show a splash ad in mSplashContainer. A skip, an SDK init failure, a load or render
 * failure and a closed ad all end in openMainActivity.
 */
package com.solmerel.music.editor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.solmerel.music.editor.R;
import com.solmerel.music.editor.base.AdActivity;
import com.solmerel.music.editor.base.AdManager;
import com.solmerel.music.editor.base.AppConfig;
import com.solmerel.music.editor.base.ScreenUtils;
import com.solmerel.music.editor.base.BaseActivity;
import com.solmerel.music.editor.data.AppInfo;
import com.solmerel.music.editor.util.UserManager;
import com.solmerel.music.editor.loginAndVip.model.AdConfigModel;
import com.solmerel.music.editor.view.PrivacyDialog;
import com.rxjava.rxlife.ObservableLife;
import com.rxjava.rxlife.RxLife;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import io.reactivex.rxjava3.observers.DefaultObserver;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

/**
 * description: App 启动入口页，处理配置拉取与开屏广告展示。
 */
public class LauncherActivity extends BaseActivity {

  /**
   * Set by LauncherActivity_ViewBinding; holds the splash ad while it shows and is emptied in
   * onDestroy.
   */
  @BindView(R.id.splash_container)
  @SuppressLint("NonConstantResourceId")
  FrameLayout mSplashContainer;

  /**
   * Shared by both config requests. A failure at 1 or 2 increments it and repeats the request, and
   * a failure at 3 gives up, so at most three requests are made before the splash flow starts with
   * whatever AppConfig already holds.
   */
  private int retryCount = 1;


  /**
   * 打开主页
   */
  private void openMainActivity() {
    startActivity(new Intent(mContext, MainActivity.class));
    finish();
  }


  /**
   * 加载广告配置
   */
  private void loadAdConfig() {
    // The key sent is the stored status value, whereas loadConfigAndInit sends the package name.
    RxHttpFormParam request = RxHttp.postForm("api/queryConfigByKey");
    request.add("key", AppConfig.getStatus());

    ObservableLife<AdConfigModel> observableLife =
      request
        .asClass(AdConfigModel.class)
        .to(RxLife.toMain(this));

    // RxLife.toMain delivers on the main thread and ties the subscription to this activity, so the
    // callbacks can set AppConfig and start screens directly.
    observableLife.subscribe(new DefaultObserver<AdConfigModel>() {
      @Override
      public void onError(Throwable e) {
        if (retryCount > 2) {
          scheduleSplashFlow();
        } else {
          retryCount++;
          loadAdConfig();
        }
      }

      @Override
      public void onComplete() {
      }

      @Override
      public void onNext(AdConfigModel model) {
        if (model.getCode() == 200) {
          Map<String, String> obj = model.getObj();
          if (obj != null) {
            // Status "0" together with "1.1" stored under this build's channel name skips ads; any
            // other combination goes to the channel rule below.
            if ("0".equals(obj.get("status")) && "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)))) {
              AppConfig.skipAd = true;
            } else {
              String channel = getString(R.string.channel);
              // For huawei and vivo builds, a server closeAd other than -1 decides directly, and
              // only 1 skips. Any other case skips only when the channel entry is "1.1"; for
              // example, channel "xiaomi" with xiaomi="1.1" gives skipAd true.
              boolean closeAd = (model.getCloseAd() != -1 && ("huawei".equals(channel) || "vivo".equals(channel)))
                ? model.getCloseAd() == 1
                : "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)));
              AppConfig.skipAd = closeAd;
            }
            AppConfig.vacation = model.getVacation();

            // Status "0" fixes the timeout at 120 000 ms and clears vacation. Otherwise vacation
            // 0, 1 and 2 map to 120, 60 and 30 seconds, and any other value leaves splashTimeout
            // as it was.
            if ("0".equals(obj.get("status"))) {
              AdActivity.splashTimeout = 120 * 1000;
              AppConfig.vacation = 0;
            } else {
              if (AppConfig.vacation == 0) {
                AdActivity.splashTimeout = 120 * 1000;
              } else if (AppConfig.vacation == 1) {
                AdActivity.splashTimeout = 60 * 1000;
              } else if (AppConfig.vacation == 2) {
                AdActivity.splashTimeout = 30 * 1000;
              }
            }
          } else {
            // With no obj, or with a code other than 200, only closeAd == 1 turns ads off.
            AppConfig.skipAd = (model.getCloseAd() == 1);
          }
        } else {
          AppConfig.skipAd  = (model.getCloseAd() == 1);
        }
        scheduleSplashFlow();
      }
    });
  }

  /**
   * 初始化统计SDK
   */
  private void initAnalytics() {
    UMConfigure.init(this, "YOUR_UMENG_APP_KEY", getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);//统计模式
  }

  private void startSplashFlow() {
    // By now skipAd reflects both the config response and the empty code-id check in
    // scheduleSplashFlow.
    if (!AppConfig.skipAd) {
      initAnalytics();
      Log.i("广告TAG", "开始初始化");
      // An SDK already initialised is reused. Otherwise it is initialised first, and a failure
      // sets skipAd before going home.
      if (TTAdSdk.isInitSuccess()) {
        Log.i("广告TAG", "初始化成功1");
        loadSplashAd();
      } else {
        AdManager.initSdk(new TTAdSdk.InitCallback() {
          @Override
          public void fail(int code, String msg) {
            Log.i("广告TAG", "初始化失败");
            AppConfig.skipAd = true;
            openMainActivity();
          }

          @Override
          public void success() {
            Log.i("广告TAG", "初始化成功");
            loadSplashAd();
          }
        });
      }
    } else {
      openMainActivity();
    }
  }

  /**
   * 加载并展示开屏广告
   */
  private void loadSplashAd() {
    DisplayMetrics outMetrics = new DisplayMetrics();
    this.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
    // The express view size is given in dp, while the image size is given in screen pixels.
    int screenWidth = ScreenUtils.getScreenWidth(this);
    int screenHeight = ScreenUtils.getScreenHeight(this);
    float expressViewAcceptedWidth = ScreenUtils.getDpWidth(this);
    float expressViewAcceptedHeight = ScreenUtils.getDpHeight(this, screenHeight);


    AdSlot adSlot = new AdSlot.Builder()
      .setCodeId(AppConfig.getAdCodeId())
      .setExpressViewAcceptedSize(expressViewAcceptedWidth, expressViewAcceptedHeight)
      .setImageAcceptedSize(screenWidth, screenHeight)
      .build();


    // 3000 is the load timeout. Load and render failures go straight home, while a rendered ad
    // leaves only when it reports onSplashAdClose.
    AdManager.getAdSdk().createAdNative(this).loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
      @Override
      public void onSplashLoadSuccess() {

      }

      @Override
      public void onSplashLoadFail(CSJAdError csjAdError) {
        openMainActivity();
      }

      @Override
      public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
        if (null == csjSplashAd) {
          return;
        }
        mSplashContainer.setVisibility(View.VISIBLE);
        // 将开屏视图展示到容器中
        csjSplashAd.showSplashView(mSplashContainer);
        // 设置SplashView的交互监听器
        csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
          @Override
          public void onSplashAdShow(CSJSplashAd ad) {
            Log.d("广告TAG", "onAdShow");
          }

          @Override
          public void onSplashAdClick(CSJSplashAd ad) {
            Log.d("广告TAG", "onAdClicked");
          }

          @Override
          public void onSplashAdClose(CSJSplashAd ad, int closeType) {
            openMainActivity();
          }
        });
      }

      @Override
      public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
        openMainActivity();
      }
    }, 3000);
  }

  private void scheduleSplashFlow() {
    // An empty ad code id forces skipAd, whatever the config response set.
    if (TextUtils.isEmpty(AppConfig.getAdCodeId())) {
      AppConfig.skipAd = true;
    }
    // The delayed call is posted on the main looper, so startSplashFlow runs on the UI thread
    // after the current callback has returned.
    new Handler(getMainLooper()).postDelayed(this::startSplashFlow, 500L);
  }


  /**
   * 拉取应用配置，并据此决定是否展示广告
   */
  private void loadConfigAndInit() {
    RxHttpFormParam request = RxHttp.postForm("api/queryConfigByKey");
    // Keyed by the package name. Besides deciding on ads, this request copies appName and the
    // huawei, vivo, xiaomi and oppo values into AppConfig.
    request.add("key", "com.solmerel.music.editor");

    ObservableLife<AdConfigModel> observableLife = request
      .asClass(AdConfigModel.class)
      .to(RxLife.toMain(this));

    observableLife.subscribe(new DefaultObserver<AdConfigModel>() {
      @Override
      public void onError(Throwable e) {
        if (retryCount > 2) {
          scheduleSplashFlow();
        } else {
          retryCount++;
          loadConfigAndInit();
        }
      }

      @Override
      public void onComplete() {
      }

      @Override
      public void onNext(AdConfigModel model) {
        if (model.getCode() == 200) {
          Map<String, String> obj = model.getObj();
          if (obj != null) {
            AppConfig.setAppName(obj.get("appName"));
            AppConfig.setHuawei(obj.get("huawei"));
            AppConfig.setVivo(obj.get("vivo"));
            AppConfig.setXiaomi(obj.get("xiaomi"));
            AppConfig.setOppo(obj.get("oppo"));

            String channel = getString(R.string.channel);
            // Same channel rule as loadAdConfig but with no status "0" shortcut, so here status
            // only affects the timeout.
            boolean closeAd = (model.getCloseAd() != -1 && ("huawei".equals(channel) || "vivo".equals(channel)))
              ? model.getCloseAd() == 1
              : "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)));
            AppConfig.skipAd = closeAd;
            AppConfig.vacation = model.getVacation();

            if ("0".equals(obj.get("status"))) {
              AdActivity.splashTimeout = 120 * 1000;
              AppConfig.vacation = 0;
            } else {
              if (AppConfig.vacation == 0) {
                AdActivity.splashTimeout = 120 * 1000;
              } else if (AppConfig.vacation == 1) {
                AdActivity.splashTimeout = 60 * 1000;
              } else if (AppConfig.vacation == 2) {
                AdActivity.splashTimeout = 30 * 1000;
              }
            }
          } else {
            AppConfig.skipAd = (model.getCloseAd() == 1);
          }
        } else {
          AppConfig.skipAd = (model.getCloseAd() == 1);
        }
        scheduleSplashFlow();
      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_launcher;
  }

  @Override
  public void finish() {
    super.finish();
    // Zero for both animations removes the exit transition, including when openMainActivity calls
    // finish.
    this.overridePendingTransition(0, 0);
  }

  @Override
  protected void init() {
    // When the task is only being brought back to the front, the launcher closes itself instead of
    // running the startup flow again.
    if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
      this.finish();
    } else if (PrivacyDialog.showPrivacy(this, new PrivacyDialog.OnClickBottomListener() {
      @Override
      public void onNegtiveClick() {
        finish();
      }

      @Override
      public void onPositiveClick() {
        // Agreeing stores the answer first, so this second run goes on with the startup.
        init();
      }
    })) {
      // First run: the startup waits for the privacy answer.
    } else {
      AdActivity.launchTime = 0L;
      AdActivity.splashStartTime = 0L;
      AppInfo.initInfo();
      UserManager.getInstance().loadUser();
      // Status "1", or no ad code id yet, takes the full config request that also fills the app
      // name and store values. Any other case takes the ad-only request keyed by status.
      if ("1".equals(AppConfig.getStatus()) || TextUtils.isEmpty(AppConfig.getAdCodeId())) {
        loadConfigAndInit();
      } else {
        loadAdConfig();
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Clears the ad views out of the container before the activity goes away.
    if (mSplashContainer != null) {
      mSplashContainer.removeAllViews();
    }
    super.onDestroy();
  }
}
