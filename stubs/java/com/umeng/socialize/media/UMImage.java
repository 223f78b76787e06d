/*
 * Stand-in for the Umeng share SDK's image (not served by any registry): a drawable resource used
 * as a share thumbnail. The system share chooser shows no thumbnail, so it is not kept.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resourceId) {
    }
}
