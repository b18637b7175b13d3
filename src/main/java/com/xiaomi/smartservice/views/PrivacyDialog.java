/*
 * Shows a bottom-anchored consent dialog that cannot be cancelled. Its text links the two policy
 * titles to their pages. The first refusal swaps in a second message and new button labels. The
 * second refusal finishes the host activity. Agreeing dismisses the dialog, stores consent, starts
 * the main activity, initializes libraries when the host is the splash activity, and finishes the
 * host.
 */
package com.xiaomi.smartservice.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.xiaomi.smartservice.MainActivity;
import com.xiaomi.smartservice.R;
import com.xiaomi.smartservice.SplashActivity;
import com.xiaomi.smartservice.utils.PolicyClickableSpan;
import com.xiaomi.smartservice.utils.PrivacySpUtil;

/**
 * 隐私政策弹框
 */

public class PrivacyDialog extends Dialog implements View.OnClickListener {

    /**
     * Used to resolve strings and start activities; the host is finished only when this context is
     * an Activity.
     */
    private final Context mContext;
    private final TextView mTitleText;
    private final TextView mContentText;
    private final TextView mAgreeBtn;
    private final TextView mDisagreeBtn;

    /**
     * Marks the refusal stage: false shows the first message, true means the next refusal exits.
     */
    private boolean mIsSecondDialog = false;
    /**
     * Literal titles searched for in the message text; each title gets a link to its own policy
     * page.
     */
    private final String[] mPolicyTextArr = new String[]{"《用户协议》", "《个人信息收集使用说明》"};

    public PrivacyDialog(@NonNull Context context) {
        // setContentView must come before the findViewById calls, since the views come from that
        // layout.
        super(context, R.style.Picture_Theme_Dialog);
        setContentView(R.layout.privacy_dialog_layout);
        // 设置对话框样式
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        getWindow().setWindowAnimations(R.style.PictureThemeDialogWindowStyle);
        getWindow().setAttributes(lp);
        // Neither back nor an outside tap closes the dialog, so only the two buttons can leave it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mContext = context;
        mTitleText = findViewById(R.id.dialog_title);
        mContentText = findViewById(R.id.dialog_content);
        mAgreeBtn = findViewById(R.id.dialog_agree_btn);
        mAgreeBtn.setOnClickListener(this);
        mDisagreeBtn = findViewById(R.id.dialog_disagree_btn);
        mDisagreeBtn.setOnClickListener(this);
        showDialogContent(R.string.privacy_hint_text);
    }

    /**
     * 展示弹框内容
     */
    private void showDialogContent(int contentId) {
        // Each title is linked at its first occurrence only, and a title missing from the string
        // gets no link, so both messages can reuse this method.
        String contentStr = mContext.getString(contentId);
        SpannableString spannableString = new SpannableString(contentStr);
        for (String content : mPolicyTextArr) {
            int index = contentStr.indexOf(content);
            if (index >= 0) {
                spannableString.setSpan(new PolicyClickableSpan(mContext, getPolicyUrl(content)), index, index + content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        mContentText.setText(spannableString);
        // LinkMovementMethod is what lets the clickable spans receive taps; the transparent
        // highlight hides the press highlight.
        mContentText.setHighlightColor(Color.TRANSPARENT);
        mContentText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 获取点击文字对应的协议地址
     */
    private String getPolicyUrl(String clickText) {
        // Any text other than the first title maps to the second page.
        if (mPolicyTextArr[0].equals(clickText)) {
            return "https://policy.example/static/user-agreement.htm";
        } else {
            return "https://policy.example/static/privacy-agreement.htm";
        }
    }

    /**
     * 同意按钮的事件
     */
    private void onAgreeClicked() {
        // Dismissing first removes the dialog's window before the host activity is finished below.
        dismiss();
        // Consent is stored before navigating, so it is already recorded when the main activity
        // starts.
        PrivacySpUtil.setHasAgreePrivacyPolicy(mContext);
        mContext.startActivity(new Intent(mContext, MainActivity.class));
        // overridePendingTransition(0, 0) right after startActivity turns off the switch
        // animation; both calls happen only for a splash host.
        if (mContext instanceof SplashActivity) {
            ((SplashActivity) mContext).initLibraries();
            ((SplashActivity) mContext).overridePendingTransition(0, 0);
        }
        closeCurrentPage();
    }

    /**
     * 不同意按钮的事件
     */
    private void onDisagreeClicked() {
        // The first refusal re-renders the same dialog in place instead of closing it; only a
        // second refusal exits.
        if (!mIsSecondDialog) {
            mIsSecondDialog = true;
            showDialogContent(R.string.privacy_second_hint);
            mTitleText.setText(R.string.privacy_personal_info_collection);
            mAgreeBtn.setText(R.string.privacy_agree_and_continue);
            mDisagreeBtn.setText(R.string.privacy_disagree_and_exit);
        } else {
            closeCurrentPage();
        }
    }

    /**
     * 关闭当前页
     */
    private void closeCurrentPage() {
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons register this listener, so any click other than disagree is treated
        // as agree.
        if (v.getId() == R.id.dialog_disagree_btn) {
            onDisagreeClicked();
        } else {
            onAgreeClicked();
        }
    }

}
