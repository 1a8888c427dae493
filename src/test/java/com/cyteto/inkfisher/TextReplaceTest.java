/*
 * Checks TextReplace.apply on placeholders split across text segments, and that it returns null
 * for the table marker on these texts.
 */
package com.cyteto.inkfisher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class TextReplaceTest {

    @Test
    void replacesMatchesSpanningTextsInTheTextWhereTheyStart() {
        List<String> texts = List.of("a {{x", "", "}} b {{", "y}}", " c");
        String[] replaced = TextReplace.apply(texts, Placeholders.PLACEHOLDER, m -> m.group(1).toUpperCase());
        // Null marks untouched segments; an empty string marks one wholly consumed by a match
        // begun in an earlier segment.
        assertArrayEquals(new String[] {"a X", null, " b Y", "", null}, replaced);

        assertNull(TextReplace.apply(texts, Placeholders.TABLE_MARKER, m -> "?"));
    }
}
