/*
 * Holds a supplier's id and name as private fields, readable through getters only.
 */
package home.controller;

public class SupplierObj {
    private String Supplier_id;
    private String name;

    public String getSupplier_id() {
        return Supplier_id;
    }

    public String getName() {
        return name;
    }
}
