/*
 * Parses a class file byte array just far enough to find the SourceFile attribute, and lets a
 * caller read or overwrite, in place, the UTF-8 constant that attribute points at. The constructor
 * walks the constant pool and records each entry's start offset in cpOffset. It then skips the
 * class header, interfaces, fields and methods to reach the class-level attributes, where it
 * records where the SourceFile attribute starts. The getter and setter resolve that attribute's
 * index through cpOffset. The setter keeps the entry's byte length, so every recorded offset stays
 * valid and the caller's array, modified directly, can be written out as is.
 */
package com.bralevo.srcfileattr;

import java.io.UnsupportedEncodingException;

/**
 * JVM class file.<p>
 * <p>
 * JVM Class file format:<p><pre>
 * ClassFile {
 * 	u4 magic;
 * 	u2 minor_version;
 * 	u2 major_version;
 * 	u2 constant_pool_count;
 * 	cp_info constant_pool[constant_pool_count-1];
 * 	u2 access_flags;
 * 	u2 this_class;
 * 	u2 super_class;
 * 	u2 interfaces_count;
 * 	u2 interfaces[interfaces_count];
 * 	u2 fields_count;
 * 	field_info fields[fields_count];
 * 	u2 methods_count;
 * 	method_info methods[methods_count];
 * 	u2 attributes_count;
 * 	attribute_info attributes[attributes_count];
 * }
 * <p>
 * cp_info {
 * 	u1 tag;
 * 	switch (tag) {
 * 		case CONSTANT_Class: {
 * 			u2 name_index;
 * 		}
 * 		case CONSTANT_Fieldref:
 * 		case CONSTANT_Methodref:
 * 		case CONSTANT_InterfaceMethodref: {
 * 			u2 class_index;
 * 			u2 name_and_type_index;
 * 		}
 * 		case CONSTANT_String: {
 * 			u2 string_index;
 * 		}
 * 		case CONSTANT_Integer:
 * 		case CONSTANT_Float: {
 * 			u4 bytes;
 * 		}
 * 		case CONSTANT_Long:
 * 		case CONSTANT_Double: {
 * 			u4 high_bytes;
 * 			u4 low_bytes;
 * 		}
 * 		case CONSTANT_NameAndType: {
 * 			u2 name_index;
 * 			u2 descriptor_index;
 * 		}
 * 		case CONSTANT_Utf8: {
 * 			u2 length;
 * 			u1 bytes[length];
 * 		}
 * 	}
 * }
 * <p>
 * field_info {
 * 	u2 access_flags;
 * 	u2 name_index;
 * 	u2 descriptor_index;
 * 	u2 attributes_count;
 * 	attribute_info attributes[attributes_count];
 * }
 * <p>
 * method_info {
 * 	u2 access_flags;
 * 	u2 name_index;
 * 	u2 descriptor_index;
 * 	u2 attributes_count;
 * 	attribute_info attributes[attributes_count];
 * }
 * <p>
 * attribute_info {
 * 	u2 attribute_name_index;
 * 	u4 attribute_length;
 * 	u1 info[attribute_length];
 * }
 * <p>
 * </pre>
 */
public class ClassFile {

    private byte[] bytecode;
    private int constantPoolCount;
    /**
     * Byte offset of each pool entry's tag, indexed by pool index minus one; the slot after a Long
     * or Double stays 0 because those entries take two pool indices.
     */
    private int[] cpOffset;
    /**
     * Start of the SourceFile attribute_info; 0 means none was found, which cannot be a real
     * position since the magic number occupies offset 0.
     */
    private int sourceFileOffset;

    /**
     * Tag values of the class file format; MethodHandle through Package are used only to size
     * entries while walking the pool.
     */
    private static final int CONSTANT_Class = 7;
    private static final int CONSTANT_Fieldref = 9;
    private static final int CONSTANT_Methodref = 10;
    private static final int CONSTANT_InterfaceMethodref = 11;
    private static final int CONSTANT_String = 8;
    private static final int CONSTANT_Integer = 3;
    private static final int CONSTANT_Float = 4;
    private static final int CONSTANT_Long = 5;
    private static final int CONSTANT_Double = 6;
    private static final int CONSTANT_NameAndType = 12;
    private static final int CONSTANT_Utf8 = 1;
    private static final int CONSTANT_MethodHandle = 15;
    private static final int CONSTANT_MethodType = 16;
    private static final int CONSTANT_Dynamic = 17;
    private static final int CONSTANT_InvokeDynamic = 18;
    private static final int CONSTANT_Module = 19;
    private static final int CONSTANT_Package = 20;

