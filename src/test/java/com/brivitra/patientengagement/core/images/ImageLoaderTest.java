/*
 * Checks that a provider whose photo lives on the server is fetched once through the blob-photo
 * endpoint and then served from cache, and that the fetch needs the provider-photos feature. A
 * local HTTP server started before each test answers every path with the same JSON photo and
 * records the last path and body and the request count. load() starts ImageLoader and idles the
 * main looper until a listener callback fires or 10 seconds pass.
 */
package com.brivitra.patientengagement.core.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A provider photo kept on the server is fetched with GetProviderBlobPhoto and cached per
 * organization and provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private HttpServer _server;
    /**
     * The server's handler thread writes these fields and the test thread reads them.
     */
    private volatile String _path;
    private volatile String _body;
    /**
     * This count stays at 1 after the second load only if that load was served from cache.
     */
    private int _requests;
    private BitmapDrawable _loaded;
    private boolean _failed;

    @Before
    public void startServer() throws IOException {
        // A 4x4 red PNG gives the decoded bitmap a known width to assert. NO_WRAP keeps line
        // breaks out of the base64 text inside the JSON string.
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] response = ("{\"ProviderPhotoBase64\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort().
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            _requests++;
            _path = exchange.getRequestURI().getPath();
            _body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // The exact response length is sent before the body is written.
            exchange.sendResponseHeaders(200, response.length);
            OutputStream out = exchange.getResponseBody();
            out.write(response);
            out.close();
        });
        _server.start();
        // Each test starts from the loader's default dependencies, not from any that another test
        // put in place.
        ImageLoader.resetDependenciesToDefaults();
    }

    @After
    public void stopServer() {
        _server.stop(0);
        // Undoes what the TestSession constructor stored in the shared ContextProvider.
        ContextProvider.get().clearContext();
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The loop ends when read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * hasImageOnBlob returning true sends the loader to the server fetch. The organization id ORG1
     * matches the TestSession organization, and the photo is cached per organization and provider.
     */
    private static class Provider implements IProviderImageDataSource {
        @Override public boolean hasImageOnBlob() { return true; }
        @NonNull @Override public String getProviderID() { return "42"; }
        @NonNull @Override public IOrganizationInfo getOrganization() { return new PEOrganizationInfo("ORG1", "Home", null, 1, false); }
        @NonNull @Override public String getImageURL() { return ""; }
    }

    private void load(Provider provider, TestSession session) throws InterruptedException {
        // Only _loaded is reset here, so the second load can be seen to deliver a bitmap again.
        _loaded = null;
        ImageLoader.loadImage(RuntimeEnvironment.getApplication(), provider, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(@NonNull BitmapDrawable bitmap, @NonNull IImageDataSource dataSource) {
                _loaded = bitmap;
            }

            @Override
            public void onImageLoadFailed(@NonNull IImageDataSource dataSource) {
                _failed = true;
            }
        }, session.patientContext());
        // The deadline ends the wait even if no callback fires; the assertions in the test then
        // fail.
        long end = System.currentTimeMillis() + 10000;
        while (_loaded == null && !_failed && System.currentTimeMillis() < end) {
            // Idling the main looper runs tasks posted to it, which lets a callback delivered
            // there reach the listener.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void blobPhotoIsFetchedOnceAndThenServedFromTheCache() throws Exception {
        TestSession session = new TestSession("http://127.0.0.1:" + _server.getAddress().getPort() + "/ic",
                SupportedFeature.PROVIDER_PHOTOS);
        Provider provider = new Provider();
        assertTrue(ImageLoader.canLoadImage(provider, session.patientContext()));

        load(provider, session);
        assertFalse(_failed);
        assertNotNull(_loaded);
        assertEquals(4, _loaded.getBitmap().getWidth());
        // The path begins with the /ic taken from the URL passed to TestSession, and its 3 matches
        // the patient index.
        assertEquals("/ic_2016/3/Shared/GetProviderBlobPhoto", _path);
        assertTrue(_body, _body.contains("\"SerID\":\"42\"") && _body.contains("\"OrganizationID\":\"ORG1\""));

        // The second load must still deliver a bitmap while the request count stays at 1.
        load(provider, session);
        assertNotNull(_loaded);
        assertEquals(1, _requests);
    }

    @Test
    public void blobPhotoNeedsTheProviderPhotosFeature() {
        // No features are given, and only canLoadImage is called, so this URL is never contacted.
        TestSession session = new TestSession("http://127.0.0.1:1/ic");
        assertFalse(ImageLoader.canLoadImage(new Provider(), session.patientContext()));
    }
}
