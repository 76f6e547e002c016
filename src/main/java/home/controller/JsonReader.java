package home.controller;

import java.io.IOException;

/**
 * Fetches a URL's body as text for the JSON and date requests.
 */
public class JsonReader {

    public static String jsonGetRequest(String urlString) throws IOException {
        return MainController.readUrl(urlString);
    }
}
