/*
 * Tests ProgramDescriptor's static extractValues, which reads the braced values after a key, and
 * its constructor, which splits a program's text into the sections array that getSectionValues
 * reads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * How a program's text is read: the "Key:N{v1}...{vN}" values and the nine section lines.
 */
public class ProgramDescriptorTest {

    @Test
    public void extractValuesReadsCountedBracedValues() {
        assertArrayEquals(new String[]{"a", "b|No"}, ProgramDescriptor.extractValues("Find:2{a}{b|No}", "Find:"));
        // Spaces around the count are allowed, and braces beyond the count are left unread.
        assertArrayEquals(new String[]{"a"}, ProgramDescriptor.extractValues("Find: 1 {a}{b}", "Find:"));
        assertArrayEquals(new String[]{""}, ProgramDescriptor.extractValues("Find:1{}", "Find:"));
    }

    @Test
    public void extractValuesGivesNullForABadCountOrBraces() {
        // Cases: zero, negative or non-numeric counts, an unclosed brace, nothing after the key,
        // the key not at the start, and a different key.
        String[] bad = {"Find:0{a}", "Find:-1{a}", "Find:x{a}", "Find:1{a", "Find:", "{a}Find:1{b}", "Replace:1{a}"};
        for (int i = 0; i < bad.length; i++) {
            assertNull(bad[i], ProgramDescriptor.extractValues(bad[i], "Find:"));
        }
    }

    @Test
    public void splitSectionsTakesTheFirstLineOfEachKeyEndedByANewline() {
        // Find appears twice and Removal has spaces around it; the last line has no newline after
        // it.
        ProgramDescriptor program = new ProgramDescriptor("t",
            "Find:1{a}\n  Removal:1{x}  \nFind:1{b}\nReplace:1{c}");
        // The first Find line fills the section; the later Find:1{b} does not replace it.
        assertEquals("Find:1{a}", program.sections[1]);
        // The spaces around the line are dropped.
        assertEquals("Removal:1{x}", program.sections[4]);
        assertNull(program.sections[2]);
        assertNull(program.sections[0]);
        // There is one entry for each of the nine sections, and it is null where the section is
        // null.
        String[][] values = program.getSectionValues();
        assertEquals(9, values.length);
        assertArrayEquals(new String[]{"x"}, values[4]);
        assertNull(values[2]);
    }
}
