/*
 * Stores the signed-in user's auth record as one Gson JSON string in the private "auth"
 * preferences file. Other code reads it back to check whether a user exists, to apply partial
 * profile edits, and to build the id/token JSON for requests. Each get deserializes a new object,
 * so a change only lasts once it is passed back through save. The same file also holds a timestamp
 * that limits the new-version check to once per day.
 */
package com.norrodor.adverdriver.datalayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.UserInfoChangeable;
import com.norrodor.adverdriver.datalayer.service.IAuthTokenGetter;
import com.google.gson.Gson;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements IAuthTokenGetter
{
    protected static final String LAST_TIME_CHECK_NEW_VERSION = "lastTimeCheckNewVersion";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    protected static final long VALID_DIFFERENT_TIME_FOR_NO_CHECK = 1000 /*ms*/ * 60 /*s*/ * 60/* m */ * 24 /* h */;
    protected static String NAME_ITEM = "auth_info";

    protected static String NAME_SHARED_PREF = "auth";
    protected static Integer  ACCESS_LVL = Context.MODE_PRIVATE;

    public static boolean isExists(Context context)
    {
        AuthInfo info = get(context);

        // A record with id 0 or a null token counts as no user, the same as having no record.
        return info != null && info.id > 0 && info.auth_token != null;
    }

    /**
     * Returns true and stores now as the last check when no time is stored or more than a day has
     * passed. Otherwise it returns false and leaves the stored time alone. For example, with the
     * last check at T, a call at T + 86,400,001 returns true and resets the time, while a call at
     * exactly T + 86,400,000 returns false because the test is strictly greater.
     */
    public static boolean isNeedCheckNewVersion(Context context)
    {
        boolean resIsNeedCheck = true;
        Date date = new Date();
        long currentTime = date.getTime();
        SharedPreferences pref = context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);

        // -1 marks that no check has ever been recorded; that first call stores the time and still
        // reports true.
        final long lastTimeCheckNewVersion = pref.getLong(LAST_TIME_CHECK_NEW_VERSION, -1);

        if (lastTimeCheckNewVersion == -1)
        {
            saveNewTime(pref, currentTime);
        }
        else
        {
            // If the clock has moved backwards the difference is negative, so the result stays
            // false until the clock passes the stored time again.
            final long durationFromLastCheck = currentTime - lastTimeCheckNewVersion;
            if (durationFromLastCheck > VALID_DIFFERENT_TIME_FOR_NO_CHECK)
            {
                saveNewTime(pref, currentTime);
            }
            else
            {
                resIsNeedCheck = false;
            }
        }

        return resIsNeedCheck;
    }

    protected static void saveNewTime(SharedPreferences pref, long currentTime)
    {
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(LAST_TIME_CHECK_NEW_VERSION, currentTime);
        // commit writes synchronously, so the new time is on disk before the method returns.
        editor.commit();
    }

    /**
     * Replaces the whole stored JSON string; fields left null in info are saved as they are.
     */
    public static void save(AuthInfo info, Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        Gson gson = new Gson();
        String gsonString = gson.toJson(info, AuthInfo.class);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(NAME_ITEM, gsonString);
        editor.commit();
    }

    public static AuthInfo get(Context context)
    {
        AuthInfo res = null;

        if (context != null)
        {
            SharedPreferences settings = context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);

            // Null when nothing was ever saved or after clearSharedPref, and get then returns
            // null.
            String gsonInfo = settings.getString(NAME_ITEM, null);

            if (gsonInfo != null)
            {
                Gson gson = new Gson();
                res = gson.fromJson(gsonInfo, AuthInfo.class);
            }
        }

        return res;
    }

    public static void clearSharedPref(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        // Removes only the auth record; the new-version timestamp in the same file is kept.
        settings.edit().remove(NAME_ITEM).commit();
    }

    public static void clearPassword(Context context)
    {
        AuthInfo info = get(context);

        if (info != null)
        {
            // Only the password is dropped; the rest of the record is written back unchanged.
            info.password = null;
            save(info, context);
        }
    }

    @Override
    public JSONObject getAuthToken(Context context)
    {
        // The assert is checked only when Java assertions are enabled.
        assert context != null;
        JSONObject user = new JSONObject();
        AuthInfo info = get(context);

        // Returns null when no record is stored; otherwise returns an object with only "id" and
        // "auth_token".
        if (info != null)
        {
            try
            {
                user.put("id", info.id);
                user.put("auth_token", info.auth_token);
            }
            catch (JSONException e)
            {
            }
        }
        else
        {
            user = null;
        }

        return user;
    }

    /**
     * Expects a stored record. Only incoming fields that are non-empty overwrite it, so a null or
     * "" value keeps the stored one; for example, city "" with brand "X" changes only brand. The
     * merged record is then saved.
     */
    public static void update(Context context, UserInfoChangeable userInfoChangeable)
    {
        AuthInfo info = get(context);

        if (!TextUtils.isEmpty(userInfoChangeable.first_name))
        {
            info.first_name = userInfoChangeable.first_name;
        }

        if (!TextUtils.isEmpty(userInfoChangeable.last_name))
        {
            info.last_name = userInfoChangeable.last_name;
        }

        if (!TextUtils.isEmpty(userInfoChangeable.middle_name))
        {
            info.middle_name = userInfoChangeable.middle_name;
        }

        if (!TextUtils.isEmpty(userInfoChangeable.brand))
        {
            info.brand = userInfoChangeable.brand;
        }

        if (!TextUtils.isEmpty(userInfoChangeable.model))
        {
            info.model = userInfoChangeable.model;
        }

        if (!TextUtils.isEmpty(userInfoChangeable.color))
        {
            info.color = userInfoChangeable.color;
        }

        if (!TextUtils.isEmpty(userInfoChangeable.year))
        {
            info.year = userInfoChangeable.year;
        }

        if (!TextUtils.isEmpty(userInfoChangeable.type))
        {
            info.type = userInfoChangeable.type;
        }

        if (!TextUtils.isEmpty(userInfoChangeable.city))
        {
            info.city = userInfoChangeable.city;
        }

        if (!TextUtils.isEmpty(userInfoChangeable.reg_number))
        {
            info.reg_number = userInfoChangeable.reg_number;
        }

        // Set on every update, even when no field changed.
        info.register_is_finished = 1;
        info.save(context);
    }
}
