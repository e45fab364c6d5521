/*
 * Checks the request classes against Host.SERVER: GET and POST with parameters, how the answer is
 * parsed by the callback's type argument, multipart bodies when a value is a File, errors, image
 * upload, account reset, and file download. Each request is either an anonymous BaseRequest
 * subclass or a concrete request. It is run and then awaited through Answer, which records the
 * response or the error.
 */
package fr.caltetia.caltetia.requests;

import static fr.caltetia.caltetia.Host.SERVER;
import static fr.caltetia.caltetia.Host.await;
import static fr.caltetia.caltetia.Host.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import fr.caltetia.caltetia.x_base.BaseRequest;
import fr.caltetia.caltetia.x_base.DownloadRequest;
import fr.caltetia.caltetia.x_base.MultipartBaseRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    /**
     * Server text whose content is the sender id, used to check each answer type against a known
     * value.
     */
    private static final String SENDER_ID = "webservice/senderid.txt";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Keeps the response, or the error, that a request gave. */
    private static class Answer<T> extends BaseRequest.Callback<T> {
        /**
         * Set by either callback, so await stops on success or failure alike.
         */
        boolean done;
        /**
         * Holds the response, or the exception on error; tests tell the two apart with instanceof.
         */
        Object value;

        @Override
        public void onResponse(T response) {
            done = true;
            value = response;
        }

        @Override
        public void onError(Context context, Exception exception) {
            done = true;
            value = exception;
        }
    }

    /**
     * Runs the request and lets Host.await idle the main looper until a callback fires, then
     * returns what was recorded.
     */
    private static <T> Object answer(BaseRequest<T> request, Answer<T> answer) {
        request.run();
        await(() -> answer.done);
        return answer.value;
    }

    @Test
    public void getsWithParametersAndTypesTheAnswer() {
        Answer<Void> none = new Answer<Void>();
        String[] names = {"id", "lat", "long"};
        // A null value leaves its parameter out, so the recorded params hold only id and lat; a
        // Void callback receives null.
        assertEquals(null, answer(new BaseRequest<Void>(app, "webservice/update_pos.php", names, new Object[]{601, 1.5, null}, none) {}, none));
        assertTrue(none.done);
        assertEquals("{id=601, lat=1.5}", calls("webservice/update_pos.php", "id", "601").get(0).params.toString());

        Answer<String> text = new Answer<String>();
        // The same body is parsed by callback type: String gives the text, byte[] the raw bytes,
        // and Long the number.
        assertEquals(SERVER.senderId, answer(new BaseRequest<String>(app, SENDER_ID, text) {}, text));
        Answer<byte[]> bytes = new Answer<byte[]>();
        assertArrayEquals(SERVER.senderId.getBytes(), (byte[]) answer(new BaseRequest<byte[]>(app, SENDER_ID, bytes) {}, bytes));
        Answer<Long> json = new Answer<Long>();
        assertEquals(Long.valueOf(SERVER.senderId), answer(new BaseRequest<Long>(app, SENDER_ID, json) {}, json));
    }

    @Test
    public void postsAFormOrAMultipartBodyWhenAValueIsAFile() throws Exception {
        Answer<String> form = new Answer<String>();
        String[] names = {"id", "token", "type"};
        // A POST with only plain values goes as a form; the server stores token t under id 602 and
        // answers OK.
        answer(new BaseRequest<String>(app, Request.Method.POST, "webservice/token.php", names, new Object[]{602, "t", "android"}, form) {}, form);
        assertEquals("OK", form.value);
        assertEquals("t", SERVER.driverTokens.get("602"));

        File image = File.createTempFile("image", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3, (byte) 0xff});
        Answer<String> multipart = new Answer<String>();
        // A File value switches the body to multipart: the file's bytes, 0xff included, arrive
        // unchanged, and id still arrives as a field.
        answer(new BaseRequest<String>(app, Request.Method.POST, "save-account.php", new String[]{"image2", "id"}, new Object[]{image, 602}, multipart) {}, multipart);
        assertEquals("OK", multipart.value);
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xff}, SERVER.savedImage);
        assertEquals("602", calls("save-account.php", "id", "602").get(0).params.get("id"));
    }

    @Test
    public void anAnswerOtherThanOkOrAnHttpErrorReachesOnError() {
        Answer<Void> refused = new Answer<Void>();
        // The server refuses a NaN latitude, which reaches onError as an exception and stores no
        // position.
        new UpdatePositionRequest(app, 603, Double.NaN, 2.5, refused).run();
        await(() -> refused.done);
        assertTrue(refused.value instanceof Exception);
        assertFalse(SERVER.positions.containsKey("603"));

        Answer<String> missing = new Answer<String>();
        // An HTTP error for an unknown path reaches onError as a VolleyError.
        assertTrue(answer(new BaseRequest<String>(app, "webservice/missing.php", missing) {}, missing) instanceof VolleyError);
    }

    @Test
    public void uploadsAnImageAndResetsTheAccount() throws Exception {
        File image = File.createTempFile("image", ".jpg");
        Files.write(image.toPath(), new byte[]{9, 8, 7});
        String[] uploaded = new String[1];
        // UploadImageRequest takes a MultipartBaseRequest callback, and only onResponse is
        // overridden, so the test waits on the response string.
        new UploadImageRequest(app, image, new MultipartBaseRequest.Callback<String>() {
            @Override
            public void onResponse(String response) {
                uploaded[0] = response;
            }
        }).run();
        await(() -> uploaded[0] != null);
        assertEquals("OK", uploaded[0]);
        assertArrayEquals(new byte[]{9, 8, 7}, SERVER.savedImage);

        Answer<Void> registered = new Answer<Void>();
        // A customer token is registered first so the reset has something to remove.
        new RegisterCustomerForPushRequest(app, 604, "token", registered).run();
        await(() -> registered.done && SERVER.customerTokens.containsKey("604"));
        // ResetAccountRequest is given no id, so the user cookie is set to 604 before it runs.
        CookieManager.getInstance().setCookie("http://webapp.example/code/", "user=604");
        Answer<Void> reset = new Answer<Void>();
        new ResetAccountRequest(app, false, reset).run();
        await(() -> reset.done);
        // A Void callback gets null on success, and the customer token for 604 is gone.
        assertEquals(null, reset.value);
        assertFalse(SERVER.customerTokens.containsKey("604"));
    }

    @Test
    public void downloadsToAFileAndKeepsAnExistingOneWithoutOverwrite() throws Exception {
        String url = BaseRequest.BASE_URL + SENDER_ID;
        File file = new File(app.getCacheDir(), "sender.txt");
        Files.write(file.toPath(), "old".getBytes());
        Answer<String> kept = new Answer<String>();
        // With overwrite false and the file already present, the request answers with the path
        // without waiting, so no await is needed and the old content stays.
        new DownloadRequest(app, url, file.getPath(), false, kept).run();
        assertEquals(file.getPath(), kept.value);
        assertEquals("old", Files.readString(file.toPath()));

        // The call count taken before the overwriting download shows that it makes exactly one
        // request.
        int downloads = SERVER.calls.size();
        Answer<String> written = new Answer<String>();
        // Without the overwrite flag the download replaces the file, which then holds the sender
        // id as UTF-8 text.
        new DownloadRequest(app, url, file.getPath(), written).run();
        await(() -> written.done);
        assertEquals(file.getPath(), written.value);
        assertEquals(SERVER.senderId, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(downloads + 1, SERVER.calls.size());
    }
}
