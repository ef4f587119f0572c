/*
 * Read-only order record: the service type's name and summary, the status value and a start date.
 * startDate is a long, so an absent value reads 0, and either nested bean may be null.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * A service order of a member (a nursing record), from order/querybyappmember.
 */
public class PreorderBean {
    private ServiceTypeBean serviceType;
    private OrderStatusBean orderStatus;
    private long startDate;

    public ServiceTypeBean getServiceType() {
        return serviceType;
    }

    public OrderStatusBean getOrderStatus() {
        return orderStatus;
    }

    public long getStartDate() {
        return startDate;
    }

    public static class ServiceTypeBean {
        private String name;
        private String summary;

        public String getName() {
            return name;
        }

        public String getSummary() {
            return summary;
        }
    }

    public static class OrderStatusBean {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
