/*
 * Pairs an order id with an OrderDetail created at construction, so detail starts non-null.
 */
package catalog;

public class OrderWrapper {
    public String orderId;
    public OrderDetail detail = new OrderDetail();
}
