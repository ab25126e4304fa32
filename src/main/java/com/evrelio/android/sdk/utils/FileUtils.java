/*
 * Reads and writes UTF-8 text files, and builds the fixed path of the local account file under the
 * external storage root.
 */
package com.evrelio.android.sdk.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 存储卡文件读写
 */
public class FileUtils {

    // 本地账号文件：存储卡根目录/evrelio/users
    private static final String SDCARD_USER_DIR = "evrelio";
    private static final String SDCARD_USER_FILE = "users";

    /**
     * @return 存储卡已挂载时为 true
     */
    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return 本地账号文件的完整路径
     */
    public static String getSdcardUserPath() {
        // The path is built whether or not storage is mounted; hasSDCard is the separate check.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + SDCARD_USER_DIR + File.separator + SDCARD_USER_FILE;
    }

    /**
     * @return 文件的全部内容(UTF-8)；文件不存在或读取失败时返回 null
     */
    public static String readContent(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // The buffer is sized from the file's length at this moment; an empty file gives a
        // zero-length buffer, skips the loop and yields "".
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int count;
            // read may return fewer bytes than asked, so the loop keeps reading at the offset
            // until the buffer is full or the stream ends early.
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) != -1) {
                offset += count;
            }
            // Only the bytes actually read are decoded, so a file that shrank during the read
            // yields its shorter content.
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把内容(UTF-8)写入 dir 目录下的 fileName 文件，覆盖原内容；目录不存在时先创建
     *
     * @param dir 以分隔符结尾的目录路径
     */
    public static void writeContent2File(String content, String dir, String fileName) throws IOException {
        File folder = new File(dir);
        // mkdirs also creates missing parents. When the path already exists nothing is created,
        // and if that path is a plain file, the open below fails with an IOException.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("can not create " + dir);
        }
        // FileOutputStream truncates an existing file. Try-with-resources closes the stream even
        // if the write fails, and the IOException goes to the caller.
        try (OutputStream out = new FileOutputStream(new File(folder, fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