    /**
     * Throws IllegalArgumentException when the first four bytes are not the magic number; with
     * debug set, prints each pool entry, the member names and the counts as it parses.
     */
    public ClassFile(byte[] bytecode, boolean debug) {
        this.bytecode = bytecode;
        int magic = getU4(0);
        if (magic != 0xCAFEBABE) {
            throw new IllegalArgumentException(
                    "Not a class file: Magic 0xCAFEBABE bad: " + Integer.toHexString(magic));
        }
        // Offset 8 follows the 4-byte magic and the two 2-byte version numbers, so pool entries
        // begin at 10.
        constantPoolCount = getU2(8);
        if (debug) System.out.println("constantPoolCount = " + constantPoolCount);
        cpOffset = new int[constantPoolCount - 1];
        int offset = 10;
        for (int i = 0; i < constantPoolCount - 1; i++) {
            cpOffset[i] = offset;
            if (debug) System.out.println("[" + (i + 1) + "] = " + getConstantPoolEntryString(offset));
            int tag = bytecode[offset] & 0xff;
            // The extra i++ keeps cpOffset aligned with pool numbering: a Long at index 3 means
            // the next entry is index 5, and its offset goes in cpOffset[4].
            if (tag == CONSTANT_Long || tag == CONSTANT_Double) {
                i++;
            }
            offset += getConstantPoolEntryLength(offset);
        }
        // Skips access_flags, this_class and super_class, two bytes each, to reach
        // interfaces_count.
        offset += 6;
        int interfacesCount = getU2(offset);
        if (debug) System.out.println("interfacesCount = " + interfacesCount);
        // Each interface is one u2 class index.
        offset += 2 + interfacesCount * 2;
        int fieldsCount = getU2(offset);
        if (debug) System.out.println("fieldsCount = " + fieldsCount);
        offset += 2;
        for (int i = 0; i < fieldsCount; i++) {
            if (debug) {
                int nameIndex = getU2(offset + 2);
                System.out.println("fields[" + i + "] = " + getConstantPoolString(nameIndex));
            }
            // field_info has three u2 values before attributes_count at +6, and its attributes
            // start at +8; methods use the same layout below.
            int attributeCount = getU2(offset + 6);
            offset = skipAttributeInfo(offset + 8, attributeCount);
        }
        int methodsCount = getU2(offset);
        if (debug) System.out.println("methodsCount = " + methodsCount);
        offset += 2;
        for (int i = 0; i < methodsCount; i++) {
            if (debug) {
                int nameIndex = getU2(offset + 2);
                System.out.println("methods[" + i + "] = " + getConstantPoolString(nameIndex));
            }
            int attributeCount = getU2(offset + 6);
            offset = skipAttributeInfo(offset + 8, attributeCount);
        }
        int attributesCount = getU2(offset);
        if (debug) System.out.println("attributesCount = " + attributesCount);
        offset += 2;
        // The length is read before the name check so that a non-matching attribute can be skipped
        // by its 6 header bytes plus its length; the loop stops at the first SourceFile attribute.
        for (int i = 0; i < attributesCount; i++) {
            int nameIndex = getU2(offset);
            String name = getConstantPoolString(nameIndex);
            int len = getU4(offset + 2);
            if ("SourceFile".equals(name)) {
                sourceFileOffset = offset;
                break;
            }
            offset += 6 + len;
        }
    }

    /**
     * Returns null when there is no SourceFile attribute; the u2 at +6 follows the 2-byte name
     * index and 4-byte length and is the pool index of the file name.
     */
    public String getSourceFileAttribute() {
        if (sourceFileOffset == 0) return null;
        return getConstantPoolString(getU2(sourceFileOffset + 6));
    }

    /**
     * Does nothing when the class has no SourceFile attribute.
     */
    public void setSourceFileAttribute(String s) {
        if (sourceFileOffset == 0) return;
        setConstantPoolString(getU2(sourceFileOffset + 6), s);
    }

    /**
     * Each attribute is a 2-byte name index, a 4-byte length, then that many bytes; returns the
     * offset just past the last one, so a count of 0 returns offset unchanged.
     */
    private int skipAttributeInfo(int offset, int count) {
        for (int i = 0; i < count; i++) {
            int len = getU4(offset + 2);
            offset += 6 + len;
        }
        return offset;
    }

    /**
     * i is a 1-based pool index, and a non-Utf8 entry throws; the String constructor decodes the
     * bytes with the platform default charset.
     */
    private String getConstantPoolString(int i) {
        int offset = cpOffset[i - 1];
        if (bytecode[offset] != CONSTANT_Utf8) {
            throw new IllegalArgumentException("Not a UTF8 pool entry " + i + " at offset " +
                    offset + ": " + getConstantPoolEntryString(offset));
        }
        int len = getU2(offset + 1);
        return new String(bytecode, offset + 3, len);
    }

