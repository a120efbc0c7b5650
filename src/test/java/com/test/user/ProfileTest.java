/*
 * Tests the profile screens: editing the name, uploading a gallery photo, the camera permission,
 * changing the password and the price cards. Each test logs in with the device in London and
 * registers Gallery as the media provider, so a gallery pick resolves to a picture file the test
 * writes. Intents sent to other apps are read from otherApps, and results are fed back through the
 * shadow of the front activity. Server effects are checked in its store: the user row, uploads
 * looked up by path, and refused requests by their messages.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.test.user.activities.ChangePasswordActivity;
import com.test.user.activities.EditProfileActivity;
import com.test.user.activities.LoginActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.PriceCardActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.utils.SessionManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppHost {

    @Before
    public void loggedInInLondon() {
        logIn();
        placeDevice(LONDON);
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    private void home() {
        launch(SplashActivity.class);
        waitFor("the services of the area", () -> front() instanceof MainActivity && shows("Mini"));
    }

    /**
     * True once any intent sent to another app has this action.
     */
    private boolean opened(String action) {
        return otherApps.stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    /**
     * Taps the item at this position in the latest support AlertDialog's list, as a user choosing
     * from it.
     */
    private void pickInDialog(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    @Test
    public void aChangedNameShowsInTheDrawerAfterSaving() {
        home();
        click(R.id.profile_menu_btn);
        // The mail showing confirms that the profile has loaded from the server.
        waitFor("the profile", () -> front() instanceof EditProfileActivity && shows("asha@ridehub.example"));
        type(R.id.name_txt, "Asha Patel");
        click(R.id.save);
        waitFor("the server's reply", () -> shows("Profile updated"));
        click(R.id.back);
        waitFor("home", () -> front() instanceof MainActivity);
        assertEquals("Asha Patel", ((TextView) front().findViewById(R.id.tv_name)).getText().toString());
        // The new name shows in the drawer after coming back and is also in the server's user row.
        assertEquals("Asha Patel", server.store.byId("users", 1).get("name").getAsString());
    }

    @Test
    public void aPickedPhotoReachesTheServerAsACompressedImageAndShowsInTheDrawerAndProfile() throws Exception {
        // Writes a 2000×1500 PNG into the cache for the gallery provider to hand out.
        File picture = new File(app.getCacheDir(), "IMG_0001.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Gallery returns this path for any query, so the media URI given back below resolves to
        // this file.
        Gallery.picture = picture.getPath();
        home();
        click(R.id.profile_menu_btn);
        waitFor("the profile", () -> front() instanceof EditProfileActivity);
        click(R.id.iv_profile_pic_upload);
        // Item 1 of the photo chooser opens the gallery, while item 0 is the camera.
        pickInDialog(1);
        waitFor("the gallery", () -> opened(Intent.ACTION_PICK));
        // Answers the pick intent as if the gallery had returned a media URI.
        shadowOf(front()).receiveResult(otherApps.get(0), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        waitFor("the server's reply", () -> shows("Profile updated"));
        // The upload is looked up by the image path that the session saved from the server's
        // reply.
        byte[] uploaded = server.store.uploads.get(new SessionManager(app).getUserDetails().get("user_image"));
        Bitmap image = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // The 2000-wide picture arrives 1000 wide, so it was scaled before sending.
        assertEquals(1000, image.getWidth());
        String path = new SessionManager(app).getUserDetails().get("user_image");
        click(R.id.back);
        // The same server path must show in the drawer and then again on the profile.
        waitFor("the photo in the drawer", () -> front() instanceof MainActivity && showsPicture(R.id.iv_profile_pic, path));
        click(R.id.profile_menu_btn);
        waitFor("the photo on the profile", () -> front() instanceof EditProfileActivity && showsPicture(R.id.iv_profile_pic_upload, path));
    }

    @Test
    public void theCameraOpensOnlyOnceItsPermissionIsGranted() {
        EditProfileActivity profile = launch(EditProfileActivity.class);
        click(R.id.iv_profile_pic_upload);
        pickInDialog(0);
        waitFor("the permission request", () -> shadowOf(profile).getLastRequestedPermission() != null);
        // Choosing the camera first asks for the permission and opens nothing yet.
        assertFalse(opened(MediaStore.ACTION_IMAGE_CAPTURE));
        // The grant is made in the shadow app before the result is replayed, so a permission check
        // made then also passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        profile.onRequestPermissionsResult(shadowOf(profile).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the camera", () -> opened(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void aDeniedCameraPermissionIsNotAskedForAgain() {
        EditProfileActivity profile = launch(EditProfileActivity.class);
        click(R.id.iv_profile_pic_upload);
        pickInDialog(0);
        waitFor("the permission request", () -> shadowOf(profile).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        profile.onRequestPermissionsResult(asked.requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial the last request is still the same object, so no second request was
        // made.
        assertSame(asked, shadowOf(profile).getLastRequestedPermission());
        assertFalse(opened(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndTheRightOneChangesIt() {
        launch(EditProfileActivity.class);
        click(R.id.change_password_lout);
        waitFor("the password screen", () -> front() instanceof ChangePasswordActivity);
        // A wrong old password is typed with matching new ones.
        type(R.id.edt_o_pass, "secret124");
        type(R.id.edt_n_pass, "newpass99");
        type(R.id.edt_c_pass, "newpass99");
        click(R.id.ll_done_change_password);
        waitFor("the server's message", () -> shows("Your old password is wrong"));
        // Only the old field is corrected, and the new ones keep their text.
        type(R.id.edt_o_pass, "secret123");
        click(R.id.ll_done_change_password);
        waitFor("the profile", () -> front() instanceof EditProfileActivity);
        assertEquals("Your password has been changed", ShadowToast.getTextOfLatestToast());

        // Logging out and in again proves that the server changed the password: the old one is
        // refused and the new one lands home.
        new SessionManager(app).logoutUser();
        launch(LoginActivity.class);
        type(R.id.phone_edt, "9876543210");
        type(R.id.password_edt, "secret123");
        click(R.id.login_btn);
        waitFor("the server's message", () -> shows("Wrong password"));
        type(R.id.password_edt, "newpass99");
        click(R.id.login_btn);
        waitFor("home", () -> front() instanceof MainActivity);
    }

    @Test
    public void thePriceCardShowsTheAreasPricesAndAnotherAreasAfterChoosingIt() {
        home();
        click(R.id.rate_card_menu_btn);
        // London's cards show for the device's area, with the Mini row's fare and description.
        waitFor("London's price cards", () -> front() instanceof PriceCardActivity && shows("London") && shows("£2.50"));
        assertTrue(shows("Compact hatchback, up to 4 riders"));
        // The car picture loads by its server path.
        waitFor("the Mini's picture", () -> showsPicture(R.id.car_image, "vehicle/mini.png"));
        // The last service, then an area with fewer services.
        clickText(" Pool ");
        // Pool shows per-seat pricing.
        waitFor("Pool's prices", () -> shows("Per seat") && shows("£0.80"));
        click(R.id.area_btn);
        // Item 1 in the area dialog is Paris, whose cards are priced in euros and include Auto.
        pickInDialog(1);
        waitFor("Paris's price cards", () -> shows("Paris") && shows("€4.00"));
        assertTrue(shows("Auto"));
    }

    @Test
    public void thePriceCardComesBackAfterTheScreenTurns() {
        home();
        click(R.id.rate_card_menu_btn);
        waitFor("London's price cards", () -> front() instanceof PriceCardActivity && shows("£2.50"));
        // recreate destroys and rebuilds the activity as a rotation does, and the cards must show
        // again afterwards.
        front().recreate();
        waitFor("the price cards again", () -> front() instanceof PriceCardActivity && shows("London") && shows("£2.50"));
        assertTrue(shows("Compact hatchback, up to 4 riders"));
    }

    /** The device's media store: each picture in it is the one the host put there. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by a test before the pick; it is static so tests can set it without a handle on the
         * provider.
         */
        static String picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns one row with only the DATA column, holding the picture path whatever the URI
            // or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{picture});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts store nothing and return the URI with id 1 appended.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is stored, so deletes affect no rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates likewise affect no rows.
            return 0;
        }
    }
}
