/*
 * Reads every public field of R$style as a static int and checks that there are 21 of them and
 * that no two share a value, by comparing the field count with the size of a set of the values.
 */
package com.google.android.material;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class RStyleTest {
    @Test
    public void styleIdsAreReadAtRunTimeAndDistinct() throws Exception {
        final Field[] fields = R$style.class.getFields();
        final Set<Integer> ids = new HashSet<>();
        for (Field field : fields) {
            ids.add(field.getInt(null));
        }
        assertEquals(21, fields.length);
        assertEquals(fields.length, ids.size());
    }
}