    /**
     * Overwrites the existing Utf8 bytes and keeps their length. A string whose encoding is longer
     * than the slot loses leading characters one at a time until it fits, so "VeryLongName.java"
     * in an 8-byte slot becomes "ame.java". A shorter one is followed by a space and then dashes,
     * so "A.j" becomes "A.j ----". The loop ends because an empty string fits any slot.
     */
    private void setConstantPoolString(int i, String s) {
        int offset = cpOffset[i - 1];
        if (bytecode[offset] != CONSTANT_Utf8) {
            throw new IllegalArgumentException("Not a UTF8 pool entry " + i + " at offset " + offset);
        }
        int len = getU2(offset + 1);
        offset += 3;
        for (; ; ) {
            try {
                byte[] data = s.getBytes("UTF8");
                if (data.length <= len) {
                    System.arraycopy(data, 0, bytecode, offset, data.length);
                    int end = offset + len;
                    offset += data.length;
                    if (offset < end) {
                        bytecode[offset++] = (byte) ' ';
                    }
                    while (offset < end) {
                        bytecode[offset++] = (byte) '-';
                    }
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                // If the charset name is rejected, the entry is left as it was.
                return;
            }
            s = s.substring(1);
        }
    }

    /**
     * Big-endian read; a leading byte of 0x80 or more gives a negative int, which matches the
     * negative int literal 0xCAFEBABE in the magic check.
     */
    private int getU4(int offset) {
        int b0 = bytecode[offset] & 0xff;
        int b1 = bytecode[offset + 1] & 0xff;
        int b2 = bytecode[offset + 2] & 0xff;
        int b3 = bytecode[offset + 3] & 0xff;
        return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
    }

    private int getU2(int offset) {
        int b0 = bytecode[offset] & 0xff;
        int b1 = bytecode[offset + 1] & 0xff;
        return (b0 << 8) + b1;
    }

    /**
     * Returns the entry's total size including the tag byte, e.g. a Utf8 with 8 data bytes spans 3
     * + 8 = 11; an unknown tag throws and aborts construction.
     */
    private int getConstantPoolEntryLength(int offset) {
        int tag = bytecode[offset] & 0xff;
        switch (tag) {
            case CONSTANT_Utf8:
                return 3 + getU2(offset + 1);
            case CONSTANT_Class:
            case CONSTANT_String:
            case CONSTANT_MethodType:
            case CONSTANT_Module:
            case CONSTANT_Package:
                return 3;
            case CONSTANT_MethodHandle:
                return 4;
            case CONSTANT_Fieldref:
            case CONSTANT_Methodref:
            case CONSTANT_InterfaceMethodref:
            case CONSTANT_Integer:
            case CONSTANT_Float:
            case CONSTANT_NameAndType:
            case CONSTANT_Dynamic:
            case CONSTANT_InvokeDynamic:
                return 5;
            case CONSTANT_Long:
            case CONSTANT_Double:
                return 9;
            case 0:
                return 0;
        }
        throw new IllegalArgumentException("Unknown constant pool entry type " + tag + " at " +
                Integer.toHexString(offset));
    }

    /**
     * Debug text: the tag name, plus the decoded fields for Utf8 and the reference tags; other
     * tags show only their name.
     */
    private String getConstantPoolEntryString(int offset) {
        StringBuffer s = new StringBuffer();
        int tag = bytecode[offset] & 0xff;
        s.append(getConstantPoolTag(tag));
        s.append(' ');
        switch (tag) {
            case CONSTANT_Utf8:
                int len = getU2(offset + 1);
                s.append(new String(bytecode, offset + 3, len));
                break;
            case CONSTANT_Class:
                s.append("nameIndex " + getU2(offset + 1));
                break;
            case CONSTANT_Fieldref:
            case CONSTANT_Methodref:
            case CONSTANT_InterfaceMethodref:
                s.append("classIndex " + getU2(offset + 1));
                s.append(" nameAndTypeIndex " + getU2(offset + 3));
                break;
            case CONSTANT_String:
                s.append("stringIndex " + getU2(offset + 1));
                break;
            case CONSTANT_NameAndType:
                s.append("nameIndex " + getU2(offset + 1));
                s.append(" descriptorIndex " + getU2(offset + 3));
                break;
        }
        return s.toString();
    }

    /**
     * Only the classic tags have names; MethodHandle and later tags print as Unknown(n).
     */
    private String getConstantPoolTag(int t) {
        switch (t) {
            case CONSTANT_Utf8:
                return "Utf8";
            case CONSTANT_Class:
                return "Class";
            case CONSTANT_Fieldref:
                return "Fieldref";
            case CONSTANT_Methodref:
                return "Methodref";
            case CONSTANT_InterfaceMethodref:
                return "InterfaceMethodref";
            case CONSTANT_String:
                return "String";
            case CONSTANT_Integer:
                return "Integer";
            case CONSTANT_Float:
                return "Float";
            case CONSTANT_Long:
                return "Long";
            case CONSTANT_Double:
                return "Double";
            case CONSTANT_NameAndType:
                return "NameAndType";
            default:
                return "Unknown(" + t + ")";
        }
    }

    private void dump(int offset, int len) {
        for (int i = 0; i < len; i++, offset++) {
            System.out.println("[" + offset + "] = " + Integer.toHexString(bytecode[offset] & 0xff));
        }
    }
}
