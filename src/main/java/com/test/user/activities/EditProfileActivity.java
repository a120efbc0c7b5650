/*
 * Lets the user change their name, email and profile photo, and sends the changes to the
 * edit-profile endpoint. The fields are filled from the values stored in SessionManager on each
 * onResume. Two text watchers show the save button only while the name or email differs from those
 * stored values. A photo from the camera or the gallery is compressed and uploaded at once from
 * onActivityResult, while the save button sends the text fields alone. Both paths go through
 * editProfile and ApiManagerNew, whose reply reaches onFetchComplete; that method writes the
 * returned profile back to the session and refills the fields.
 */
package com.test.user.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.test.user.R;
import com.test.user.customviews.typefaces.TypeFaceGoogleBold;
import com.test.user.models.ModelEditProfile;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.ImageCompressMode;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements APIFETCHER so that ApiManagerNew, built with this activity as its listener, reports
 * request results back here.
 */
public class EditProfileActivity extends Activity implements ApiManagerNew.APIFETCHER {


    /*
    *
    * UI Binding Using Butter Knife
    *
    * */
    @Bind(R.id.save)
    TypeFaceGoogleBold save;
    @Bind(R.id.back)
    LinearLayout back;
    @Bind(R.id.iv_profile_pic_upload)
    CircleImageView ivProfilePicUpload;
    @Bind(R.id.name_txt)
    EditText nameTxt;
    @Bind(R.id.email_address_txt)
    EditText emailAddressTxt;
    @Bind(R.id.edt_layout)
    LinearLayout edtLayout;
    @Bind(R.id.phone_txt)
    TextView phoneTxt;
    @Bind(R.id.edit_phone_btn)
    LinearLayout editPhoneBtn;
    @Bind(R.id.change_password_lout)
    LinearLayout changePasswordLout;
    @Bind(R.id.root)
    LinearLayout root;
    ApiManagerNew apiManagerNew;
    SessionManager sessionmanager;
    /**
     * Holds the path the compressor returned for the latest picked image; it is passed straight on
     * to editProfile.
     */
    private String COMPRESSES_IMAGE = "";
    /*
    *
    * Permission Settings
    *
    * */
    private static final int RC_CAMERA_PERM = 123;
    /**
     * 122 tags the camera capture and 124 the gallery pick. Both must differ from each other and
     * from the permission code 123, because onActivityResult and onRequestPermissionsResult branch
     * on these values.
     */
    private static final int CAMERS_PICKER = 122;
    private static final int GALLERY_PICKER = 124;

    /**
     * Uri of the MediaStore row the camera writes into. It is set in cameraTask, restored in
     * onCreate from saved state, and read again when the capture returns.
     */
    private Uri imageUri;
    private ContentValues values;

    private final String TAG = "EditProfileActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionmanager = new SessionManager(this);
        setContentView(R.layout.activity_edit_profile);
        // Restores the capture target before the camera result arrives; without this, a recreated
        // activity could not load the photo in the CAMERS_PICKER branch.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }


        // Binding must follow setContentView, because the views are looked up in the layout it
        // installs, and it must come before any listener is attached.
        ButterKnife.bind(this);

        apiManagerNew = new ApiManagerNew(this, this);

        ivProfilePicUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPickerDialog();

            }
        });

        back.setOnClickListener(view -> {
            finish();
        });

        changePasswordLout.setOnClickListener(view -> {
            startActivity(new Intent(EditProfileActivity.this, ChangePasswordActivity.class));

        });

        // Each keystroke compares the whole field with the stored first name. For example, with a
        // stored name of "Ann", typing "Anna" shows save, and deleting back to "Ann" hides it
        // again, as long as the email also matches.
        nameTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {


                // Save is hidden when both fields match the stored values. A missing key compares
                // as the text "null".
                if (charSequence.toString().equals("" + sessionmanager.getUserDetails().get("user_first_name"))
                        && emailAddressTxt.getText().toString().equals("" + sessionmanager.getUserDetails().get("user_email"))) {

                    save.setVisibility(View.GONE);

                } else {

                    save.setVisibility(View.VISIBLE);

                }


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Same check as the name watcher with the roles swapped, so an edit in either field
        // re-evaluates both; the session details are read afresh on every keystroke.
        emailAddressTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {


                if (charSequence.toString().equals("" + sessionmanager.getUserDetails().get("user_email"))
                        && nameTxt.getText().toString().equals("" + sessionmanager.getUserDetails().get("user_first_name"))) {
                    save.setVisibility(View.GONE);

                } else {

                    save.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // An empty path makes editProfile send the text-only request; a photo is sent only from
        // onActivityResult.
        save.setOnClickListener(view -> {

            editProfile("");

        });


    }

    /**
     * Builds the form from the current text of the three views and chooses the request by the
     * image path. An empty path posts only the fields; any other path also attaches that file
     * under profile_image. Both calls use the name EDIT_PROFILE, so the reply is handled in
     * onFetchComplete, and a thrown exception is shown in a Snackbar and logged.
     */
    private void editProfile(String image) {


        try {

            HashMap<String, File> file_data = new HashMap<String, File>();
            file_data.put("profile_image", new File(image));

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("name", "" + nameTxt.getText().toString());
            data.put("email", "" + emailAddressTxt.getText().toString());
            // The phone comes from the TextView that setDataonView fills, so the request carries
            // the stored number as displayed.
            data.put("phone", "" + phoneTxt.getText().toString());



            /*
            *
            * Operating Api Call with and without image
            *
            * */



            if(image.equals("")){


                apiManagerNew._post("EDIT_PROFILE", "https://www.taxiservice.example/public/api/user/edit-profile", data, sessionmanager);

            }else {


                apiManagerNew._post_image("EDIT_PROFILE", "https://www.taxiservice.example/public/api/user/edit-profile", data,file_data, sessionmanager);


            }


        } catch (Exception e) {

            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();

            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());

        }


    }

    /**
     * Shows a two-row list whose positions follow the order of the add calls: 0 starts the camera
     * through cameraTask and 1 opens the system image picker. Either choice closes the dialog.
     */
    private void openPickerDialog() {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);

        builderSingle.setTitle("Upload Photo");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);


        arrayAdapter.add(getString(R.string.camera));

        arrayAdapter.add(getString(R.string.Gallery));
        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {

                    try {
                        cameraTask();
                    } catch (Exception ee) {

                    }

                } else if (which == 1) {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, GALLERY_PICKER);
                }
                dialog.dismiss();

            }
        });
        builderSingle.show();
    }

    /**
     * Keeps imageUri while the camera is open, in case the system ends this activity meanwhile.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the fields from the session each time the screen comes back, which also hides
        // save through the watchers. onActivityResult runs before onResume, so an upload started
        // there reads the fields before they are refilled.
        setDataonView();
    }


    /**
     * Works only with the camera permission. Without it, the method asks for the permission, and a
     * grant returns through onRequestPermissionsResult, which calls this method again.
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    public void cameraTask() throws Exception {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            // Have permission, do the thing!

            try {


                values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                // Inserting an empty row gives a content Uri that the camera writes the full-size
                // photo into through EXTRA_OUTPUT. onActivityResult deletes the row if the capture
                // is cancelled.
                imageUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                startActivityForResult(intent, CAMERS_PICKER);


                Toast.makeText(this, "trying to open camera ", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {

                Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();

            }


        } else {
            // Ask for one permission


            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),
                    RC_CAMERA_PERM, Manifest.permission.CAMERA);


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // Opens the camera once its permission is granted. A denial is left as it is, so the
            // permission is not asked for again until the user picks the camera.
            if (requestCode == RC_CAMERA_PERM && EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                cameraTask();
            }
        } catch (Exception e) {

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A cancelled camera or gallery pick changes nothing; the camera's empty row goes. Any
        // failure in the branches below ends in the Snackbar.
        if (resultCode != RESULT_OK) {
            if (requestCode == CAMERS_PICKER && imageUri != null) {
                getContentResolver().delete(imageUri, null, null);
            }
            return;
        }
        switch (requestCode) {

            case CAMERS_PICKER:

                try {


                    ImageCompressMode imageCompressMode = new ImageCompressMode(this);

                    // Shows the bitmap read back from the MediaStore row, then compresses the file
                    // at that row's path; the compressed path is what gets uploaded.
                    ivProfilePicUpload.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri));

                    COMPRESSES_IMAGE = imageCompressMode.compressImage(getRealPathFromURI(imageUri));


                    // Save is shown and the upload starts straight away with the current name and
                    // email, without waiting for a tap on save.
                    save.setVisibility(View.VISIBLE);
                    editProfile(COMPRESSES_IMAGE);

                } catch (Exception e) {


                    Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();


                }

                break;

            case GALLERY_PICKER:


                try {


                    ImageCompressMode imageCompressMode = new ImageCompressMode(this);

                    // The gallery returns the chosen image's Uri in the result intent. Glide
                    // displays it, and the file path for compression is resolved from the same
                    // Uri.
                    Glide.with(this).load(data.getData()).into(ivProfilePicUpload);

                    COMPRESSES_IMAGE = imageCompressMode.compressImage(getRealPathFromURI(data.getData()));


                    save.setVisibility(View.VISIBLE);
                    editProfile(COMPRESSES_IMAGE);


                } catch (Exception e) {


                    Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();

                }


                break;

        }


    }


    /**
     * Turns a content Uri into a file path by reading the DATA column of the first row the
     * resolver returns. An empty result makes getString throw; both callers catch this and show
     * the Snackbar.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * Fills the three fields from the session map, where "" + turns a missing value into the text
     * "null". The photo loads from the site's public folder only when user_image holds something
     * other than the text "null". If user_image is absent from the map, equals throws and the
     * method ends in the Snackbar.
     */
    private void setDataonView() {

        /*
        *
        *  Setting the UI Data From SessionManager
        * */
        try {

            nameTxt.setText("" + sessionmanager.getUserDetails().get("user_first_name"));

            phoneTxt.setText("" + sessionmanager.getUserDetails().get("user_phone_number"));

            emailAddressTxt.setText("" + sessionmanager.getUserDetails().get("user_email"));


            if (!sessionmanager.getUserDetails().get("user_image").equals("null")) {

                Glide.with(this).load("https://www.taxiservice.example/public/" + sessionmanager.getUserDetails().get("user_image")).into(ivProfilePicUpload);

            }


        } catch (Exception e) {

            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();

            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());

        }


    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {

    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {

            // The reply is parsed as ModelEditProfile regardless of the API name, since
            // EDIT_PROFILE is the only request this screen sends.
            ModelEditProfile modelEditProfile = SingletonGson.getInstance().fromJson("" + script, ModelEditProfile.class);

            Snackbar.make(root, "" + modelEditProfile.getMessage(), Snackbar.LENGTH_SHORT).show();

            // Rewrites the session with the profile the server returned. logintype is read from
            // the current session so that it survives the rewrite.
            sessionmanager.createLoginSession(
                    "" + modelEditProfile.getData().getId(),
                    "" + modelEditProfile.getData().getUserName(),
                    "" + modelEditProfile.getData().getEmail(),
                    "" + modelEditProfile.getData().getUserPhone(),
                    "" + modelEditProfile.getData().getUserProfileImage(),
                    "" + sessionmanager.getUserDetails().get("logintype"));

            // Refilling from the new session values makes the fields match them again, so the
            // watchers hide save.
            setDataonView();


        } catch (Exception e) {

            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();

            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());

        }


    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {

        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();

    }
}
