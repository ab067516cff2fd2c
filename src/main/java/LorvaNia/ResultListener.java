package LorvaNia;

import java.util.ArrayList;

/**
 * Told by BoxPager of the rows of a reply: all of them first, then each before it is handled.
 */
public interface ResultListener {

    void onItems(ArrayList<JsonObject> rows);

    void onItem(JsonObject row);
}
