package cn.jiguang.verifysdk.util;

import android.content.Context;

import java.lang.reflect.Method;

public class SysProperty {
    /**
     * Retrieves the specified system property.
     * 
     * @param ctx
     *            A Context object.
     * @param key
     *            Property's key.
     * @param def
     *            Default value use that the key does not exist.
     * @return Property's value if the key exists, otherwise <code>def</code>.
     */
    public static String getSystemProperty(Context ctx, String key, String def) throws IllegalArgumentException {

        // Calls android.os.SystemProperties.get through the context's class loader by reflection,
        // with def also passed as get's fallback. IllegalArgumentException is rethrown; any other
        // failure returns def.
        String ret = def;

        try {
            ClassLoader cl = ctx.getClassLoader();

            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            @SuppressWarnings({ "rawtypes", "unchecked" })
            Method get = SystemProperties.getMethod("get",
                    String.class, String.class);

            ret = (String) get.invoke(SystemProperties, key, ret);
        } catch (IllegalArgumentException iex) {
            throw iex;
        } catch (Exception ex) {
            ret = def;
        }

        return ret;
    }
}
