/*
 * Checks ClassFile directly on classes built by the SrcFileAttrTaskTest helpers: finding
 * SourceFile past two-slot constants, cutting an overlong name and rejecting an unknown pool tag.
 */
package com.bralevo.srcfileattr;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.bralevo.srcfileattr.SrcFileAttrTaskTest.compile;
import static com.bralevo.srcfileattr.SrcFileAttrTaskTest.read;
import static com.bralevo.srcfileattr.SrcFileAttrTaskTest.sourceFile;
import static org.junit.Assert.*;

/**
 * The parsing and rewriting rules that the task rests on.
 */
public class ClassFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsSourceFileAfterTwoSlotConstants() throws IOException {
        // A long and a double each take two constant pool slots, so the parser must skip the slot
        // after each to reach the later entries.
        File wide = compile(tmp.newFolder("classes"), "-g", "p", "Wide",
                "long l = 1234567890123L; double d = 1.5e300; String s = \"after\";");
        assertEquals("Wide.java", sourceFile(wide));
    }

    @Test
    public void cutsLongerNameFromTheFront() throws IOException {
        byte[] data = read(compile(tmp.newFolder("classes"), "-g", "p", "Alpha", ""));
        new ClassFile(data, false).setSourceFileAttribute("src/p/Beta.java");
        // Alpha.java has 10 characters, so only the last 10 of the 15-character path, /Beta.java,
        // fit in its place.
        assertEquals("/Beta.java", new ClassFile(data, false).getSourceFileAttribute());
    }

    @Test
    public void rejectsUnlistedPoolTag() throws IOException {
        byte[] data = read(compile(tmp.newFolder("classes"), "-g", "p", "Alpha", ""));
        // Byte 10 follows the magic, both version fields and the pool count, so it is the tag of
        // the first constant pool entry.
        data[10] = 2;
        try {
            new ClassFile(data, false);
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown constant pool entry type 2 at a", e.getMessage());
        }
    }
}
