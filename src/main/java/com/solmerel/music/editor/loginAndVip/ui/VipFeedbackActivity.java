/*
 * Collects a report about a failed membership purchase, made of text, contact details and
 * screenshots, and posts it to the server. The top bar's send button validates the input, then
 * uploadImages uploads any screenshots and hands their returned references to submitFeedback,
 * which builds and sends the form request. imagePaths is the shared state: the picker result
 * appends to it, feedBtnClick removes from it, and updateImageViews redraws the three preview
 * slots from it after each change. View lookups go through findCachedView so each found id is
 * searched only once.
 */
package com.solmerel.music.editor.loginAndVip.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.Glide;
import com.solmerel.music.editor.App;
import com.solmerel.music.editor.R;
import com.solmerel.music.editor.ViewIds;
import com.solmerel.music.editor.base.BaseActivity;
import com.solmerel.music.editor.util.UserManager;
import com.solmerel.music.editor.loginAndVip.model.User;
import com.solmerel.music.editor.loginAndVip.model.VipConfigModel;
import com.solmerel.music.editor.util.upload.ImageUploader;
import com.solmerel.music.editor.util.upload.UploadCallback2;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public final class VipFeedbackActivity extends BaseActivity {
    private ActivityResultLauncher<MediaPickerParameter> pickerLauncher;
    /**
     * Local paths of chosen screenshots in order; index i feeds preview slot i+1 and is removed by
     * delete button i+1.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Raw map from boxed view id to the View found for it, created lazily by findCachedView.
     */
    private HashMap viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_vipfeedback;
    }

    @Override
    protected boolean hasTopBar() {
        return true;
    }

    @Override
    protected void init() {
        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).setTitle("会员开通失败反馈").setTextColor(Color.BLACK);
        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_vip_feedback_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                VipFeedbackActivity.this.finish();
            }
        });
        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).addRightImageButton(R.mipmap.login_vip_feedback_send, R.id.top_bar_right_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                UserManager userManager = UserManager.getInstance();
                // Checks run in the order login, content, contact and stop at the first failure
                // with a tip; submitFeedback later reads the current user's name, so login must
                // hold first.
                if (!userManager.isLoggedIn()) {
                    showTip(findCachedView(ViewIds.topBar), "您还未登录哦");
                    return;
                }
                EditText contentText = (EditText) findCachedView(ViewIds.content);
                // Only an empty field fails here; text made of spaces passes.
                if (TextUtils.isEmpty(contentText.getText().toString())) {
                    showTip(findCachedView(ViewIds.topBar), "请输入反馈内容");
                    return;
                }
                EditText contactText = (EditText) findCachedView(ViewIds.contact);
                if (TextUtils.isEmpty(contactText.getText().toString())) {
                    showTip(findCachedView(ViewIds.topBar), "请输入联系方式");
                } else {
                    uploadImages();
                }
            }
        });
        this.pickerLauncher = registerForActivityResult(new MediaPickerContract(), new ActivityResultCallback<MediaPickerResult>() {
            @Override
            public final void onActivityResult(MediaPickerResult mediaPickerResult) {
                // A cancelled pick leaves the list and previews unchanged; chosen paths are
                // appended after the existing ones.
                if (mediaPickerResult.isPicker()) {
                    imagePaths.addAll(mediaPickerResult.getPathData());
                    updateImageViews();
                }
            }
        });
    }

    // 缓存已查找过的视图
    public View findCachedView(int id) {
        // A null from findViewById is stored too, but since get then returns null, the lookup is
        // repeated on the next call instead of being served from the map.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View found = findViewById(id);
            this.viewCache.put(id, found);
            return found;
        }
        return view;
    }

    public final void feedBtnClick(View view) {
        if (view.equals(findCachedView(ViewIds.addImage))) {
            // At 3 the picker is not opened; otherwise it is asked for only the free slots, e.g.
            // with 1 image held it gets max(2).
            if (this.imagePaths.size() == 3) {
                showErrorTip(findCachedView(ViewIds.topBar), "最多上传3张截图哦");
                return;
            }
            this.pickerLauncher.launch(new MediaPickerParameter().max(3 - this.imagePaths.size()).requestCode(1));
            return;
        } else if (view.equals(findCachedView(ViewIds.img1Delete))) {
            // Removing shifts later paths down, e.g. deleting slot 1 of [a,b,c] leaves [b,c], so
            // the previews are redrawn from the list rather than by hiding one slot.
            this.imagePaths.remove(0);
        } else if (view.equals(findCachedView(ViewIds.img2Delete))) {
            this.imagePaths.remove(1);
        } else if (!view.equals(findCachedView(ViewIds.img3Delete))) {
            return;
        } else {
            this.imagePaths.remove(2);
        }
        updateImageViews();
    }

    /**
     * Shows the first N preview slots for N = size and hides the rest.
     * A size above 3 changes nothing.
     */
    private final void updateImageViews() {
        int size = this.imagePaths.size();
        if (size == 0) {
            findCachedView(ViewIds.img1Layout).setVisibility(View.GONE);
            findCachedView(ViewIds.img2Layout).setVisibility(View.GONE);
            findCachedView(ViewIds.img3Layout).setVisibility(View.GONE);
        } else if (size == 1) {
            findCachedView(ViewIds.img1Layout).setVisibility(View.VISIBLE);
            findCachedView(ViewIds.img2Layout).setVisibility(View.GONE);
            findCachedView(ViewIds.img3Layout).setVisibility(View.GONE);
            Glide.with(this).load(this.imagePaths.get(0)).into((ImageView) findCachedView(ViewIds.img1));
        } else if (size != 2) {
            if (size != 3) {
                return;
            }
            findCachedView(ViewIds.img1Layout).setVisibility(View.VISIBLE);
            findCachedView(ViewIds.img2Layout).setVisibility(View.VISIBLE);
            findCachedView(ViewIds.img3Layout).setVisibility(View.VISIBLE);
            Glide.with(this).load(this.imagePaths.get(0)).into((ImageView) findCachedView(ViewIds.img1));
            Glide.with(this).load(this.imagePaths.get(1)).into((ImageView) findCachedView(ViewIds.img2));
            Glide.with(this).load(this.imagePaths.get(2)).into((ImageView) findCachedView(ViewIds.img3));
        } else {
            findCachedView(ViewIds.img1Layout).setVisibility(View.VISIBLE);
            findCachedView(ViewIds.img2Layout).setVisibility(View.VISIBLE);
            findCachedView(ViewIds.img3Layout).setVisibility(View.GONE);
            Glide.with(this).load(this.imagePaths.get(0)).into((ImageView) findCachedView(ViewIds.img1));
            Glide.with(this).load(this.imagePaths.get(1)).into((ImageView) findCachedView(ViewIds.img2));
        }
    }

    private final void uploadImages() {
        // The loading indicator shown here is hidden on every exit: on upload failure below, or in
        // the success and error callbacks of submitFeedback.
        showLoading("请稍后...");
        if (imagePaths.size() > 0) {
            ImageUploader.getInstance().upload(imagePaths, new UploadCallback2<List<String>>() {
                @Override
                public final void onUploaded(List<String> list) {
                    // The code treats a null list as upload failure; a non-null list carries the
                    // uploaded image references passed on to the form.
                    if (list != null) {
                        submitFeedback(list);
                    } else {
                        hideLoading();
                        showTip(findCachedView(ViewIds.topBar), "图片上传失败");
                    }
                }
            });
        } else {
            // With no screenshots the upload is skipped and imgs is sent as an empty string.
            submitFeedback(null);
        }
    }

    private final void submitFeedback(List<String> list) {
        String imgs = "";
        if (list != null && !list.isEmpty()) {
            Iterator<String> it = list.iterator();
            int index = 0;
            while (it.hasNext()) {
                String next = it.next();
                // A comma follows every item but the last, e.g. [u1,u2,u3] gives "u1,u2,u3" and a
                // single item gives just that item.
                imgs += next + (index < list.size() - 1 ? "," : "");
                index++;
            }
        }
        // Form fields: app name and package name, accountName from the logged-in user that the
        // send button required, the two typed texts, and the joined image list.
        RxHttpFormParam request = RxHttp.postForm("api/saveContact");
        request.add("appName", getString(R.string.app_name));
        request.add("packageName", App.getContext().getPackageName());
        UserManager userManager = UserManager.getInstance();
        User curUser = userManager.getCurUser();
        request.add("accountName", curUser.getUsername());
        EditText contentText = (EditText) findCachedView(ViewIds.content);
        request.add("content", contentText.getText().toString());
        EditText contactText = (EditText) findCachedView(ViewIds.contact);
        request.add("contact", contactText.getText().toString());
        request.add("imgs", imgs);
        // RxLife.toMain delivers the result on the main thread bound to this activity, so the
        // callbacks can touch views and call finish.
        request.asClass(VipConfigModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<VipConfigModel>() {
            @Override
            public final void accept(VipConfigModel vipConfigModel) {
                // Only code 200 counts as success and closes the screen after a toast; any other
                // code or a request error keeps the screen open with the same retry tip.
                if (vipConfigModel.getCode() == 200) {
                    hideLoading();
                    Toast.makeText(VipFeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                    VipFeedbackActivity.this.finish();
                    return;
                }
                hideLoading();
                showTip(findCachedView(ViewIds.topBar), "提交失败，请稍后再试");
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable th) {
                hideLoading();
                showTip(findCachedView(ViewIds.topBar), "提交失败，请稍后再试");
            }
        });
    }
}
