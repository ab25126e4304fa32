/*
 * Keeps the list of locally saved user accounts in a single file on external storage, as JSON
 * encrypted with DES and Base64 under a fixed key held by the singleton. Every public method reads
 * and decrypts the whole file again; the write paths change the list in memory, serialize it with
 * Gson, encrypt it and overwrite the file. Nothing is cached between calls. Entries are matched by
 * user id when saving, looking up or changing auto-login, but by equality of getUser() when
 * deleting.
 */
package com.evrelio.android.sdk.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.EncryptHelper;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.evrelio.android.sdk.entity.SdcardUserEntity;
import com.evrelio.android.sdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SdcardUserHelper {

    private static SdcardUserHelper sInstance;
    // 加密密钥串
    private String mUserKey = "<DES_KEY>";

    /**
     * Lazily creates one shared instance on first call; it holds no user data, only the key.
     */
    public static SdcardUserHelper getInstance() {
        if (Helper.isNull(sInstance)) {
            sInstance = new SdcardUserHelper();
        }

        return sInstance;
    }

    /**
     * 改变自动登录的状态
     *
     * @param autoLogin true 表示需要自动登录
     */
    public void changeAutoLoginState(long userId, boolean autoLogin) {
        // step1、通过用户id获取对应的实体
        ArrayList<SdcardUserEntity> localUserList = getUserListForStorage();
        // The edit to the freshly read list is never written directly; saveUserListForStorage
        // re-reads the file and merges by id, so the stored entry also gets a new update time and
        // the password held by this entity.
        if (Helper.isNotEmpty(localUserList)) {
            for (SdcardUserEntity localUser : localUserList) {
                long localUserId = localUser.getUserId();
                if (localUserId == userId) {

                    localUser.setAutoLogin(autoLogin);

                    saveUserListForStorage(localUser);
                }
            }
        }
    }

    /**
     * 获取本地用户的实体
     *
     * @return 如果找不到返回null，否则返回对应的实体
     */
    public SdcardUserEntity getSdcardUserEntity(long userId) {
        // The entity comes from a fresh read, so changes to it reach the file only when it is
        // passed to saveUserListForStorage. The first entry with a matching id wins.
        ArrayList<SdcardUserEntity> localUserList = getUserListForStorage();
        if (Helper.isNotEmpty(localUserList)) {
            for (SdcardUserEntity localUser : localUserList) {
                long localUserId = localUser.getUserId();
                if (localUserId == userId) {
                    return localUser;
                }
            }
        }

        return null;
    }

    /**
     * 获取按照修改时间排序的用户的列表
     *
     * @return 返回按照修改时间排序的用户的列表
     */
    public ArrayList<SdcardUserEntity> getUserListOrderForUpdateTime() {
        ArrayList<SdcardUserEntity> result = getUserListForStorage();
        if (Helper.isNotEmpty(result)) {
            // Sorts newest first: update times 100, 300 and 200 come out as 300, 200, 100.
            Collections.sort(result, new SortByUpdateTime());
        }

        return result;
    }

    /**
     * 从存储文件中获取所有本地用户的信息
     *
     * @return 从存储文件中获取所有本地用户的信息
     */
    public ArrayList<SdcardUserEntity> getUserListForStorage() {
        // step1、获取文件的内容进行解析
        String fileContent = FileUtils.readContent(FileUtils.getSdcardUserPath());

        // step2、进行解密
        String decrypt = EncryptHelper.decryptByDESWithBase64(fileContent, mUserKey);

        // step3、逆序列化得到对象
        ArrayList<SdcardUserEntity> result = JsonHelper.fromJson(
                decrypt,
                new TypeToken<ArrayList<SdcardUserEntity>>() {
                }.getType()
        );

        // A null parse result becomes an empty list, so callers of this method never get null.
        if (Helper.isNull(result)) {
            result = new ArrayList<SdcardUserEntity>();
        }

        return result;
    }

    /**
     * 删除指定  user 列表
     *
     * @param sdcardUserEntity
     */
    public void deleteSdcardUser(SdcardUserEntity sdcardUserEntity) {
        ArrayList<SdcardUserEntity> localUserList = getUserListForStorage();

        // With a null argument or an empty list nothing is removed, but the list is still written
        // back below.
        if (Helper.isNotNull(sdcardUserEntity) && Helper.isNotEmpty(localUserList)) {
            // 找到当前所匹配的用户
            for (SdcardUserEntity localUser : localUserList) {
                if (localUser.getUser().equals(sdcardUserEntity.getUser())) {
                    // Leaving the loop right after remove matters, because continuing a for-each
                    // after changing the list throws ConcurrentModificationException. Only the
                    // first matching entry is removed.
                    localUserList.remove(localUser);
                    break;
                }
            }
        }

        String jsonStr = new Gson().toJson(localUserList);

        // 每次向文件里面写的时候，首先进行一次加密的操作
        String encryptStr = EncryptHelper.encryptByDesWithBase64(jsonStr, mUserKey);
        try {
            File file = new File(FileUtils.getSdcardUserPath());
            // The configured path is split into its parent directory, with a trailing separator,
            // and its file name. An IOException is only printed, and the caller is not told.
            FileUtils.writeContent2File(encryptStr, file.getParent() + File.separator, file.getName());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加一个本地用户的信息到存储的文件中
     *
     * @param sdcardUserEntity 本地用户的实体
     */
    public void saveUserListForStorage(SdcardUserEntity sdcardUserEntity) {
        ArrayList<SdcardUserEntity> localUserList = getUserListForStorage();
        // With no stored users, the file is rewritten with a list holding only this entity,
        // including whatever update time it already carries.
        if (Helper.isEmpty(localUserList)) {
            localUserList = new ArrayList<SdcardUserEntity>();

            localUserList.add(sdcardUserEntity);

            String jsonStr = new Gson().toJson(localUserList);

            // 每次向文件里面写的时候，首先进行一次加密的操作
            String encryptStr = EncryptHelper.encryptByDesWithBase64(jsonStr, mUserKey);
            try {
                File file = new File(FileUtils.getSdcardUserPath());
                FileUtils.writeContent2File(encryptStr, file.getParent() + File.separator, file.getName());

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            boolean isExist = false;
            // The loop does not break, so every stored entry with this id is updated. Only the
            // update time, password and auto-login flag change; the other stored fields stay as
            // they were.
            for (SdcardUserEntity user : localUserList) {
                if (user.getUserId() == sdcardUserEntity.getUserId()) {
                    isExist = true;
                    // The update time is set to the current time in milliseconds, not taken from
                    // the argument, and this is the value the newest-first sort uses.
                    user.setUpdatetime(new Date().getTime()); // 更新信息的最后修改时间
                    user.setPasswd(sdcardUserEntity.getPasswd());
                    user.setAutoLogin(sdcardUserEntity.isAutoLogin());
                }
            }

            if (!isExist) {
                // A new id is appended as given, so its update time is whatever the caller set.
                localUserList.add(sdcardUserEntity);
            }

            String jsonStr = new Gson().toJson(localUserList);

            // 每次向文件里面写的时候，首先进行一次加密的操作
            String encryptStr = EncryptHelper.encryptByDesWithBase64(jsonStr, mUserKey);
            try {
                File file = new File(FileUtils.getSdcardUserPath());
                FileUtils.writeContent2File(encryptStr, file.getParent() + File.separator, file.getName());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 自定义按照修改时间的排序方式
     */
    class SortByUpdateTime implements Comparator<SdcardUserEntity> {

        /**
         * Orders by update time, descending: for times 500 and 200 it returns -1, so 500 sorts
         * first. Equal times return 0.
         */
        @Override
        public int compare(SdcardUserEntity lhs, SdcardUserEntity rhs) {
            long updatetime_l = lhs.getUpdatetime();
            long updatetime_r = rhs.getUpdatetime();
            if (updatetime_l == updatetime_r) {
                return 0;
            } else if (updatetime_l > updatetime_r) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
