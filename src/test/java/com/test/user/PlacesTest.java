/*
 * Tests choosing places on the home map and in the place search. In drop mode the drop address
 * follows the map camera, and the search lists matching places and fills the drop. The stops
 * screen adds and deletes stops and hands them back home, and the favourite panel saves the pickup
 * or a map point under the user on the server. Each test logs in with the device in London; home()
 * waits for the pickup and services and returns the map, and search() checks the listed places in
 * order before tapping one. The static stops array on MainActivity is cleared after each test so
 * stops do not carry over.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.test.user.activities.MainActivity;
import com.test.user.activities.PlacePickerActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.activities.addStops.AddStopsActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PlacesTest extends AppHost {

    private static final String HEATHROW = "Heathrow Airport, Hounslow TW6, London, UK";
    private static final String KINGS_CROSS = "King's Cross Station, Euston Rd, London N1 9AL, UK";
    private static final String KINGS_ROAD = "Kings Road, Chelsea, London SW3, UK";
    /**
     * Moving the map to this point resolves to Rue de Rivoli, Paris.
     */
    private static final double[] RIVOLI = {48.8606, 2.3376};

    @Before
    public void loggedInInLondon() {
        logIn();
        placeDevice(LONDON);
    }

    @After
    public void forgetTheStops() {
        MainActivity.stopsJsonArray = null;
    }

    private GoogleMap home() {
        launch(SplashActivity.class);
        waitFor("home with its pickup", () -> front() instanceof MainActivity && shows("Trafalgar Square, London") && shows("Mini"));
        // The map comes through a callback, so a one-element array holds it until waitFor sees it
        // set.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) front()).getSupportFragmentManager().findFragmentById(R.id.map_frag_main)).getMapAsync(ready -> map[0] = ready);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    private void moveMap(GoogleMap map, double[] point) {
        // moveCamera jumps with no animation, so the camera is on the point as soon as the call
        // returns.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(point[0], point[1])).zoom(16).build()));
    }

    /**
     * Reads from whichever activity is in front at the time of the call, so it follows screen
     * changes.
     */
    private String text(int id) {
        return ((TextView) front().findViewById(id)).getText().toString();
    }

    /** In the place search: types, waits for the places listed, and taps the one at this index. */
    private void search(String typed, String[] listed, int pick) {
        waitFor("the place search", () -> front() instanceof PlacePickerActivity);
        type(R.id.search_place, typed);
        // The list view is looked up once, so the waits that follow assume the search screen stays
        // in front.
        ListView places = (ListView) front().findViewById(R.id.places_list);
        // Waits on the count only and then checks each entry's text in order, so an empty array
        // waits for an empty list.
        waitFor("the places listed", () -> places.getCount() == listed.length);
        for (int i = 0; i < listed.length; i++) {
            assertEquals(listed[i], places.getItemAtPosition(i));
        }
        // A negative index checks the listing without picking, which leaves the search open.
        if (pick >= 0) {
            places.performItemClick(null, pick, pick);
        }
    }

    private JsonArray favourites() {
        // Synchronises on the store so the read does not interleave with other code that locks it.
        // The array is null while the user has none, which the tests use both to wait for a save
        // and to check that none happened.
        synchronized (server.store) {
            return server.store.byId("users", 1).getAsJsonArray("favourite_locations");
        }
    }

    @Test
    public void theDropFollowsTheMapInDropModeAndPickupModeComesBack() {
        GoogleMap map = home();
        click(R.id.drop_layout);
        // Entering drop mode shows the drop's heart.
        assertEquals(View.VISIBLE, front().findViewById(R.id.drop_fav_image).getVisibility());
        moveMap(map, RIVOLI);
        waitFor("the drop's address", () -> text(R.id.drop_address_txt).equals("Rue de Rivoli, Paris"));
        // The pickup keeps its address while the map moves the drop.
        assertEquals("Trafalgar Square, London", text(R.id.pick_address_txt));

        click(R.id.pick_layout);
        // Back in pickup mode the camera returns to the pickup's point, while the drop keeps its
        // address.
        assertEquals(new LatLng(LONDON[0], LONDON[1]), map.getCameraPosition().target);
        assertEquals(View.VISIBLE, front().findViewById(R.id.pick_fav_image).getVisibility());
        assertEquals(View.GONE, front().findViewById(R.id.drop_fav_image).getVisibility());
        assertEquals("Rue de Rivoli, Paris", text(R.id.drop_address_txt));
    }

    @Test
    public void aTypedSearchListsMatchingPlacesAndPickingOneSetsTheDrop() {
        GoogleMap map = home();
        click(R.id.drop_layout);
        // In drop mode, the drop row again opens the search, centred on the map.
        click(R.id.drop_layout);
        waitFor("the place search", () -> front() instanceof PlacePickerActivity);
        assertEquals("" + LONDON[0], front().getIntent().getStringExtra("LATITUDE"));
        // Nearest first.
        search("airport", new String[]{HEATHROW, "Charles de Gaulle Airport, 95700 Roissy-en-France, France"}, 0);
        waitFor("home with the drop", () -> front() instanceof MainActivity && text(R.id.drop_address_txt).equals(HEATHROW));
        // Picking a place also moves the camera to that place's coordinates.
        assertEquals(new LatLng(51.47, -0.4543), map.getCameraPosition().target);
        assertEquals("Trafalgar Square, London", text(R.id.pick_address_txt));
    }

    @Test
    public void aSearchWithNoMatchEmptiesTheListAndBackingOutPicksNothing() {
        home();
        click(R.id.drop_layout);
        click(R.id.drop_layout);
        // A list of matches comes first to prove the search works, so the empty list for kingz
        // means no match rather than nothing loaded.
        search("king", new String[]{KINGS_CROSS, KINGS_ROAD}, -1);
        search("kingz", new String[0], -1);
        front().onBackPressed();
        waitFor("home", () -> front() instanceof MainActivity);
        // Backing out of the search leaves the drop empty.
        assertEquals("", text(R.id.drop_address_txt));
    }

    @Test
    public void twoStopsAddedAndOneRemovedComeBackHomeAsOneStop() throws Exception {
        GoogleMap map = home();
        clickText("Add stops");
        // With no drop set, Add stops shows only the message and stays on home.
        waitFor("the message", () -> shows("PLease Enter Drop Location"));
        assertTrue(front() instanceof MainActivity);

        click(R.id.drop_layout);
        moveMap(map, RIVOLI);
        waitFor("the drop", () -> text(R.id.drop_address_txt).equals("Rue de Rivoli, Paris"));
        clickText("Add stops");
        waitFor("the stops screen", () -> front() instanceof AddStopsActivity);
        assertEquals("Trafalgar Square, London", text(R.id.pick_address_txt));
        assertEquals("Rue de Rivoli, Paris", text(R.id.drop_address_txt));
        // Each pass adds one stop through the search, King's Cross on the first pass and Kings
        // Road on the second.
        for (int pick = 0; pick < 2; pick++) {
            click(R.id.drop_fav_image);
            search("king", new String[]{KINGS_CROSS, KINGS_ROAD}, pick);
            waitFor("the stop", () -> front() instanceof AddStopsActivity && shows(KINGS_CROSS));
        }
        waitFor("both stops", () -> shows(KINGS_ROAD));
        // The first Delete found removes King's Cross.
        clickText("Delete");
        waitFor("one stop left", () -> !shows(KINGS_CROSS) && shows(KINGS_ROAD));
        // Done asks for confirmation in a dialog, which is accepted with its positive button.
        click(R.id.btnDone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("home", () -> front() instanceof MainActivity);
        // Home counts the drop together with the kept stop, so one stop shows as 2 stops and the
        // array holds the drop first.
        assertEquals("2 stops", text(R.id.tvStops));
        JSONArray stops = MainActivity.stopsJsonArray;
        assertEquals(2, stops.length());
        assertEquals("Rue de Rivoli, Paris", stops.getJSONObject(0).getString("drop_location"));
        assertEquals(KINGS_ROAD, stops.getJSONObject(1).getString("drop_location"));
        // The coordinates are stored as strings.
        assertEquals("51.4875", stops.getJSONObject(1).getString("drop_latitude"));
        assertEquals("-0.1687", stops.getJSONObject(1).getString("drop_longitude"));
    }

    @Test
    public void afterFourStopsRemovingOneLetsAnotherBeAdded() {
        // Launched directly with the pickup and drop extras, coordinates as strings, so home is
        // skipped.
        launch(AddStopsActivity.class, new Intent(app, AddStopsActivity.class).putExtra("PICK_LOCATION", "Trafalgar Square, London")
                .putExtra("PICK_LATITUDE", "" + LONDON[0]).putExtra("PICK_LONGITUDE", "" + LONDON[1])
                .putExtra("DROP_LOCATION", "Rue de Rivoli, Paris").putExtra("DROP_LATITUDE", "" + RIVOLI[0]).putExtra("DROP_LONGITUDE", "" + RIVOLI[1]));
        for (int stops = 1; stops <= 4; stops++) {
            // Copied into an effectively final local so the lambda can use it.
            long shown = stops;
            click(R.id.drop_fav_image);
            search("king", new String[]{KINGS_CROSS, KINGS_ROAD}, 0);
            // Counts the texts exactly equal to King's Cross to know how many stops are showing.
            waitFor("the stop", () -> front() instanceof AddStopsActivity && texts().stream().filter(KINGS_CROSS::equals).count() == shown);
        }
        clickText("Delete");
        waitFor("three stops left", () -> texts().stream().filter(KINGS_CROSS::equals).count() == 3);
        // After one of the four is deleted, the heart opens the search again, which is how the
        // test sees that adding is allowed.
        click(R.id.drop_fav_image);
        waitFor("the place search", () -> front() instanceof PlacePickerActivity);
    }

    @Test
    public void aSavedFavouriteIsStoredUnderTheUserAndFillsTheHeart() {
        home();
        click(R.id.pick_fav_image);
        assertEquals("Trafalgar Square, London", text(R.id.fav_address));
        click(R.id.work);
        click(R.id.save);
        ImageView heart = (ImageView) front().findViewById(R.id.pick_fav_image);
        // The heart's drawable is compared by the resource id it was created from, as recorded by
        // its shadow.
        waitFor("the filled heart", () -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_black_24dp);
        JsonObject saved = favourites().get(0).getAsJsonObject();
        // The category is stored as a string, and choosing Work saves 2.
        assertEquals("2", saved.get("category").getAsString());
        assertEquals("Trafalgar Square, London", saved.get("location").getAsString());
        // The coordinates are doubles, so they are compared with a 1e-9 tolerance.
        assertEquals(LONDON[0], saved.get("latitude").getAsDouble(), 1e-9);
        assertEquals(LONDON[1], saved.get("longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void choosingOtherShowsTheNameField() {
        home();
        click(R.id.pick_fav_image);
        View name = front().findViewById(R.id.address_name);
        // The name field shows only for Others, and choosing Home hides it again.
        assertEquals(View.GONE, name.getVisibility());
        click(R.id.others);
        assertEquals(View.VISIBLE, name.getVisibility());
        click(R.id.home);
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void withTheFavouritePanelOpenTheMapMovesTheFavouriteNotThePickup() {
        GoogleMap map = home();
        click(R.id.pick_fav_image);
        // With the panel open, moving the map changes the favourite's address and leaves the
        // pickup as it was.
        moveMap(map, RIVOLI);
        waitFor("the favourite's address", () -> text(R.id.fav_address).equals("Rue de Rivoli, Paris"));
        assertEquals("Trafalgar Square, London", text(R.id.pick_address_txt));
        click(R.id.others);
        type(R.id.address_name, "Gym");
        click(R.id.save);
        // The save reaches the server asynchronously, so the test waits for the array to appear.
        waitFor("the saved favourite", () -> favourites() != null);
        JsonObject saved = favourites().get(0).getAsJsonObject();
        assertEquals("3", saved.get("category").getAsString());
        assertEquals("Gym", saved.get("other_name").getAsString());
        assertEquals("Rue de Rivoli, Paris", saved.get("location").getAsString());
        assertEquals(RIVOLI[0], saved.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void savingWithNoDropSetShowsTheMessage() {
        home();
        click(R.id.drop_layout);
        click(R.id.drop_fav_image);
        // Saves from the drop's panel while no drop is chosen.
        click(R.id.save);
        waitFor("the message", () -> shows("Please enter a drop location"));
        // Nothing is stored under the user.
        assertEquals(null, favourites());
    }
}
