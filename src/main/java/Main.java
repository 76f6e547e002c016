/*
 * Starts the JavaFX application by loading the login screen from FXML and showing it in a 1000 by
 * 600 window.
 */
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Main is in the default package, so this relative resource name resolves from the
        // classpath root.
        Parent root = FXMLLoader.load(getClass().getResource("home/view/Login.fxml"));

        primaryStage.setTitle("Ledger System");
        primaryStage.setScene(new Scene(root, 1000, 600));
        primaryStage.show();
    }


    public static void main(String[] args) {
        launch(args);
    }
}
