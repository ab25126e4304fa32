/*
 * Builds Picasso load requests and falls back to the bundled gray header drawable when there is no
 * usable image source. The single-path overload passes an empty path to the placeholder overload,
 * and the file overload checks the file on disk first, so callers always get a RequestCreator to
 * configure.
 */
package com.evrelio.android.sdk.helper;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tandy.android.fw2.utils.Helper;
import com.evrelio.android.sdk.R;

import java.io.File;

/**
 * Picasso加载帮助类
 */

public final class PicassoHelper {

    public static RequestCreator load(Context context, String path) {
        if (Helper.isEmpty(path)) {
            // The path is empty here, so the call below always takes its placeholder branch and
            // loads the gray drawable.
            return load(context, R.drawable.evrelio_ic_header_gray, path);
        }
        return Picasso.with(context).load(path);
    }

    public static RequestCreator load(Context context, int holderRes, String path) {
        if (Helper.isEmpty(path)) {
            return Picasso.with(context).load(holderRes);
        }
        return Picasso.with(context).load(path);
    }

    public static RequestCreator load(Context context, File file) {
        // The file must be non-null, or exists() throws; a missing file loads the gray drawable
        // instead.
        if (!file.exists()) {
            return Picasso.with(context).load(R.drawable.evrelio_ic_header_gray);
        }
        return Picasso.with(context).load(file);
    }
}
