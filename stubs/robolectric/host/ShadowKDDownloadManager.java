package host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host stand-in: Robolectric's DownloadManager cursor throws on requery(), which a device's answers,
 * and has no reason column. Its values are read live from the requests, so here requery() only has to
 * succeed; the reason is the one set for the download (0 when none), and a status never set reads as
 * pending, as a fresh enqueue does on a device.
 */
@Implements(DownloadManager.class)
public class ShadowKDDownloadManager extends ShadowDownloadManager {
    private final Map<Long, Integer> reasons = new HashMap<>();

    /** Sets COLUMN_REASON of download id, as the platform does when it pauses or fails it. */
    public void setReason(long id, int reason) {
        reasons.put(id, reason);
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public boolean requery() {
                return !isClosed();
            }

            @Override
            public int getInt(int column) {
                if (column == getColumnIndex(DownloadManager.COLUMN_REASON)) {
                    Integer reason = reasons.get(getLong(getColumnIndex(DownloadManager.COLUMN_ID)));
                    return reason == null ? 0 : reason;
                }
                int value = super.getInt(column);
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS) && value == 0
                        ? DownloadManager.STATUS_PENDING : value;
            }
        };
    }
}
