/*
 * Wraps one Android DownloadManager entry through a Cursor held on that entry's single row. create
 * enqueues a request and hands the new id to query, which builds the object; it can also reattach
 * to an existing id. The progress and state getters requery the cursor before each read, while
 * GetURL, getID, Cancel and Finish read the row as last fetched. Finish moves the downloaded file
 * and then calls Cancel to delete leftovers and remove the entry, and destroy closes the cursor,
 * after which no other method can read.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.StringTokenizer;

public class KDNativeDownload
{
	final Context m_Context;
	/**
	 * Owned by this object and closed only by destroy; query has already moved it onto its one
	 * row.
	 */
	final Cursor m_Cursor;
	
	private KDNativeDownload(Context context, Cursor cursor)
	{
		m_Context = context;
		m_Cursor = cursor;
	}
	
	/**
	 * Codes returned by GetState; DownloadManager's pending and running states both report
	 * KD_DOWNLOAD_RUNNING.
	 */
	public static final int KD_DOWNLOAD_RUNNING = 0;
	public static final int KD_DOWNLOAD_PAUSED = 1;
	public static final int KD_DOWNLOAD_COMPLETED = 2;
	public static final int KD_DOWNLOAD_FAILED = 3;
	
	public void destroy()
	{
		m_Cursor.close();
	}
	
	private String getID()
	{
		// Formats the row id as a decimal string, the same form query parses back with
		// Long.parseLong.
		return String.valueOf(m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
	}
	
	public String GetURL()
	{
		return m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_URI));
	}
	
	public long GetBytes()
	{
		// requery refetches the row from DownloadManager so progress is current, and moveToFirst
		// puts the cursor back on that row before the column is read.
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
	}
	
	public long GetBytesTotal()
	{
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	}
	
	public int GetState()
	{
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		
		// Any status without a case here throws KDNativeError with KD_EINVAL instead of returning
		// a code.
		switch(m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)))
		{
			case DownloadManager.STATUS_PAUSED:
				return KD_DOWNLOAD_PAUSED;
			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
				return KD_DOWNLOAD_RUNNING;
			case DownloadManager.STATUS_SUCCESSFUL:
				return KD_DOWNLOAD_COMPLETED;
			case DownloadManager.STATUS_FAILED:
				return KD_DOWNLOAD_FAILED;
			default:
				throw new KDNativeError(KDNativeError.KD_EINVAL);
		}
	}
	
	public String GetLocalizedError()
	{
		m_Cursor.requery();
		m_Cursor.moveToFirst();
		
		// COLUMN_REASON holds a pause reason or an error code depending on status; several reasons
		// share one message key, and a reason with no case yields null.
		switch(m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_REASON)))
		{
			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
				return KDUtils.getLocalized("download_paused_wifi_unavailable");
			case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
				return KDUtils.getLocalized("download_paused_network_unavailable");
			case DownloadManager.PAUSED_WAITING_TO_RETRY:
				return KDUtils.getLocalized("download_paused_network_unavailable");
			case DownloadManager.ERROR_CANNOT_RESUME:
				return KDUtils.getLocalized("download_failed_cannot_resume");
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				return KDUtils.getLocalized("download_failed_media_not_found");
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				return KDUtils.getLocalized("download_failed_file_already_exists");
			case DownloadManager.ERROR_FILE_ERROR:
				return KDUtils.getLocalized("download_failed_file_missing_body");
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
				return KDUtils.getLocalized("download_failed_fetching_url");
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				return KDUtils.getLocalized("download_failed_sdcard_full");
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
				return KDUtils.getLocalized("download_failed_fetching_url");
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
				return KDUtils.getLocalized("download_failed_fetching_url");
			case DownloadManager.ERROR_UNKNOWN:
				return KDUtils.getLocalized("download_failed");
			case DownloadManager.PAUSED_UNKNOWN:
				return KDUtils.getLocalized("download_paused");
			default:
				return null;
		}
	}

	public void Cancel()
	{
		// The id and local URI come from the row as last fetched, without requery.
		final DownloadManager manager = (DownloadManager)m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		final long id = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		
		// Any failure here, including a missing local URI that makes URI.create throw, is
		// swallowed so that remove still runs in finally.
		try { new File(URI.create(m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))).delete(); }
		catch(Throwable ex) { }
		
		finally { manager.remove(id); }
	}
	
	/**
	 * Tries a rename first, then a channel copy if the rename fails; if reaching the file through
	 * its local URI throws, it copies through openDownloadedFile instead. Cancel always runs
	 * afterwards, so the entry is removed even when the copy throws, and that IOException still
	 * reaches the caller.
	 */
	public void Finish(String destinationPath) throws IOException
	{
		final DownloadManager manager = (DownloadManager)m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		final long id = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		final File destinationFile = new File(destinationPath);
		
		try
		{
			File sourceFile = new File(URI.create(m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
	
			if (!sourceFile.renameTo(destinationFile))
			{
				final FileInputStream sourceStream = new FileInputStream(sourceFile);
				final FileOutputStream destinationStream = new FileOutputStream(destinationFile);
				// Copies the whole file, from offset 0 to its current size, in one transferTo
				// call.
				sourceStream.getChannel().transferTo(0, sourceStream.getChannel().size(), destinationStream.getChannel());
				destinationStream.close();
				sourceStream.close();
			}
		}
		catch(Exception x)
		{
			final ParcelFileDescriptor sourceFD = manager.openDownloadedFile(id);
			final FileInputStream sourceStream = new FileInputStream(sourceFD.getFileDescriptor());
			final FileOutputStream destinationStream = new FileOutputStream(destinationFile);
			sourceStream.getChannel().transferTo(0, sourceStream.getChannel().size(), destinationStream.getChannel());
			destinationStream.close();
			sourceStream.close();
			sourceFD.close();
		}
		finally
		{
			Cancel();
		}
	}
	
	/**
	 * Headers arrive as lines separated by CR/LF, each of the form "Key: Value". The file goes to
	 * the app's external files directory, named after the URL's last path segment plus
	 * ".G5_download", so ".../pack.zip" becomes "pack.zip.G5_download".
	 */
	@TargetApi(16)
	public static KDNativeDownload create(KDNativeContext ncontext, String url, String headers, boolean allowMetered)
	{
	    DownloadManager manager = (DownloadManager)ncontext.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
	    final Uri uri = Uri.parse(url);
	    DownloadManager.Request request = new DownloadManager.Request(uri);
	    
	    if (headers != null)
	    {
		    for(StringTokenizer t = new StringTokenizer(headers, "\r\n"); t.hasMoreTokens(); )
			{
				String line = t.nextToken();
				int separator = line.indexOf(": ");
				String key = line.substring(0, separator);
				String value = line.substring(separator + 2);
				request.addRequestHeader(key, value);
			}
	    }
	    
	    request.setVisibleInDownloadsUi(false);
	    request.setDestinationInExternalFilesDir(ncontext.getActivity(), null, uri.getLastPathSegment() + ".G5_download");
	    
	    // With allowMetered false, API 16+ allows only unmetered networks and older versions
	    // allow only Wi-Fi.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    	request.setAllowedOverMetered(allowMetered);
	    else
	    	request.setAllowedNetworkTypes(allowMetered ? DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE : DownloadManager.Request.NETWORK_WIFI);
	    
	    // The notification is hidden only when that permission is held; otherwise the default
	    // visibility stays.
	    if (ncontext.checkPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"))
	    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
	    
	    // The id from enqueue is passed as a string so create and later reattachment share one
	    // lookup path.
	    final long id = manager.enqueue(request);
	    return query(ncontext, String.valueOf(id));
	}
	
	public static KDNativeDownload query(KDNativeContext ncontext, String id)
	{
	    DownloadManager manager = (DownloadManager)ncontext.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
	    
	    // An empty id is rejected with KD_ENOENT, while a non-numeric one makes Long.parseLong
	    // throw NumberFormatException.
	    if (id.isEmpty())
	    	throw new KDNativeError(KDNativeError.KD_ENOENT);
	    
	    DownloadManager.Query query = new DownloadManager.Query();
	    query.setFilterById(Long.parseLong(id));
	    final Cursor result = manager.query(query);
	    
	    // The new object takes ownership of the cursor; when no row matches, the cursor is closed
	    // here before KD_ENOENT is thrown.
	    if (result != null && result.moveToFirst())
	    	return new KDNativeDownload(ncontext.getActivity(), result);
	    else
	    {
	    	if (result != null)
				result.close();
	    	
	    	throw new KDNativeError(KDNativeError.KD_ENOENT);
	    }
	}
}
