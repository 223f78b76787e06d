/*
 * Stand-in for the picture picker's settings (not served by any registry). The plain picker uses
 * the selection mode (2 = single) and the maximum count; it has no camera, crop, compression,
 * preview or theme, so those settings change nothing.
 */
package com.luck.picture.lib.model;

public class FunctionConfig {
    public static final int MODE_SINGLE = 2;

    int selectMode = 1;
    int maxSelectNum = 9;

    public void setType(int type) {
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    public void setMaxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
    }

    public void setShowCamera(boolean showCamera) {
    }

    public void setEnablePreview(boolean enablePreview) {
    }

    public void setCheckNumMode(boolean checkNumMode) {
    }

    public void setCompress(boolean compress) {
    }

    public void setCompressFlag(int compressFlag) {
    }

    public void setCopyMode(int copyMode) {
    }

    public void setEnableCrop(boolean enableCrop) {
    }

    public void setThemeStyle(int color) {
    }
}
