/*
 * Read-only customer record that Gson fills from the customer-list JSON, matching the keys
 * Customer_id and name to these fields.
 */
package home.controller;

public class CustomerObj {
    private String Customer_id;
    private String name;

    public CustomerObj(String customer_id, String name) {
        this.Customer_id = customer_id;
        this.name = name;
    }

    public String getCustomer_id() {
        return Customer_id;
    }

    public String getName() {
        return name;
    }
}
