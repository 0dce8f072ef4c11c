/*
 * Wraps fastjson to turn Java objects into JSON text, and JSON text into JSONObject, JSONArray,
 * beans or lists. All serialization goes through objecToString, which passes the static config,
 * filters and features built once in the static block; these are set up to write long and Long
 * values as JSON strings. Each public static converter returns null for a null argument or blank
 * text, and also for any exception after logging it, so callers cannot tell the two apart. The
 * bean and collection helpers serialize and then reparse the resulting text.
 */
package com.zalmevel.mongodb.tools.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里开源的  fastjson 进行封装
 */
public final class FastJsonUtil {

    private static Logger log = LoggerFactory.getLogger(FastJsonUtil.class);

    /**
     * 序列化特性配置
     */
    private static SerializerFeature[] features = {
            //忽略出错的getter
            SerializerFeature.IgnoreErrorGetter,
            //不对非成员属性转化
            SerializerFeature.IgnoreNonFieldGetter,
            //不对transient进行格式化
            SerializerFeature.SkipTransientField,
            //输出Date格式化
            SerializerFeature.WriteDateUseDateFormat,
            // 禁止循环引用
            SerializerFeature.DisableCircularReferenceDetect,
            //将map排序
            SerializerFeature.MapSortField,
    };
    /**
     * Filled once in the static block with the Long-to-string value filter and shared by every
     * objecToString call.
     */
    private static SerializeFilter[] filters;
    /**
     * Shared serializer registry; the static block registers the long serializers in it before any
     * method can use it.
     */
    private static SerializeConfig config = new SerializeConfig();

    static {
        // Runs for each property value during serialization and hands it to process, which turns a
        // Long into its decimal string.
        ValueFilter longMapper = (Object object, String name, Object value) -> {
            return process(object, name, value);
        };
        filters = new SerializeFilter[]{
                longMapper
        };
        //将 long 类型输出为字符串
        ObjectSerializer longSerializer = (JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) -> {
            processSerializer(serializer, object, fieldName, fieldType, features);
        };
        // Routes Long, long and long[] values to processSerializer; Long[] is not registered here,
        // though processSerializer also handles it.
        config.put(Long.class, longSerializer);
        config.put(long.class, longSerializer);
        config.put(long[].class, longSerializer);

    }

    /**
     * Example: a Long 42 becomes the String "42"; null, an Integer and every other value are
     * returned unchanged.
     */
    private static Object process(Object object, String name, Object value) {
        if (null != value && (value.getClass() == Long.class || value.getClass() == long.class)) {
            return value + "";
        } else {
            return value;
        }
    }

    /**
     * 序列化list<long> 数据
     *
     * @param serializer
     * @param object
     * @param fieldName
     * @param fieldType
     * @param features
     * @throws IOException
     */
    public final void writeLongArray(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        // 当为null的时候,受features的影响
        SerializeWriter out = serializer.out;
        if (object == null) {
            out.writeNull(SerializerFeature.WriteNullListAsEmpty);
            return;
        }
        // Boxed arrays go to processSerializer, which writes each element as a quoted string.
        if (object instanceof Long[]) {
            processSerializer(serializer, object, fieldName, fieldType, features);
            return;
        }
        // 这里只会是long[]/Long[]或者char[]对象
        if (object instanceof long[] || object instanceof Long[]) {
            // Each element is written as a quoted decimal string, so {1, 22} becomes ["1","22"].
            long[] array = (long[]) object;


            out.write('[');
            for (int i = 0; i < array.length; ++i) {
                if (i != 0) {
                    out.write(',');
                }
                out.writeString(array[i] + "");
            }
            out.write(']');
        } else {
            // Anything that is not a long[] or Long[] is cast to char[] and written as one string;
            // any other type throws ClassCastException here.
            char[] ps = (char[]) object;
            out.writeString(ps);

        }
    }

    private static void processSerializer(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        // 当为null的时候,受features的影响
        SerializeWriter out = serializer.out;
        if (object == null) {
            out.writeNull(SerializerFeature.WriteNullNumberAsZero);
            return;
        } else if (object instanceof Long) {
            out.writeString(object.toString());
            return;
        } else if (object instanceof long[]) {
            long[] array = (long[]) object;

            out.write('[');
            for (int i = 0; i < array.length; ++i) {
                if (i != 0) {
                    out.write(',');
                }
                out.writeString(array[i] + "");
            }
            out.write(']');
            return;
        } else if (object instanceof Long[]) {
            // A null element goes through array[i] + "", so it is written as the string "null",
            // not a JSON null.
            Long[] array = (Long[]) object;

            out.write('[');
            for (int i = 0; i < array.length; ++i) {
                if (i != 0) {
                    out.write(',');
                }
                out.writeString(array[i] + "");
            }
            out.write(']');
            return;
        }
        // Any other type reaches here and nothing is written to out.
        return;
    }


