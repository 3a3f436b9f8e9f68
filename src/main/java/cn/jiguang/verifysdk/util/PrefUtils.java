/*
 * Stores and reads single String, Integer, Boolean, Float or Long values in a private
 * SharedPreferences file, choosing the typed accessor by the runtime class of the value or
 * default. Writes go through a nested helper that prefers the editor's apply, found by reflection,
 * and falls back to commit.
 */
package cn.jiguang.verifysdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PrefUtils {
    public static void put(
            final Context context, final String key, final Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "cn.jiguang.verifysdk.sms", Context.MODE_PRIVATE).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type is stored as its toString(); a null value matches no check and throws
            // NullPointerException here.
            editor.putString(key, value.toString());
        }
        EditorApplier.applyOrCommit(editor);
    }

    /**
     * The type comes from defValue, so a null or other default returns null without reading; a key
     * stored under a different type makes SharedPreferences throw ClassCastException.
     */
    public static Object get(final Context context, final String key, final Object defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "cn.jiguang.verifysdk.sms", Context.MODE_PRIVATE);
        if (defValue instanceof String) {
            return sharedPreferences.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defValue);
        }
        return null;
    }


    private static class EditorApplier {

        /**
         * Looked up once when the class loads; null means no apply method was found, and every
         * write then commits.
         */
        private static final Method applyMethod = findApplyMethod();

        /**
         * 获取apply方法
         * 
         * @return 定义的apply方法
         */
        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
            }

            return null;
        }

        /**
         * 如果系统中存在apply方法，那么优先使用apply方法，否则使用commit方法
         * 
         * @param editor
         *            Editor
         */
        public static void applyOrCommit(final SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    // apply queues the disk write and returns at once, unlike commit, which writes
                    // before returning.
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }

            // Reached when apply is absent or the reflective call throws, so the write is still
            // made.
            editor.commit();
        }
    }
}
