/*
 * Plays a video asset in a surface view added to the activity. It reports to native code through
 * handleVideoEnded, with the handle given at construction, when playback ends or fails. The player
 * starts itself once asynchronous preparation finishes, and the surface callbacks attach and
 * detach its display. realize adds the view, and destroy removes it and releases the player;
 * surface callbacks after that do nothing.
 */
package com.g5e;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class KDNativeVideoWindow extends SurfaceView implements SurfaceHolder.Callback {
    protected final KDNativeContext m_NativeContext;
    protected long m_NativeHandle;
    protected MediaPlayer m_Player = new MediaPlayer();

    public KDNativeVideoWindow(KDNativeContext context, long nativeHandle) {
        super(context.getActivity());

        m_NativeContext = context;
        m_NativeHandle = nativeHandle;
        getHolder().addCallback(this);
        // Playback begins only when the prepareAsync started in play completes, not inside play
        // itself.
        m_Player.setOnPreparedListener(MediaPlayer::start);
        m_Player.setOnCompletionListener((player) -> handleVideoEnded(m_NativeHandle, false));
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener and the engine hears a single end, with failed true.
        m_Player.setOnErrorListener((player, what, extra) -> {
            handleVideoEnded(m_NativeHandle, true);
            return true;
        });
    }

    public void realize() {
        // A view can have only one parent, so a second realize throws an Error rather than adding
        // it again.
        if (getParent() != null)
            throw new Error("Window already realized");

        KDNativeActivity.addContentView(m_NativeContext.getActivity(), this);
    }

    public void destroy() {
        KDNativeActivity.removeContentView(m_NativeContext.getActivity(), this);
        m_Player.release();
        // Nulling the player lets surface callbacks that still arrive after removal skip it.
        m_Player = null;
    }

    public void play(String assetName) {
        // The descriptor is closed when the block ends, and MediaPlayer allows a descriptor to be
        // closed once setDataSource returns.
        try (AssetFileDescriptor fd = m_NativeContext.openAssetFd(assetName)) {
            // reset puts the player back to idle so the same window can play another asset.
            m_Player.reset();
            m_Player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            m_Player.prepareAsync();
        } catch (Exception e) {
            // Any failure, such as a missing asset, is still reported to the engine as an end,
            // with failed true.
            e.printStackTrace();
            handleVideoEnded(m_NativeHandle, true);
        }
    }

    static native void handleVideoEnded(long handle, boolean failed);

    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (m_Player != null)
            m_Player.setDisplay(holder);
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (m_Player != null)
            m_Player.setDisplay(null);
    }
}
