/*
 * Runs the login screen. initialize sets a dark text colour on both input fields and makes the
 * button call loginUser. When the trimmed username and password both match fixed values, loginUser
 * loads the main view, runs its controller's initialize, shows it in a new window and then closes
 * the login window. Any other input leaves the screen unchanged and shows no message.
 */
package home.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class LoginController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private TextField loginusername;

    @FXML
    private PasswordField loginpassword;

    @FXML
    private Button loginButton;

    @FXML
    void initialize() {
        // The inner text colour is set in code, so it applies whatever stylesheet the FXML uses.
        loginusername.setStyle("-fx-text-inner-color: #212121");
        loginpassword.setStyle("-fx-text-inner-color: #212121");
        loginButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent actionEvent) {
                System.out.println("test");
                try {
                    System.out.println("test2");
                    loginUser();

                } catch (IOException e) {
                    // A failure to load Main.fxml, or an IOException from the main controller's
                    // network reads, is only printed here, and the login window stays open.
                    e.printStackTrace();
                }

            }
        });
    }


    void loginUser() throws IOException
    {
        // Both inputs are trimmed, so leading or trailing spaces are accepted, and the comparison
        // is case-sensitive.
        if(loginusername.getText().toString().trim().equals("operator")  && loginpassword.getText().toString().trim().equals("PASSWORD_PLACEHOLDER")) {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/home/view/Main.fxml"));
            loader.load();
            Parent root = loader.getRoot();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            // getController returns a controller only after load has run, so this call must stay
            // after loader.load().
            MainController mainController = loader.getController();
            mainController.initialize();
            stage.show();

            // close the login window
            ((Stage) (loginButton.getScene().getWindow())).close();
        }

    }
}
