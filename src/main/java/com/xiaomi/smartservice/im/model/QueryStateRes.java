/*
 * Getter-only response: a numeric chat state, a tips string and an optional nested order detail.
 * The nested class holds an order number, four time strings, type and status each as a code plus a
 * description, and goods fields. toString leaves the detail out.
 */
package com.xiaomi.smartservice.im.model;

/**
 * State of the chat with one service user, with its service order when there is one.
 */
public class QueryStateRes {
    /**
     * An int that reads 0 when never set.
     */
    private int chatState;
    private String tips;
    /**
     * Read it through getServiceOrderDetail and check for null before use.
     */
    private ServiceOrderDetail serviceOrderDetail;

    public int getChatState() {
        return chatState;
    }

    public String getTips() {
        return tips;
    }

    public ServiceOrderDetail getServiceOrderDetail() {
        return serviceOrderDetail;
    }

    @Override
    public String toString() {
        // Logs show only state and tips, as in "QueryStateRes{chatState=1, tips='...'}".
        return "QueryStateRes{chatState=" + chatState + ", tips='" + tips + "'}";
    }

    /**
     * Static, so it can be created without an outer QueryStateRes.
     */
    public static class ServiceOrderDetail {
        private String serviceNo;
        /**
         * Times stay strings; this class does no date parsing.
         */
        private String createTime;
        private String expectTime;
        private String appointTime;
        /**
         * Type and status each come as a code string and a separate description string.
         */
        private String serviceType;
        private String serviceTypeDesc;
        private String status;
        private String statusDesc;
        /**
         * A long that reads 0 when never set.
         */
        private long goodsId;
        private String goodsName;
        private String goodsUrl;

        public String getServiceNo() {
            return serviceNo;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getExpectTime() {
            return expectTime;
        }

        public String getAppointTime() {
            return appointTime;
        }

        public String getServiceType() {
            return serviceType;
        }

        public String getServiceTypeDesc() {
            return serviceTypeDesc;
        }

        public String getStatus() {
            return status;
        }

        public String getStatusDesc() {
            return statusDesc;
        }

        public long getGoodsId() {
            return goodsId;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public String getGoodsUrl() {
            return goodsUrl;
        }
    }
}
