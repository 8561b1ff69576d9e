package com.baijiayun.livecore.wrapper.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baijiayun.livecore.context.LPConstants;

/**
 * The view a stream plays in. It holds the engine's render view (holderView), and a watermark
 * that covers the part of the view where the picture shows, so that it sits in the picture's
 * corner whatever the video's size.
 */
public class LPVideoView extends FrameLayout {
    View holderView;
    final TextView waterMarkView;
    private LPConstants.LPVideoViewType preferredViewType = LPConstants.LPVideoViewType.SURFACE_VIEW;
    private LPConstants.LPAspectRatio aspectRatio = LPConstants.LPAspectRatio.Fit;
    private int videoWidth;
    private int videoHeight;

    public LPVideoView(Context context) {
        super(context);
        waterMarkView = new TextView(context);
        waterMarkView.setGravity(Gravity.TOP | Gravity.END);
        addView(waterMarkView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public LPConstants.LPVideoViewType getPreferredViewType() {
        return preferredViewType;
    }

    public void setPreferredViewType(LPConstants.LPVideoViewType preferredViewType) {
        this.preferredViewType = preferredViewType;
    }

    public LPConstants.LPAspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(LPConstants.LPAspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** The render view goes under the watermark, in place of the one before. */
    public void setHolderView(View view) {
        removeView(holderView);
        holderView = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        if (holderView instanceof SurfaceView) {
            ((SurfaceView) holderView).setZOrderMediaOverlay(isMediaOverlay);
        }
    }

    public void setWaterMark(String waterMark) {
        waterMarkView.setText(waterMark);
    }

    public void setWaterMarkVisibility(int visibility) {
        waterMarkView.setVisibility(visibility);
    }

    public void resizeWaterMark(int videoHeight, int videoWidth) {
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
        requestLayout();
    }

    /** Fit shows the whole picture inside the view; Fill crops it to the view. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            float scaleX = width / (float) videoWidth;
            float scaleY = height / (float) videoHeight;
            float scale = aspectRatio == LPConstants.LPAspectRatio.Fit ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
            LayoutParams params = (LayoutParams) waterMarkView.getLayoutParams();
            params.width = Math.min(width, Math.round(videoWidth * scale));
            params.height = Math.min(height, Math.round(videoHeight * scale));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
