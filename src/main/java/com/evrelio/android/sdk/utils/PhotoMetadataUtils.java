/*
 * Resolves an image Uri to a file path. A file Uri gives its path directly, a content Uri is
 * looked up in the media store's DATA column, and every other case yields null.
 */
package com.evrelio.android.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 选取图片的元数据
 */
public class PhotoMetadataUtils {

    /**
     * @return 图片的文件路径：file 地址直接取路径，content 地址从媒体库查询；取不到时返回 null
     */
    public static String getPhotoPathFromContentUri(Context context, Uri uri) {
        if (null == uri) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // query may return null, and that is treated as no path.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (null == cursor) {
            return null;
        }
        // Once the query succeeds, the finally block closes the cursor on each return path. Only
        // the first row is read, and a missing DATA column gives null.
        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
