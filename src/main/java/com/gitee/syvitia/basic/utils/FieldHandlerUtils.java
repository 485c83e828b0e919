/*
 * Converts between objects, field maps and the row text format, in which each field is written as
 * "key":"value"&. An object goes through fastjson into an ordered map, and the map is joined into
 * a row string. Parsing scans the row string back into a map, which fastjson then turns into the
 * target class.
 */
package com.gitee.syvitia.basic.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 行数据处理：每个字段写成 "key":"value"&
 */
public class FieldHandlerUtils {

    // 字段名与值之间的分隔
    private static final String KEY_SPLIT = "\":\"";

    // 字段结束标记
    private static final String VALUE_END = "\"&";

    /**
     * 对象转为字段集合，值取对象的fastjson形式（日期为毫秒数），空字段不要
     */
    public static Map<String, Object> parserLongObjectToMap(Object object) {
        return JSON.parseObject(JSON.toJSONString(object), Feature.OrderedField);
    }

    /**
     * 字段集合转为行数据
     */
    public static String parserLongMapToStr(Map<String, Object> map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Null values are skipped, so a field set to null reads back as absent. Other values
            // are written through their toString.
            if (null != entry.getValue()) {
                builder.append('"').append(entry.getKey()).append(KEY_SPLIT).append(entry.getValue()).append(VALUE_END);
            }
        }
        return builder.toString();
    }

    /**
     * 行数据转为字段集合，字段重复时（联表的行数据）取第一个
     */
    public static Map<String, Object> parserLongStrToMap(String content) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (StringUtils.isBlank(content)) {
            return map;
        }
        // Each loop finds one field: the key starts after a quote and ends at the next ":", and
        // the value runs to the next "&. For example "a":"1"&"b":"2"& gives {a=1, b=2}, with every
        // value as a String. Scanning stops at the first field that lacks either marker.
        int keyStart = content.indexOf('"');
        while (keyStart >= 0) {
            int keyEnd = content.indexOf(KEY_SPLIT, keyStart);
            int valueEnd = keyEnd < 0 ? -1 : content.indexOf(VALUE_END, keyEnd + KEY_SPLIT.length());
            if (valueEnd < 0) {
                break;
            }
            map.putIfAbsent(content.substring(keyStart + 1, keyEnd), content.substring(keyEnd + KEY_SPLIT.length(), valueEnd));
            keyStart = content.indexOf('"', valueEnd + VALUE_END.length());
        }
        return map;
    }

    /**
     * 行数据转为数据类对象
     */
    public static <T> T parserLongStrToObject(String content, Class<T> cls) {
        return new JSONObject(parserLongStrToMap(content)).toJavaObject(cls);
    }
}
