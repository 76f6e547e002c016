/*
 * Tests drive the JavaFX screens from the JUnit thread by passing each step to fx, which runs it
 * on the FX application thread and waits for the result. The static fields are shared by every
 * test: one server process, the proxy port, and the ledger folder the program writes reports into.
 * setUp must finish before any window opens, because the program reads the proxy and user.home
 * settings only when it makes a request or saves a file. Each test leaves windows or files behind,
 * and closeWindowsAndEmptyLedger clears them so the next test starts from only what it opens
 * itself.
 */
package home.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program's jobs as Main joins them, against the reports-server stand-in in stubs/,
 * reached through the JVM's proxy setting, with user.home in a temporary folder.
 */
class LedgerSystemTest {

    /**
     * Used both as a list item and as the first part of report file names, so it must equal the
     * second customer name the server lists.
     */
    static final String CUSTOMER = "فروشگاه کریمی";

    /**
     * Static, so JUnit makes one folder for the whole class and all tests share the same home and
     * ledger.
     */
    @TempDir
    static Path home;
    /**
     * The program saves reports under home/Desktop/LEDGER; the tests read and empty it between
     * runs.
     */
    static Path ledger;
    static Process server;

    /**
     * Runs once before any test; the proxy and user.home must be set here before the program's
     * first request or file write.
     */
    @BeforeAll
    static void startServerAndToolkit() throws Exception {
        // Starts the server with the running JDK's java in source-file mode; port 0 asks it for
        // any free port, and the relative script path means tests must run from the project root.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ReportsServer.java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The server's first output line ends with its port, so a line ending in " 54321" sets the
        // proxy port to "54321".
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
        System.setProperty("user.home", home.toString());
        ledger = Files.createDirectories(home.resolve("Desktop/LEDGER"));
        // Without this, hiding the last window after a test would shut the FX runtime and every
        // later fx call would wait out its timeout; Platform.startup may also be called only once
        // per JVM.
        Platform.setImplicitExit(false);
        Platform.startup(() -> { });
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @AfterEach
    void closeWindowsAndEmptyLedger() throws Exception {
        // Hiding a window removes it from Window.getWindows, so the list is copied before
        // iterating over it.
        fx(() -> {
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
        // listFiles gives null when the folder is missing, which is why the missing-folder test
        // recreates it; only top-level files are removed.
        for (File file : ledger.toFile().listFiles()) {
            file.delete();
        }
    }

    /**
     * Blocks the test thread for up to 60 seconds; an exception thrown by the action comes back
     * wrapped in an ExecutionException, and a hang ends in a TimeoutException.
     */
    static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    /** Starts the program as its main method does and returns the login window. */
    static Stage start() throws Exception {
        // Main sits in the unnamed package, which a named package cannot import, so it is loaded
        // by name and started through the Application interface.
        return fx(() -> {
            Stage stage = new Stage();
            ((Application) Class.forName("Main").getDeclaredConstructor().newInstance()).start(stage);
            return stage;
        });
    }

    static Stage login(String username, String password) throws Exception {
        Stage login = start();
        fx(() -> {
            ((TextField) login.getScene().lookup("#loginusername")).setText(username);
            ((TextField) login.getScene().lookup("#loginpassword")).setText(password);
            ((Button) login.getScene().lookup("#loginButton")).fire();
            return null;
        });
        return login;
    }

    /**
     * Window.getWindows holds only showing windows, so the copy is a snapshot of what is on screen
     * now.
     */
    static List<Window> openWindows() throws Exception {
        return fx(() -> List.copyOf(Window.getWindows()));
    }

    static void setDate(Parent root, String year, String month, String day) {
        ((TextField) root.lookup("#yearTextField")).setText(year);
        ((TextField) root.lookup("#mounthTextField")).setText(month);
        ((TextField) root.lookup("#dayTextField")).setText(day);
    }

    static Set<String> ledgerFiles() throws Exception {
        try (var files = Files.list(ledger)) {
            return files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    /** Loads the main view as LoginController does and sets its date to 2026-12-15. */
    static MainController mainController() throws Exception {
        // The view is loaded without a stage, so no window opens and the controller can be called
        // directly.
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(LedgerSystemTest.class.getResource("/home/view/Main.fxml"));
            loader.load();
            setDate(loader.getRoot(), "2026", "12", "15");
            return loader.getController();
        });
    }

    @Test
    void startOpensTheLoginWindow() throws Exception {
        Stage login = start();

        assertEquals("Ledger System", login.getTitle());
        assertTrue(login.isShowing());
        assertNotNull(login.getScene().lookup("#loginButton"));
    }

    @Test
    void rightLoginOpensMainWindowAndClosesLogin() throws Exception {
        Stage login = login("operator", "PASSWORD_PLACEHOLDER");

        assertFalse(login.isShowing());
        List<Window> windows = openWindows();
        // Exactly one window: the login stage has been hidden and only the main view is showing.
        assertEquals(1, windows.size());
        assertNotNull(windows.get(0).getScene().lookup("#listViewPardis"));
    }

    @Test
    void wrongPasswordLeavesOnlyTheLoginWindow() throws Exception {
        Stage login = login("operator", "wrong");

        // Equal to a list holding only the login stage, so no other window opened and the login
        // window is still showing.
        assertEquals(List.of(login), openWindows());
    }

    @Test
    void loginWithServerUnreachableLeavesTheLoginWindowOpen() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // The port is bound and then closed right away, so nothing listens on it and the login
        // request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            Stage login = login("operator", "PASSWORD_PLACEHOLDER");

            assertEquals(List.of(login), openWindows());
        } finally {
            // Restored in finally so later tests still reach the server even if the assertion
            // fails.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void mainWindowShowsServerCustomersSuppliersAndDate() throws Exception {
        login("operator", "PASSWORD_PLACEHOLDER");
        Parent root = openWindows().get(0).getScene().getRoot();

        assertEquals(List.of("Rahimi Store", CUSTOMER), ((ListView<String>) root.lookup("#listViewPardis")).getItems());
        List<String> suppliers = ((ListView<CheckBox>) root.lookup("#listViewSelected")).getItems().stream()
                .map(CheckBox::getText).collect(Collectors.toList());
        assertEquals(List.of("Green Farms", "Astan Fruit", "North Dairy"), suppliers);
        LocalDate today = LocalDate.now();
        assertEquals(String.valueOf(today.getYear()), ((TextField) root.lookup("#yearTextField")).getText());
        // Month and day are zero-padded, so 5 March gives "03" and "05".
        assertEquals(String.format("%02d", today.getMonthValue()), ((TextField) root.lookup("#mounthTextField")).getText());
        assertEquals(String.format("%02d", today.getDayOfMonth()), ((TextField) root.lookup("#dayTextField")).getText());
    }

    @Test
    @SuppressWarnings("unchecked")
    void buttonDownloadsOneReportPerCheckedSupplier() throws Exception {
        login("operator", "PASSWORD_PLACEHOLDER");
        Parent root = openWindows().get(0).getScene().getRoot();
        // All UI changes and the button press run in one FX task, so the handler sees the date,
        // selection and checks already set.
        fx(() -> {
            setDate(root, "2026", "12", "15");
            ((ListView<String>) root.lookup("#listViewPardis")).getSelectionModel().select(CUSTOMER);
            List<CheckBox> suppliers = ((ListView<CheckBox>) root.lookup("#listViewSelected")).getItems();
            // Per the expected supplier order, these two are Green Farms and Astan Fruit, and
            // North Dairy stays unchecked.
            suppliers.get(0).setSelected(true);
            suppliers.get(1).setSelected(true);
            ((Button) root.lookup("#buttonPardis")).fire();
            return null;
        });

        // The name is the customer, a space, the supplier, then the date with no separator, for
        // example "... Green Farms2026-12-15.xls"; exactly two files means the unchecked supplier
        // got none.
        assertEquals(Set.of(CUSTOMER + " Green Farms2026-12-15.xls", CUSTOMER + " Astan Fruit2026-12-15.xls"),
                ledgerFiles());
        String report = Files.readString(ledger.resolve(CUSTOMER + " Green Farms2026-12-15.xls"));
        // The report text is passed as the failure message, so a failing run prints what was
        // saved.
        assertTrue(report.contains("Onions"), report);
        assertFalse(report.contains("Apples"), report);
    }

    @Test
    void downloadWithoutTheLedgerFolderReportsTheError() throws Exception {
        MainController controller = mainController();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Files.delete fails on a non-empty folder; the ledger is empty here because the previous
        // test's cleanup cleared it.
        Files.delete(ledger);
        System.setErr(new PrintStream(err, true));
        try {
            fx(() -> {
                controller.DownloadFactor("1", "Rahimi Store", "10", "Green Farms");
                return null;
            });
        } finally {
            // Restored and recreated before the assertion, so a failure still leaves stderr and
            // the folder in place for later tests.
            System.setErr(stderr);
            Files.createDirectories(ledger);
        }

        // The method must print the exception and return; if it threw, fx would raise an
        // ExecutionException and the test would fail before reaching this line.
        assertTrue(err.toString().contains("FileNotFoundException"), err.toString());
    }

    @Test
    void customerOnlyReportSavesThatCustomersRowsOfTheDate() throws Exception {
        MainController controller = mainController();
        fx(() -> {
            controller.DownloadFactorAstan("1", "Rahimi Store");
            return null;
        });

        // The expected name has a fixed prefix in front of the customer name and the date.
        String report = Files.readString(ledger.resolve("موز Rahimi Store2026-12-15.xls"));
        assertTrue(report.contains("Tomatoes") && report.contains("Bananas") && report.contains("Yogurt"), report);
        assertFalse(report.contains("Potatoes"), report);
    }

    @Test
    void nameThatLeavesTheLedgerFolderWritesNothing() throws Exception {
        MainController controller = mainController();
        fx(() -> {
            // LEDGER/../../escape resolves to home/escape, so an unguarded write would create
            // "escape Green Farms2026-12-15.xls" directly in home, which the second assertion
            // checks for.
            controller.DownloadFactor("1", "../../escape", "10", "Green Farms");
            return null;
        });

        assertEquals(Set.of(), ledgerFiles());
        assertFalse(Files.exists(home.resolve("escape Green Farms2026-12-15.xls")));
    }
}
