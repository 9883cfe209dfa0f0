/*
 * Exercises KDNativeDownload and the context's download calls against a custom DownloadManager
 * shadow whose reasons can be set per download id. Each test creates a download through the
 * context and finds its enqueued request by the id string. It then drives the request's status,
 * reason and byte counts to see how the download reports state, localized error text and sizes,
 * and how Finish and Cancel clean up.
 */
package com.g5e;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;

import host.ShadowKDDownloadManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KDNativeDownloadTest {
    private KDNativeActivity activity;
    private KDNativeContext context;
    private ShadowKDDownloadManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(KDNativeActivity.class).setup().get();
        context = ReflectionHelpers.getField(activity, "m_NativeContext");
        manager = Shadow.extract(activity.getSystemService(DownloadManager.class));
    }

    private KDNativeDownload create() {
        // The header block is split into lines, the empty line is skipped, and each line is cut at
        // its first colon, so "X-Id: a: b" keeps "a: b" as its value.
        return context.kdCreateDownload("https://example.com/files/pack.zip", "Range: bytes=0-\r\n\r\nX-Id: a: b", false);
    }

    private static String id(KDNativeDownload download) {
        // getID is not public, so it is called reflectively. It returns the DownloadManager id as
        // a decimal string.
        return ReflectionHelpers.callInstanceMethod(download, "getID");
    }

    private File local(KDNativeDownload download) {
        // The partial file lives wherever the enqueued request's destination URI points.
        return new File(shadowOf(manager.getRequest(Long.parseLong(id(download)))).getDestination().getPath());
    }

    private void assertGone(String id) {
        // Both a removed id and the empty string must fail with KD_ENOENT rather than return a
        // download.
        for (String unknown : new String[] {id, ""}) {
            KDNativeError e = assertThrows(KDNativeError.class, () -> context.kdQueryDownload(unknown));
            assertEquals(KDNativeError.KD_ENOENT, e.code);
        }
    }

    @Test
    public void createEnqueuesAndQueryFindsById() {
        KDNativeDownload created = create();
        ShadowRequest request = shadowOf(manager.getRequest(Long.parseLong(id(created))));
        assertEquals("[Pair{Range bytes=0-}, Pair{X-Id a: b}]", request.getRequestHeaders().toString());
        // The partial file is named after the URL's last segment plus ".G5_download" and placed in
        // the app's external files directory. The request is not allowed over metered networks.
        assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(null), "pack.zip.G5_download")),
                request.getDestination());
        assertFalse(request.getAllowedOverMetered());
        KDNativeDownload found = context.kdQueryDownload(id(created));
        assertEquals("https://example.com/files/pack.zip", found.GetURL());
        assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, found.GetState());
        assertGone("999");
    }

    @Test
    public void stateAndErrorTextFollowStatusAndReason() {
        KDNativeDownload download = create();
        long id = Long.parseLong(id(download));
        ShadowRequest request = shadowOf(manager.getRequest(id));
        // Each row holds status, reason, expected state and expected localized-error key. Pending
        // and running map to 0, paused to 1, successful to 2 and failed to 3, and the key is null
        // where no error text is expected.
        Object[][] table = {
                {STATUS_PENDING, 0, 0, null},
                {STATUS_RUNNING, 0, 0, null},
                {STATUS_PAUSED, PAUSED_QUEUED_FOR_WIFI, 1, "download_paused_wifi_unavailable"},
                {STATUS_PAUSED, PAUSED_WAITING_FOR_NETWORK, 1, "download_paused_network_unavailable"},
                {STATUS_PAUSED, PAUSED_WAITING_TO_RETRY, 1, "download_paused_network_unavailable"},
                {STATUS_PAUSED, PAUSED_UNKNOWN, 1, "download_paused"},
                {STATUS_SUCCESSFUL, 0, 2, null},
                {STATUS_FAILED, ERROR_CANNOT_RESUME, 3, "download_failed_cannot_resume"},
                {STATUS_FAILED, ERROR_DEVICE_NOT_FOUND, 3, "download_failed_media_not_found"},
                {STATUS_FAILED, ERROR_FILE_ALREADY_EXISTS, 3, "download_failed_file_already_exists"},
                {STATUS_FAILED, ERROR_FILE_ERROR, 3, "download_failed_file_missing_body"},
                {STATUS_FAILED, ERROR_HTTP_DATA_ERROR, 3, "download_failed_fetching_url"},
                {STATUS_FAILED, ERROR_INSUFFICIENT_SPACE, 3, "download_failed_sdcard_full"},
                {STATUS_FAILED, ERROR_TOO_MANY_REDIRECTS, 3, "download_failed_fetching_url"},
                {STATUS_FAILED, ERROR_UNHANDLED_HTTP_CODE, 3, "download_failed_fetching_url"},
                {STATUS_FAILED, ERROR_UNKNOWN, 3, "download_failed"},
        };
        for (int i = 0; i < table.length; i++) {
            Object[] row = table[i];
            request.setStatus((int) row[0]);
            manager.setReason(id, (int) row[1]);
            // Byte counts change per row (i and 100 + i), so a value left over from an earlier row
            // would fail.
            request.setBytesSoFar(i);
            request.setTotalSize(100 + i);
            String key = (String) row[3];
            String text = download.GetLocalizedError();
            assertEquals(key, row[2], download.GetState());
            assertEquals(key == null ? null : KDUtils.getLocalized(key), text);
            // The text must differ from the key itself, which shows a real localized string was
            // found.
            if (key != null) assertNotEquals(key, text);
            assertEquals(i, download.GetBytes());
            assertEquals(100 + i, download.GetBytesTotal());
        }
        // A status outside the DownloadManager set is rejected with KD_EINVAL.
        request.setStatus(99);
        assertEquals(KDNativeError.KD_EINVAL, assertThrows(KDNativeError.class, download::GetState).code);
    }

    @Test
    public void finishMovesThenRemovesAndCancelDeletes() throws Exception {
        File moved = new File(activity.getFilesDir(), "pack.zip");
        // Runs once finishing and once canceling. Both passes must remove the partial file and
        // forget the id.
        for (boolean finish : new boolean[] {true, false}) {
            KDNativeDownload download = create();
            File local = local(download);
            Files.write(local.toPath(), "data".getBytes());
            if (finish) download.Finish(moved.getPath());
            else download.Cancel();
            assertFalse(local.exists());
            assertGone(id(download));
        }
        // The moved file still holds the data from the finish pass, because the cancel pass
        // deletes only its own partial file.
        assertEquals("data", new String(Files.readAllBytes(moved.toPath())));
    }
}
