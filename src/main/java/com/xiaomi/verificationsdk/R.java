package com.xiaomi.verificationsdk;

/**
 * Xiaomi Verification R.
 *
 */
public final class R {
    private R() {
    }

    /**
     * 尺寸
     */
    public static final class dimen {
        /** 进度尺寸 */
        public static final int passport_progressbar_size = 0x7f070160;
        private dimen() {
        }
    }

    /**
     * 图片
     */
    public static final class drawable {
        /** 进度背景高亮 */
        public static final int passport_progressbar_indeterminate_bg_light = 0x7f08018e;
        /** 进度圈高亮 */
        public static final int passport_progressbar_indeterminate_circle_light = 0x7f08018f;
        /** 验证进度圈 */
        public static final int verfication_progressbar_circle = 0x7f080336;
        /** 验证进度高亮 */
        public static final int verifaction_progressbar_indeterminate_light = 0x7f080337;
        private drawable() {
        }
    }

    /**
     * ID
     */
    public static final class id {
        /** 验证进度 */
        public static final int verify_ProgressBar = 0x7f0a02e8;
        /** 验证网页 */
        public static final int verify_webView = 0x7f0a02e9;
        private id() {
        }
    }

    /**
     * 布局
     */
    public static final class layout {
        /** 验证对话框 */
        public static final int verify_dialog = 0x7f0d00b4;
        private layout() {
        }
    }

    /**
     * 字符串
     */
    public static final class string {
        /** Toast文字：进度信息 */
        public static final int progressbar_title = 0x7f120192;
        /**  Toast文字: 没有访问权限提醒 */
        public static final int access_denied_info = 0x7f120027;
        /**  Toast文字: 网络无法连接提醒 */
        public static final int network_error_info = 0x7f12011b;
        /**  Toast文字: 网络超时提醒 */
        public static final int network_timeout_info = 0x7f12011c;
        /** Toast文字: 系统异常提醒 */
        public static final int system_error_info = 0x7f120210;
        /**  Toast文字: 未知错误 */
        public static final int unknown_error_info = 0x7f120224;
        private string() {
        }
    }

    /**
     * 样式
     */
    public static final class style {
        /**
         * 验证进度
         */
        public static final int Passport_Widget_ProgressBar = 0x7f130161;
        private style() {
        }
    }
}
