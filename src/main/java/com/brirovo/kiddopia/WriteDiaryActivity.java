/*
 * Lets a user write a diary entry for a student and post it to the server, with an optional
 * gallery image or PDF attachment. onCreate copies the user and student identifiers from the
 * launching intent into static fields and wires two buttons. The attachment chooser sets
 * isImageClick or isFileClick and launches a picker, and onActivityResult stores what comes back
 * as a bitmap or a file path. The post button checks for text and a network, then
 * sendUploadDataToServer builds one URL carrying the credentials and diary text and picks a route:
 * a Volley multipart request for an image, an AsyncTask using MultipartUtility for a file, or
 * HttpConnectionPost with a JSON body when there is no attachment. Every successful route, like
 * the back button, opens MainActivity on the diary category with the student's name and id and
 * finishes this activity.
 */
package com.brirovo.kiddopia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brirovo.kiddopia.httpconnection.Cons;
import com.brirovo.kiddopia.httpconnection.HttpCallBack;
import com.brirovo.kiddopia.httpconnection.HttpConnectionPost;
import com.brirovo.kiddopia.httpconnection.MySingleton;
import com.brirovo.kiddopia.util.FilePath;
import com.brirovo.kiddopia.util.MultipartUtility;
import com.brirovo.kiddopia.util.VolleyMultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteDiaryActivity extends CordovaActivity {
    EditText diary_body;
    Button postDiary;
    public static final int SELECT_PICTURES = 2928;
    Button Attachment;
    private Uri filePath;
    /**
     * Request code for the gallery pick, matched first in onActivityResult.
     */
    private final int IMG_REQUEST = 1;
    /**
     * Static, so these are shared by every instance and overwritten from the intent on each
     * onCreate.
     */
    static String student_nid;
    static String student_name;
    static String username;
    static String userpwd;
    static String uid;
    String diary_post_url;
    /**
     * The chooser sets exactly one of these two flags, and sendUploadDataToServer reads them to
     * choose the upload route.
     */
    boolean isImageClick = false;
    boolean isFileClick = false;
    Bitmap bitmap;
    /**
     * Local path of the picked file, read by doFileUpload; reset to an empty string when a PDF is
     * rejected for size.
     */
    String attachment_filePath = "";
    TextView textFile;
    String msg;
    ProgressDialog pDialog;
    private int PICK_PDF_REQUEST = 2;
    Spinner spinner;
    String[] spinnerValue = {"Academics", "Transport", "Accounts", "Misc", "Gen", "Leave Application"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_diary);


        Attachment = findViewById(R.id.bt_attachment);
        textFile = findViewById(R.id.text_file);
        spinner = findViewById(R.id.spinner1);
        postDiary = findViewById(R.id.diary_post);
        diary_body = findViewById(R.id.discription);
        diary_body.setCursorVisible(true);
        Intent intent = getIntent();
        username = intent.getStringExtra("username");
        userpwd = intent.getStringExtra("userpwd");
        uid = intent.getStringExtra("uid");
        student_nid = intent.getStringExtra("student_nid");
        student_name = intent.getStringExtra("student_name");

        // Saves the student name in app-private preferences; apply() writes asynchronously, so
        // onCreate does not wait on disk.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("CoolgSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("student_name", student_name);
        editor.apply();

        // One progress dialog is shared by all three upload routes; it cannot be cancelled, so it
        // stays up until a route hides it.
        pDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);


        Attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Options are matched by their label text below, so renaming one here means
                // changing the matching equals check too.
                final CharSequence[] options = {"Choose Image", "Choose Files", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(WriteDiaryActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Add Files!");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Choose Image")) {
                            // The flags are set before the picker returns, so they record the
                            // chosen kind even if the user backs out of the picker.
                            isImageClick = true;
                            isFileClick = false;

                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, IMG_REQUEST);

                            dialog.dismiss();
                        } else if (options[item].equals("Choose Files")) {
                            isFileClick = true;
                            isImageClick = false;

                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            // Limits the document picker to PDFs; the result comes back under
                            // PICK_PDF_REQUEST.
                            intent.setType("application/pdf");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(Intent.createChooser(intent, "Select Files"), PICK_PDF_REQUEST);
                        } else if (options[item].equals("Cancel")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();

            }
        });

        postDiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the body text is required; an attachment is optional.
                if (diary_body.getText().toString().isEmpty()) {
                    Toast.makeText(WriteDiaryActivity.this, "Please Write in Diary", Toast.LENGTH_LONG).show();
                } else {
                    // Connectivity is checked before any request is built.
                    if (isOnline()) {
                        sendUploadDataToServer();
                    } else {
                        Toast.makeText(getApplicationContext(), "You are not connected to Internet", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });



    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so the method returns false; a
        // network that is still connecting counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private void sendUploadDataToServer() {
        String teacher_post_url;
        Log.d("teacher_post_url", diary_body.getText().toString());
        // The URL is the base, then uid, "/", student_nid, then username, password and diary_post
        // as query values, plus an empty diary_classification. Each query value is URL-encoded, so
        // "Hi & bye" becomes "Hi+%26+bye"; uid and student_nid are inserted as they are.
        teacher_post_url = Cons.POST_DIARY_ATTACHMENT + uid + "/" + student_nid + "?username=" + encodeQueryValue(username) + "&password=" + encodeQueryValue(userpwd) +
                "&diary_post=" + encodeQueryValue(diary_body.getText().toString()) + "&diary_classification=";

        // The image route needs a decoded bitmap. If the gallery pick was cancelled, bitmap stays
        // null, and because isFileClick is false the post goes out without an attachment. A bitmap
        // from an earlier pick stays in place.
        if (isImageClick && bitmap != null) {
            diaryPostWithImage(teacher_post_url, bitmap);
        } else if (isFileClick) {
            // The file route runs on an AsyncTask because MultipartUtility does blocking network
            // I/O; the task rebuilds the same URL itself.
            new fileUploadTask().execute();
        } else {
            diaryPostWithOutImage(teacher_post_url);
        }


    }

    /**
     * String.valueOf turns a null value into the text "null", so a missing intent extra is sent as
     * that word rather than throwing. UTF-8 is always supported, so the catch is not reached in
     * practice.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void diaryPostWithOutImage(String teacher_post_url) {
        // Posts the body from postJson to the URL; preExecute shows the shared progress dialog and
        // postExecute receives the response text.
        new HttpConnectionPost(postJson(), new HttpCallBack() {
            @Override
            public void preExecute() {
                pDialog.show();
            }

            @Override
            public void postExecute(String result) {
                Log.e("Response 196", "response===" + result);
                pDialog.hide();
                // A null result counts as failure: the user gets a toast and stays on this screen,
                // where the entry can be posted again.
                if (result == null) {
                    Toast.makeText(getApplicationContext(), R.string.diary_not_posted, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The response is parsed but not inspected; a parse failure is only logged,
                    // and any non-null result is treated as a successful post.
                    JSONObject jsonObject = new JSONObject(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(WriteDiaryActivity.this, MainActivity.class);
                intent.putExtra("category", "diary");
                intent.putExtra("child_name", student_name);
                intent.putExtra("child_nid", student_nid);
                startActivity(intent);
                finish();

                Toast.makeText(getApplicationContext(), "Diary has been Posted!", Toast.LENGTH_SHORT).show();
            }
        }, teacher_post_url).execute();
    }

    /**
     * The body is always {"attachment": ""}, because the attachment routes send their data as a
     * multipart part instead.
     */
    private JSONObject postJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("attachment", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void diaryPostWithImage(String teacher_post_url, final Bitmap bitmap) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // This quality-100 JPEG is used only for the size logs; the uploaded bytes come from
        // getFileDataFromDrawable at quality 25.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        long imageBytes = bos.toByteArray().length;
        Log.d("Response===278", "imageBytes.length===" + imageBytes);
        pDialog.show();


        // Multipart POST to the same URL: the diary text travels in the query string and only the
        // image is in the body.
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, teacher_post_url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                try {
                    pDialog.hide();
                    // Parsed only for logging; a JSON error still falls through to the success
                    // navigation below.
                    JSONObject obj = new JSONObject(new String(response.data));
                    Log.d("Response===290", "Response===" + obj.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(WriteDiaryActivity.this, MainActivity.class);
                intent.putExtra("category", "diary");
                intent.putExtra("child_name", student_name);
                intent.putExtra("child_nid", student_nid);
                startActivity(intent);
                finish();

                Toast.makeText(getApplicationContext(), "Diary has been Posted!", Toast.LENGTH_SHORT).show();
            }


        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                pDialog.hide();
                Log.d("bavjnan 281", error.toString());
                // A timeout with no server response gets its own message; every other error,
                // including an HTTP error status, shows diary_not_posted.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(getApplicationContext(), "Oops. Timeout error!", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(getApplicationContext(), R.string.diary_not_posted, Toast.LENGTH_LONG).show();

            }

        }) {

            /*
             * Sends the image as the "attachment" part, named after the current time stamp
             */

            @Override
            protected Map<String, DataPart> getByteData() {

                Log.d("Response===", "response===" + bitmap);
                Map<String, DataPart> params = new HashMap<>();
                // The part is named from the current time in milliseconds, so a value of 1234
                // gives "1234.jpg".
                long imagename = System.currentTimeMillis();

                // The bitmap is re-encoded at quality 25 each time this method runs.
                params.put("attachment", new DataPart(imagename + ".jpg", getFileDataFromDrawable(bitmap)));
                return params;
            }

        };
        // bos is not written after the compress call, so every size log prints the same number.
        long imageBytes2 = bos.toByteArray().length;
        Log.d("Response===338", "imageBytes.length===" + imageBytes2);

        volleyMultipartRequest.setShouldCache(false);
        // A 600000 ms (ten-minute) timeout with zero retries, so a slow upload is not sent a
        // second time.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(600000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        long imageBytes3 = bos.toByteArray().length;
        Log.d("Response===343", "imageBytes.length===" + imageBytes3);
        //adding the request to volley
        MySingleton.getInstance(getApplicationContext()).addToRequestque(volleyMultipartRequest);
        long imageBytes1 = bos.toByteArray().length;
        Log.d("Response===362", "imageBytes.length===" + imageBytes1);
    }


    /**
     * Quality 25 keeps the request body small at the cost of detail; the whole bitmap is encoded
     * again on each call.
     */
    private byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        long imageBytes = byteArray.length;
        Log.d("Response===", "imageBytes.length===" + imageBytes);

        return byteArray;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Gallery result: the MediaStore DATA column gives a file path whose name is shown in
        // textFile, and the bitmap is loaded through the content resolver.
        if (requestCode == IMG_REQUEST && resultCode == RESULT_OK && data != null) {
            try {


                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getApplicationContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // If query returns null, this line throws a NullPointerException, which is caught
                // below and leaves bitmap unchanged.
                cursor.moveToFirst();

                try {
                    // The full image is decoded into memory; diaryPostWithImage later re-encodes
                    // this bitmap.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), selectedImage);
                    attachment_filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                    // Only the last path segment is shown, so "/sdcard/DCIM/a.jpg" shows as
                    // "a.jpg".
                    String file_Name = new File(attachment_filePath).getName();
                    textFile.setText(file_Name);
                } catch (IOException e) {
                    cursor.close();
                    e.printStackTrace();
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (requestCode == PICK_PDF_REQUEST && resultCode == RESULT_OK && data != null) {
            try {
                // filePath keeps the picked URI, and attachment_filePath gets whatever
                // FilePath.getPath returns for it; doFileUpload later opens that path as a File.
                filePath = data.getData();
                Log.d("pathjfe 424", "" + filePath);
                attachment_filePath = FilePath.getPath(this, filePath);
                Log.d("pathjfe ==426", "attachment_filePath" + attachment_filePath);

                String pdfUriString = filePath.toString();
                String file_size = attachment_filePath.getBytes().toString();
                Log.d("pathjfe ==435", "pdf size==" + data + "file_size=====" + file_size);

                if (pdfUriString.startsWith("content://")) {

                    Cursor cursor = null;

                    try {
                        cursor = getApplicationContext().getContentResolver().query(filePath, null, null, null, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            // A missing or non-numeric SIZE makes parseLong throw
                            // NumberFormatException, a subclass of IllegalArgumentException, so
                            // the outer catch handles it.
                            String file_name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            String fileSize = cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE));
                            Log.d("pathjfe ==435", "pdf file" + file_name);
                            Log.d("pathjfe ==435", "pdf file===" + fileSize);
                            // Both divisions truncate. For example, 6291455 bytes gives 6143 KB
                            // and then 5 MB, which is accepted, while 6291456 bytes gives 6144 KB
                            // and then 6 MB, which is rejected.
                            long fileSizeInKB = Long.parseLong(fileSize) / 1024;
                            long fileSizeInMB = fileSizeInKB / 1024;
                            Log.d("pathjfe ==435", "pdf file===6fileSizeInMB===" + fileSizeInMB);
                            if (fileSizeInMB < 6) {
                                textFile.setText(file_name);
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.filesize), Toast.LENGTH_SHORT).show();
                                final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).create();
                                alertDialog.setTitle("Alert!");
                                alertDialog.setMessage("File size is too large.Please select up to 5MB file");
                                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.hide();
                                    }
                                });
                                alertDialog.show();
                                // A rejected file clears the path and replaces the label, but
                                // isFileClick stays true.
                                attachment_filePath = "";
                                textFile.setText("File size is too large.Please select up to 5MB file");
                            }

                        }
                    } finally {
                        // The finally block closes the cursor even when reading the columns
                        // throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.d("getmesspdff", e.getMessage());
            }
        }
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread, so they can touch the dialog and start
     * activities, while doInBackground runs on a worker thread.
     */
    private class fileUploadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String teacher_post_url = Cons.POST_DIARY_ATTACHMENT + uid + "/" + student_nid + "?username=" + encodeQueryValue(username) + "&password=" + encodeQueryValue(userpwd) +
                    "&diary_post=" + encodeQueryValue(diary_body.getText().toString()) + "&diary_classification=";
            Log.d("teacher_post_url", diary_body.getText().toString());

            // The Boolean result is handed to onPostExecute, which decides between the failure
            // toast and navigation.
            return doFileUpload(teacher_post_url);
        }

        @Override
        protected void onPostExecute(Boolean uploaded) {
            super.onPostExecute(uploaded);
            pDialog.hide();
            // On failure the activity stays open, so the entry can be posted again.
            if (!uploaded) {
                Toast.makeText(getApplicationContext(), R.string.diary_not_posted, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(WriteDiaryActivity.this, MainActivity.class);
            intent.putExtra("category", "diary");
            intent.putExtra("child_name", student_name);
            intent.putExtra("child_nid", student_nid);
            startActivity(intent);
            finish();
            Toast.makeText(getApplicationContext(), "Diary has been Posted!", Toast.LENGTH_SHORT).show();
        }
    }

    /** Uploads the file with the diary; false when it could not be sent or the server refused it. */
    private boolean doFileUpload(String teacher_post_url) {
        // attachment_filePath was set in onActivityResult, and may be empty after a rejected PDF.
        Log.d("Response899 899===", "attachment_filepath " + attachment_filePath);

        try {
            MultipartUtility multipart = new MultipartUtility(teacher_post_url, "UTF-8");
            File uploadFile = new File(attachment_filePath);
            Log.d("Response899 472===", "doFileUpload===" + uploadFile);
            // A single part named "attachment", the same field name the image route uses.
            multipart.addFilePart("attachment", uploadFile);
            List<String> response = multipart.finish();
            // finish returns the response as separate lines, which are joined with newlines so the
            // whole body can be parsed as one JSON object.
            String retVal = TextUtils.join("\n", response);
            try {
                JSONObject obj = new JSONObject(retVal);
                // A response that is not JSON, or has no "message" key, leaves msg unchanged; the
                // error is only printed.
                msg = obj.getString("message");
                Log.d("Response 217===", "doFileUpload===" + retVal);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (String line : response) {
                System.out.println(line);
                Log.d("Response 487===", "doFileUpload===" + line);
            }
            // True for any response finish returned without an IOException; the JSON content does
            // not affect the result.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Response899 491===", "doFileUpload===" + e.getMessage());
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity by default; MainActivity is then started with
        // the same diary extras as after a successful post.
        super.onBackPressed();
        Log.e("Back Press", "Click");
        Intent intent = new Intent(WriteDiaryActivity.this, MainActivity.class);
        intent.putExtra("category", "diary");
        intent.putExtra("child_name", student_name);
        intent.putExtra("child_nid", student_nid);
        startActivity(intent);
        finish();
    }
}
