/*
 * Runs the main window. initialize fetches customer and supplier lists as JSON, fills a customer
 * list view and one checkbox per supplier, and pre-fills the year, month and day fields from a
 * server date. When the button is pressed, the selected customer's id is looked up by name, and
 * DownloadFactor is called once for each ticked supplier. Each call requests a spreadsheet for
 * that customer, supplier and the entered date and writes it to the LEDGER folder on the Desktop
 * in the user's home. The date fields are read at click time, so edits made after loading change
 * both the query and the file name. The other Download methods follow the same fetch-and-save
 * pattern for single-customer reports.
 */
package home.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

public class MainController {
    @FXML
    private TextField yearTextField;

    @FXML
    private TextField mounthTextField;

    @FXML
    private TextField dayTextField;

    @FXML
    private ListView<String> listViewPardis;

    @FXML
    private ListView<CheckBox> listViewSelected;

    @FXML
    private Button buttonPardis;



    /**
     * Backs listViewPardis with customer names in the order the server returned them.
     */
    ObservableList<String> listViewData = FXCollections.observableArrayList();
    /**
     * Holds supplier names in the same order as listViewDataSelected, and is cleared and refilled
     * with it.
     */
    ObservableList<String> listViewDataSupplier = FXCollections.observableArrayList();
    /**
     * Holds one CheckBox per supplier, labelled with the supplier name; the button handler reads
     * the ticks from these boxes and maps each label back to an id.
     */
    ObservableList<CheckBox> listViewDataSelected = FXCollections.observableArrayList();

