/*
 * Drives WriteDiaryActivity under Robolectric against a local SchoolServer. setUp starts the
 * server on the diary url's port, points FilesProvider at the temporary folder so picked files
 * resolve to real paths, and opens the activity for one user and student. Tests pick attachments
 * through the dialog, type text, press post and wait, idling the main looper, before checking the
 * server's stored posts, the toasts and the started activity.
 */
package com.brirovo.kiddopia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brirovo.kiddopia.httpconnection.Cons;
import com.brirovo.kiddopia.httpconnection.HttpCallBack;
import com.brirovo.kiddopia.httpconnection.HttpConnectionPost;
import com.brirovo.kiddopia.util.MultipartUtility;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class WriteDiaryActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SchoolServer server;
    private WriteDiaryActivity activity;

    @Before
    public void setUp() throws Exception {
        // The port comes from the url the app posts to, so both sides use the same one.
        server = new SchoolServer(URI.create(Cons.POST_DIARY_ATTACHMENT).getPort(), temp.newFolder("uploads"));
        FilesProvider.folder = temp.getRoot();
        // Registers the provider under the authority uriOf builds, so the activity's content
        // resolver finds it.
        Robolectric.setupContentProvider(FilesProvider.class, "files");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteDiaryActivity.class)
                .putExtra("username", "teacher").putExtra("userpwd", "secret").putExtra("uid", "7")
                .putExtra("student_nid", "42").putExtra("student_name", "Asha");
        activity = Robolectric.buildActivity(WriteDiaryActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // Frees the port; a server still bound there would make the next setUp fail.
        server.stop();
    }

    @Test
    public void textReachesTheServerAndMainActivityOpens() throws Exception {
        // An image picker that is cancelled leaves the text to be posted alone.
        activity.findViewById(R.id.bt_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        post("Read chapter 3");

        // peek, not get, so the started intent is still there for assertMainActivityOpened to
        // take.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        SchoolServer.Post post = server.posts.get(0);
        // The uid and student id must arrive in the url path and the username and text in its
        // query.
        assertEquals("7 42 teacher Read chapter 3", post.uid + " " + post.studentNid + " " + post.username + " " + post.text);
        // No file name means the server took the JSON body, not a multipart one.
        assertEquals("", post.fileName);
        assertMainActivityOpened();
        assertEquals("Asha", activity.getSharedPreferences("CoolgSharedPreferences", Context.MODE_PRIVATE)
                .getString("student_name", null));
    }

    @Test
    public void emptyTextOrNoNetworkSendsNothing() throws Exception {
        post("");
        assertEquals("Please Write in Diary", ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        post("Read chapter 3");
        assertEquals("You are not connected to Internet", ShadowToast.getTextOfLatestToast());

        // Gives any post that did start 300 ms to reach the server and its callback to run, so the
        // two checks below can catch it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.posts.isEmpty());
    }

    @Test
    public void imageIsPostedAsTheAttachment() throws Exception {
        pick(0, image());
        assertEquals("photo.jpg", text(R.id.text_file));

        post("Drawing class");

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertMainActivityOpened();
        SchoolServer.Post post = server.posts.get(0);
        assertEquals("Drawing class", post.text);
        // The upload is not named after the picked file: the server must get digits followed by
        // .jpg, e.g. 12345.jpg.
        assertTrue(post.fileName, post.fileName.matches("\\d+\\.jpg"));
        // JPEG files begin with the byte 0xFF, so the saved part holds encoded image data.
        assertEquals("JPEG bytes", (byte) 0xFF, post.attachment[0]);
    }

    @Test
    public void pdfIsUploadedAsTheAttachment() throws Exception {
        File pdf = temp.newFile("report.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 report".getBytes("UTF-8"));
        pick(1, pdf);
        assertEquals("report.pdf", text(R.id.text_file));

        post("Term report");

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertMainActivityOpened();
        SchoolServer.Post post = server.posts.get(0);
        assertEquals("Term report report.pdf", post.text + " " + post.fileName);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), post.attachment);
    }

    @Test
    public void failedPostsSaySoAndKeepTheDiary() throws Exception {
        server.stop();
        // Index 0 posts with no attachment; for 1 and 2, pick(item - 1, ...) chooses dialog item 0
        // for the image and 1 for the PDF.
        File[] attachments = {null, image(), temp.newFile("report.pdf")};
        for (int item = 0; item < attachments.length; item++) {
            if (attachments[item] != null) {
                pick(item - 1, attachments[item]);
            }
            post("Term report");
            // Each failed post adds exactly one toast, so after round item the count is item + 1,
            // e.g. 3 after the PDF; the copy exists because the lambda needs an effectively final
            // variable.
            int toasts = item + 1;
            await(() -> ShadowToast.shownToastCount() == toasts);
            assertEquals(activity.getString(R.string.diary_not_posted), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
        }
        assertEquals("Term report", text(R.id.discription));
    }

    @Test
    public void pdfOfSixMegabytesIsRefused() throws Exception {
        File pdf = temp.newFile("big.pdf");
        try (RandomAccessFile file = new RandomAccessFile(pdf, "rw")) {
            // setLength makes a file of 6 * 1024 * 1024 = 6,291,456 bytes without writing them,
            // more than the 5 MB the message names.
            file.setLength(6 * 1024 * 1024);
        }
        pick(1, pdf);

        // A refusal shows both a toast and an alert, puts the size message where the file name
        // would go and leaves the attachment path empty.
        assertEquals(activity.getString(R.string.filesize), ShadowToast.getTextOfLatestToast());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Alert!", shadowOf(alert).getTitle());
        assertEquals("File size is too large.Please select up to 5MB file", text(R.id.text_file));
        assertEquals("", activity.attachment_filePath);
    }

    @Test
    public void cancelClosesTheDialogAndBackOpensMainActivity() {
        activity.findViewById(R.id.bt_attachment).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        assertFalse(dialog.isShowing());

        activity.onBackPressed();
        assertMainActivityOpenedWithTheDiary();
    }

    @Test
    public void serverErrorsReachTheCaller() throws Exception {
        // There is no username in the query, so the server answers 400, and finish must throw
        // rather than return the error text.
        MultipartUtility refused = new MultipartUtility(Cons.POST_DIARY_ATTACHMENT + "7/42", "UTF-8");
        refused.addFilePart("attachment", temp.newFile("note.pdf"));
        assertThrows(IOException.class, refused::finish);

        // Starts as a marker, so waiting for null proves postExecute really ran with a null
        // result.
        String[] answer = {"not called"};
        new HttpConnectionPost(new JSONObject(), new HttpCallBack() {
            @Override
            public void preExecute() {
            }

            @Override
            public void postExecute(String result) {
                answer[0] = result;
            }
        }, Cons.POST_DIARY_ATTACHMENT + "7/42").execute();
        await(() -> answer[0] == null);
        assertTrue(server.posts.isEmpty());
    }

    /** Picks item 0 (Choose Image) or 1 (Choose Files) of the "Add Files!" dialog, answered with the file. */
    private void pick(int item, File file) {
        activity.findViewById(R.id.bt_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The picker's answer carries the file's FilesProvider Uri as its data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FilesProvider.uriOf(file)));
    }

    private File image() throws IOException {
        // Always named photo.jpg, so one test can call this only once: TemporaryFolder.newFile
        // throws when the file already exists.
        File image = temp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 20 by 10 bitmap compressed as JPEG at quality 90 makes a small but real JPEG file.
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return image;
    }

    private void post(String text) {
        ((EditText) activity.findViewById(R.id.discription)).setText(text);
        activity.findViewById(R.id.diary_post).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertMainActivityOpenedWithTheDiary() {
        // getNextStartedActivity consumes the intent, so each started activity can be asserted
        // only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("diary Asha 42", next.getStringExtra("category") + " " + next.getStringExtra("child_name")
                + " " + next.getStringExtra("child_nid"));
    }

    private void assertMainActivityOpened() {
        assertMainActivityOpenedWithTheDiary();
        assertEquals("Diary has been Posted!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; each round idles the main looper so callbacks
        // posted from background threads run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails with an assertion instead of passing quietly.
        assertTrue(done.getAsBoolean());
    }
}
