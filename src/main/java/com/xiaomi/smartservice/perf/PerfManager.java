/*
 * Keeps the gray list sent by the server and notifies observers with a NotifyObj when the list
 * changes and contains the "perf#" entry for the signed-in account. getInstance creates the
 * singleton and registers StartupMarker as an observer right after creating it. Each accepted
 * change replaces the whole list. A null or empty input leaves the list as it was and notifies no
 * one.
 */
package com.xiaomi.smartservice.perf;

import android.accounts.Account;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.smartservice.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * 服务端灰度策略管理
 */
public class PerfManager extends Observable {

    private static final String TAG = "PerfManager";
    /**
     * Last accepted gray list; each new list is compared against it so that repeated lists cause
     * no notification.
     */
    private final List<String> mGrayList = new ArrayList<>();

    private static volatile PerfManager sInstance;

    private PerfManager() {
    }

    public static PerfManager getInstance() {
        if (sInstance == null) {
            synchronized (PerfManager.class) {
                if (sInstance == null) {
                    sInstance = new PerfManager();
                    // sInstance onCreate 时添加观察者，相当于Observable构造函数后，立即添加观察者，从而避免遗漏
                    sInstance.addObserver(StartupMarker.getInstance());
                }
            }
        }
        return sInstance;
    }

    /**
     * 灰度名单发生变化时
     */
    public void setGrayList(List<String> grayList, boolean removeAll) {
        if (grayList == null || grayList.isEmpty()) {
            Log.i(TAG, "setGrayList: list is empty");
            return;
        }

        // 每次本方法被调用时，如果灰度名单没有变化，则直接返回
        if ((mGrayList.size() == grayList.size()) && mGrayList.containsAll(grayList)) {
            Log.i(TAG, "setGrayList: same data, ignore...");
            return;
        }

        mGrayList.clear();
        mGrayList.addAll(grayList);

        boolean shouldRecordPerfData = shouldRecordPerfData();
        if (shouldRecordPerfData) {
            // Observable's notifyObservers sends nothing unless setChanged was called first.
            setChanged();
            notifyObservers(new NotifyObj(true, removeAll));
        } else {
            Log.i(TAG, "user not in gray list, will not notifyObservers...");
        }
    }

    /**
     * True only when a Xiaomi account is signed in, its name is non-empty, and the list holds
     * "perf#" plus that name, e.g. "perf#123" for name "123". Any exception from the account
     * lookup yields false.
     */
    private boolean shouldRecordPerfData() {
        try {
            Account account = MiAccountManager.get(MainApplication.sContext).getXiaomiAccount();
            if (account != null) {
                String userName = account.name;
                if (!TextUtils.isEmpty(userName)) {
                    return !mGrayList.isEmpty() && mGrayList.contains(String.format(Locale.getDefault(), "perf#%s", userName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Message passed to observers. StartupMarker reads shouldUpdate, while removeAll carries
     * setGrayList's argument unchanged.
     */
    public static class NotifyObj {
        public boolean shouldUpdate;
        public boolean removeAll;

        public NotifyObj(boolean shouldUpdate, boolean removeAll) {
            this.shouldUpdate = shouldUpdate;
            this.removeAll = removeAll;
        }
    }
}