    /**
     * Reads the whole response body as UTF-8 text; the reader is closed
     * even when reading fails.
     */
    static String readUrl(String urlString) throws IOException {
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
            StringBuffer buffer = new StringBuffer();
            int read;
            // read returns at most 1024 chars per call and -1 only at end of stream, and only the
            // count actually read is appended, so a short final chunk adds no stale characters.
            char[] chars = new char[1024];
            while ((read = reader.read(chars)) != -1)
                buffer.append(chars, 0, read);

            return buffer.toString();
        } finally {
            // reader is null only when the URL or its stream failed to open, and in that case
            // there is nothing to close.
            if (reader != null)
                reader.close();
        }
    }



    @FXML
    void initialize() throws IOException {


        JsonReader.jsonGetRequest("http://www.reports.example/api/JavaApp/SelectCustomerListForJava.php");


            String json = readUrl("http://www.reports.example/api/JavaApp/SelectCustomerListForJava.php");

            Gson gson = new Gson();


            System.out.println(json);
        // The anonymous TypeToken subclass keeps the generic type Collection<CustomerObj> at
        // runtime, so Gson builds CustomerObj elements rather than generic maps.
        Type collectionType = new TypeToken<Collection<CustomerObj>>(){}.getType();
        // An empty body or the JSON literal null makes fromJson return null, and the ArrayList
        // copy below then throws NullPointerException, which the login handler's IOException catch
        // does not handle.
        Collection<CustomerObj> customerListJson = gson.fromJson(json, collectionType);


        // The copy gives index access for the fill loop, and the button handler captures this
        // list.
        ArrayList<CustomerObj> customerList = new ArrayList<>(customerListJson);


            System.out.println("^^^^^^^^^^^^^^^^^");
            // Clearing first keeps names from an earlier initialize call from piling up.
            listViewData.clear();
            for (int i = 0; i < customerList.size(); i++) {
                listViewData.add(customerList.get(i).getName());
            }
        // Supplier JSON takes the same read-and-parse path, with each element read as a
        // SupplierObj, whose getName and getSupplier_id the code below uses.
        String supplierJson = readUrl("http://www.reports.example/api/JavaApp/SelectSupplierList.php");


        System.out.println(supplierJson);
        Type supplierCollectionType = new TypeToken<Collection<SupplierObj>>(){}.getType();
        Collection<SupplierObj> supplierListJson = gson.fromJson(supplierJson, supplierCollectionType);

        ArrayList<SupplierObj> supplierList = new ArrayList<>(supplierListJson);


        System.out.println("^^^^^^^^^^^^^^^^^");
        // Both supplier lists are cleared together so that index i in each refers to the same
        // supplier.
        listViewDataSupplier.clear();
        listViewDataSelected.clear();
        for (int i=0; i<supplierList.size();i++)
        {
            listViewDataSupplier.add(supplierList.get(i).getName());
            // The checkboxes are created fresh on every load, so ticks from an earlier load are
            // lost when initialize runs again.
            listViewDataSelected.add(new CheckBox(supplierList.get(i).getName()));

        }


        String jsonDate = JsonReader.jsonGetRequest("http://www.reports.example/PhpSpreadsheet1/GetCurrentDayForJava.php");

        // split the server date into year, month and day fields
        String[] splited=jsonDate.split("-");
        // The text must hold at least two '-' separators, otherwise splited[1] or splited[2]
        // throws ArrayIndexOutOfBoundsException.
        yearTextField.setText(splited[0]);
        mounthTextField.setText(splited[1]);
        // Anything after the first space in the day part, such as a time, is dropped, so "Y-M-D
        // hh:mm" fills the fields with Y, M and D.
        String[] day= splited[2].split(" ");
        dayTextField.setText(day[0]);
        listViewPardis.setItems(listViewData);
        // The default cells show each CheckBox node itself, so ticking a box in the view changes
        // the same objects the handler reads.
        listViewSelected.setItems(listViewDataSelected);


        buttonPardis.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {

                // With nothing selected this is null, no customer matches, and the id stays empty,
                // so requests are still sent with an empty customer_id.
                String selectedCustomerName = listViewPardis.getSelectionModel().getSelectedItem();

                String selectedCustomerId="";
                // Matching is by display name, and the loop does not stop at the first hit, so if
                // two customers share a name the last one wins.
                for (CustomerObj customer : customerList) {
                    if(customer.getName().equals(selectedCustomerName))
                        selectedCustomerId = customer.getCustomer_id();

                }
                for (int i=0;i<supplierList.size();i++)
                {

                }

                ObservableList<CheckBox> list = listViewSelected.getItems();
                // Downloads run one after another on the thread that called the handler, so the
                // handler returns only after every ticked supplier's file is written.
                for(CheckBox item : list) {
                    System.out.println(item.getText() + item.isSelected() + "\n");
                    if(item.isSelected())
                    {
                        String selectedSupplierName = item.getText();
                        String selectedSupplierId="";
                        // The supplier id is looked up by label text, using the same last-match
                        // rule as for customers.
                        for (SupplierObj supplier : supplierList) {
                            if(supplier.getName().equals(selectedSupplierName))
                                selectedSupplierId = supplier.getSupplier_id();

                        }
                        // Each ticked supplier produces its own file, and with no boxes ticked
                        // nothing is requested.
                        DownloadFactor(selectedCustomerId,selectedCustomerName,selectedSupplierId,selectedSupplierName);

                    }
                }

            }
        });





    }

    /**
     * Starts with '&' so it can follow the existing ?type=super parameter; fields a, b and c give
     * "&year=a&month=b&day=c".
     */
    String get_date_appended() {

        return "&year=" + yearTextField.getText() + "&month=" + mounthTextField.getText() + "&day="
                + dayTextField.getText();
    }


    /**
     * Gives the file-name suffix: fields a, b and c give "a-b-c", appended straight after the name
     * with no separator.
     */
    String get_date_appended_file() {
        return yearTextField.getText() + "-" + mounthTextField.getText() + "-" + dayTextField.getText();
    }

    /**
     * Returns the same pairs as get_date_appended without the leading '&', for use as the first
     * query parameter.
     */
    String get_date_appended2() {

        return "year=" + yearTextField.getText() + "&month=" + mounthTextField.getText() + "&day="
                + dayTextField.getText();
    }


    /**
     * Returns only the parameter key, so callers must append the id value themselves.
     */
    String get_supplier_appended()
    {
        return "supplier_id=";
    }

    /**
     * Resolves filename inside Desktop/LEDGER and rejects any name whose canonical path falls
     * outside it; for example "../x.xls" resolves to Desktop/x.xls, lacks the base prefix, and so
     * throws IOException. The folder is not created here, so opening the output stream fails if it
     * does not exist.
     */
    private static File ledgerFile(String filename) throws IOException {
        File base = new File(System.getProperty("user.home") + "/Desktop/LEDGER/");
        File target = new File(base, filename);
        // The trailing separator stops a sibling folder such as LEDGER2 from passing the prefix
        // test, because .../LEDGER2/x does not start with .../LEDGER/.
        String basePath = base.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + filename);
        }
        return target;
    }

    /**
     * Saves the reporter_a_customer spreadsheet for one customer and the entered date as the
     * customer name plus the date suffix and .xls; any failure is printed, not thrown.
     */
    void DownloadFactorPardis(String customer_id,String customerName) {
        URLConnection urlConnection = null;
        try {
            URL url = new URL("http://reports.example/PhpSpreadsheet1/reporter_a_customer.php?type=super" + get_date_appended()
                    + "&customer_id=" + customer_id + "");
            urlConnection = url.openConnection();
            String headerField = urlConnection.getHeaderField("Content-Disposition");
            String filename = customerName+get_date_appended_file()+".xls";


            // The body comes from a new request to the same URL, and try-with-resources closes
            // both the input stream and the output file even when copying fails.
            try (BufferedInputStream inputStream = new BufferedInputStream(
                    new URL("http://reports.example/PhpSpreadsheet1/reporter_a_customer.php?type=super" + get_date_appended()
                            + "&customer_id=" + customer_id + "").openStream());
                 FileOutputStream fileOS = new FileOutputStream(ledgerFile(filename))) {
                System.out.println("+++++" + filename);
                byte data[] = new byte[1024];
                int byteContent;
                // Writing only byteContent bytes keeps a short final block from adding leftover
                // bytes from the previous read.
                while ((byteContent = inputStream.read(data, 0, 1024)) != -1) {
                    fileOS.write(data, 0, byteContent);
                }
            } catch (IOException e) {
                // Failures in opening, in ledgerFile's name check or in copying land here, and a
                // partly written file can remain on disk.
                e.printStackTrace();
            }
        } catch (IOException ex) {
            // Catches failures before the copy starts, such as a malformed URL or an error opening
            // the first connection.
            ex.printStackTrace();
        }
    }



    /**
     * Follows the same flow as DownloadFactorPardis but uses the reporter_a_astan_customer script,
     * and puts a fixed text prefix and a space before the customer name in the file name.
     */
    void DownloadFactorAstan(String customer_id,String customerName) {
        URLConnection urlConnection = null;
        try {
            URL url = new URL("http://reports.example/PhpSpreadsheet1/reporter_a_astan_customer.php?type=super" + get_date_appended()
                    + "&customer_id=" + customer_id + "");
            urlConnection = url.openConnection();
            String headerField = urlConnection.getHeaderField("Content-Disposition");
            String filename = "موز "+customerName+get_date_appended_file()+".xls";


            try (BufferedInputStream inputStream = new BufferedInputStream(
                    new URL("http://reports.example/PhpSpreadsheet1/reporter_a_astan_customer.php?type=super" + get_date_appended()
                            + "&customer_id=" + customer_id + "").openStream());
                 FileOutputStream fileOS = new FileOutputStream(ledgerFile(filename))) {
                byte data[] = new byte[1024];
                int byteContent;
                while ((byteContent = inputStream.read(data, 0, 1024)) != -1) {
                    fileOS.write(data, 0, byteContent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Follows the same flow against reporter_a_customer_tejaratpardis and builds the same file
     * name as DownloadFactorPardis, so for the same customer and date one report overwrites the
     * other.
     */
    void DownloadFactortejaratpardis(String customer_id,String customerName) {
        URLConnection urlConnection = null;
        try {
            URL url = new URL("http://reports.example/PhpSpreadsheet1/reporter_a_customer_tejaratpardis.php?type=super" + get_date_appended()
                    + "&customer_id=" + customer_id + "");
            urlConnection = url.openConnection();
            String headerField = urlConnection.getHeaderField("Content-Disposition");
            String filename = customerName+get_date_appended_file()+".xls";


            try (BufferedInputStream inputStream = new BufferedInputStream(
                    new URL("http://reports.example/PhpSpreadsheet1/reporter_a_customer_tejaratpardis.php?type=super" + get_date_appended()
                            + "&customer_id=" + customer_id + "").openStream());
                 FileOutputStream fileOS = new FileOutputStream(ledgerFile(filename))) {
                byte data[] = new byte[1024];
                int byteContent;
                while ((byteContent = inputStream.read(data, 0, 1024)) != -1) {
                    fileOS.write(data, 0, byteContent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Follows the same flow against reporter_a_customer_ardebil and puts its own fixed prefix and
     * a space before the customer name.
     */
    void DownloadFactorgoje(String customer_id,String customerName) {
        URLConnection urlConnection = null;
        try {
            URL url = new URL("http://reports.example/PhpSpreadsheet1/reporter_a_customer_ardebil.php?type=super" + get_date_appended()
                    + "&customer_id=" + customer_id + "");
            urlConnection = url.openConnection();
            String headerField = urlConnection.getHeaderField("Content-Disposition");
            String filename = "گوجه "+customerName+get_date_appended_file()+".xls";


            try (BufferedInputStream inputStream = new BufferedInputStream(
                    new URL("http://reports.example/PhpSpreadsheet1/reporter_a_customer_ardebil.php?type=super" + get_date_appended()
                            + "&customer_id=" + customer_id + "").openStream());
                 FileOutputStream fileOS = new FileOutputStream(ledgerFile(filename))) {
                System.out.println("+++++" + filename);
                byte data[] = new byte[1024];
                int byteContent;
                while ((byteContent = inputStream.read(data, 0, 1024)) != -1) {
                    fileOS.write(data, 0, byteContent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the report for one customer and supplier pair on the entered date; the button
     * handler calls it once per ticked supplier.
     */
    void DownloadFactor(String customer_id,String customerName,String supplier_id,String supplierName)
    {
        URLConnection urlConnection = null;
        try {
            URL url = new URL("http://reports.example/PhpSpreadsheet1/reporter_a_customer_new.php?type=super" + get_date_appended()
                    + "&customer_id=" + customer_id + "&supplier_id="+supplier_id);
            urlConnection = url.openConnection();
            String headerField = urlConnection.getHeaderField("Content-Disposition");


            System.out.println("http://reports.example/PhpSpreadsheet1/reporter_a_customer_new.php?type=super" + get_date_appended()
                    + "&customer_id=" + customer_id + "&supplierr_id="+supplier_id);

            // Customer and supplier names are separated by a space, but the date follows directly,
            // so A, B and fields 1, 2 and 3 give "A B1-2-3.xls", and a repeat with the same names
            // and date overwrites that file.
            String filename = customerName+" "+supplierName+get_date_appended_file()+".xls";


            // This request URL is built separately from url above, so any change to the query has
            // to be made in both places to keep them the same.
            try (BufferedInputStream inputStream = new BufferedInputStream(
                    new URL("http://reports.example/PhpSpreadsheet1/reporter_a_customer_new.php?type=super" + get_date_appended()
                            + "&customer_id=" + customer_id + "&supplier_id="+supplier_id).openStream());
                 FileOutputStream fileOS = new FileOutputStream(ledgerFile(filename))) {
                System.out.println("+++++" + filename);
                byte data[] = new byte[1024];
                int byteContent;
                while ((byteContent = inputStream.read(data, 0, 1024)) != -1) {
                    // The copy loop is the same as in the other Download methods: 1024-byte
                    // blocks, writing only the count each read returned.
                    fileOS.write(data, 0, byteContent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }




}