    private static boolean isEmpty(String text) {
        // Whitespace-only text counts as empty because of trim(); for example "  " returns true.
        if (null == text || text.trim().equals("")) {
            return true;
        } else {
            return false;
        }
    }

    // ---------------- 开放方法

    public static String objecToString(Object target) {
        try {
            if (null == target) {
                return null;
            }
            // A null target returns null before serializing; otherwise the shared config, filters
            // and features apply on every call.
            return JSON.toJSONString(target, config, filters, features);
        } catch (Exception e) {
            // Failures are logged with the target and turned into null, the same value a null
            // target gives.
            log.error("objecToString  faied  " + target, e);
            return null;
        }
    }

    public static JSONObject textToJSONObject(String text) {
        try {
            if (isEmpty(text)) {
                return null;
            }
            // OrderedField keeps keys in the order they appear in the text.
            return JSONObject.parseObject(text, Feature.OrderedField);
        } catch (Exception e) {
            log.error("textToJSONObject    " + text, e);
            return null;
        }
    }

    public static JSONObject javaBeanToJSONObject(Object object) {
        try {
            if (null == object) {
                return null;
            }
            // Serializes with the shared long-to-string settings and reparses that text, so the
            // JSONObject holds what objecToString wrote.
            String text = FastJsonUtil.objecToString(object);

            return FastJsonUtil.textToJSONObject(text);
        } catch (Exception e) {
            log.error("javaBeanToJSONObject    " + object, e);
            return null;
        }
    }


    /**
     * Returns a JSONArray built the same way, by serializing the collection and reparsing the
     * text.
     */
    public static JSONArray collectionToJSONObject(Collection<?> collections) {

        try {
            if (null == collections) {
                return null;
            }
            String text = FastJsonUtil.objecToString(collections);
            return FastJsonUtil.textToJSONArray(text);
        } catch (Exception e) {
            log.error("collectionToJSONObject    " + collections, e);
            e.printStackTrace();
            return null;
        }
    }

    public static JSONArray textToJSONArray(String text) {
        try {
            if (isEmpty(text)) {
                return null;
            }
            // Parses without OrderedField, unlike textToJSONObject.
            return JSONArray.parseArray(text);
        } catch (Exception e) {
            log.error("textToJSONArray    " + text, e);
            return null;
        }
    }


    /**
     * Same as the overload below with the arguments swapped; this one also prints the stack trace
     * on failure.
     */
    public static <T> T jsonToObject(Class<T> clz, String text) {
        try {
            if (null == clz || null == text || text.trim().equals("")) {
                return null;
            }
            return JSON.parseObject(text, clz);
        } catch (Exception e) {
            log.error("jsonToObject   class= " + clz + " text=" + text, e);
            e.printStackTrace();
            return null;
        }
    }
    public static <T> T jsonToObject(String text, Class<T> clz) {
        try {
            if (null == clz || null == text || text.trim().equals("")) {
                return null;
            }
            return JSON.parseObject(text, clz);
        } catch (Exception e) {
            log.error("jsonToObject   class= " + clz + " text=" + text, e);
            return null;
        }
    }


    /**
     * Parses a JSON array into a list of clz; returns null for a null class, blank text or any
     * parse failure.
     */
    public static <T> List<T> jsonToArrayObject(Class<T> clz, String text) {

        try {
            if (null == clz || null == text || text.trim().equals("")) {
                return null;
            }

            return JSONArray.parseArray(text, clz);
        } catch (Exception e) {
            log.error("jsonToArrayObject   class= " + clz + " text=" + text, e);

            return null;
        }
    }

    /**
     * Sample bean with one field for each long shape the serializers handle: long, long[], Long[]
     * and List<Long>.
     */
    public static class Test {
        private long id;

        private long[] ls;
        private Long[] lss;

        /**
         * Arrays.asList gives a fixed-size list, so add or remove on the list from getLls throws
         * UnsupportedOperationException until a new list is set.
         */
        private List<Long> lls = Arrays.asList(123L);

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long[] getLs() {
            return ls;
        }

        public void setLs(long[] ls) {
            this.ls = ls;
        }

        public Long[] getLss() {
            return lss;
        }

        public void setLss(Long[] lss) {
            this.lss = lss;
        }

        public List<Long> getLls() {
            return lls;
        }

        public void setLls(List<Long> lls) {
            this.lls = lls;
        }
    }

}
