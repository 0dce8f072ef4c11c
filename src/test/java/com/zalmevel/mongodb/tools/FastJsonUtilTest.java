package com.zalmevel.mongodb.tools;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.zalmevel.mongodb.tools.entity.IndexEntity;
import com.zalmevel.mongodb.tools.utils.FastJsonUtil;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FastJsonUtilTest {

    @Test
    void longsArePrintedAsStrings() throws Exception {
        FastJsonUtil.Test bean = new FastJsonUtil.Test();
        bean.setId(9007199254740993L);
        bean.setLs(new long[]{1, 2});
        bean.setLss(new Long[]{3L, 4L});
        String json = FastJsonUtil.objecToString(bean);
        assertTrue(json.contains("\"id\":\"9007199254740993\""), json);
        assertTrue(json.contains("\"ls\":[\"1\",\"2\"]"), json);
        assertTrue(json.contains("\"lss\":[\"3\",\"4\"]"), json);

        JSONSerializer serializer = new JSONSerializer();
        new FastJsonUtil().writeLongArray(serializer, new Long[]{1L, 2L}, null, null, 0);
        assertEquals("[\"1\",\"2\"]", serializer.out.toString());
    }

    @Test
    void parsesTextAndGivesNullForBlank() {
        List<IndexEntity> list = FastJsonUtil.jsonToArrayObject(IndexEntity.class,
                "[{\"collName\":\"a\",\"indexName\":\"i1\"},{\"collName\":\"b\",\"unique\":true}]");
        assertEquals(2, list.size());
        assertEquals("i1", list.get(0).getIndexName());
        assertTrue(list.get(1).isUnique());
        assertNull(FastJsonUtil.textToJSONObject("  "));
        assertNull(FastJsonUtil.jsonToObject(IndexEntity.class, "{not json"));
    }
}
