/*
 * Ant task that rewrites the SourceFile attribute of class files matched by nested filesets,
 * either in place or in copies under todir. execute checks the attributes, walks each fileset's
 * included files and passes each one to process. process reads the whole file, replaces the source
 * name through ClassFile when the new name fits, and writes the bytes out. A file that is not a
 * class file is only copied, and only when todir is set.
 */
package com.bralevo.srcfileattr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class SrcFileAttrTask extends Task {

    /**
     * Preferred replacement text; execute requires it.
     */
    private String name;
    /**
     * Fallback used when name is longer than the existing entry; defaults to name.
     */
    private String shortName;
    private File todir;
    private ArrayList filesets = new ArrayList();
    private boolean debug;

    public void setName(String name) {
        this.name = name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setTodir(File todir) {
        this.todir = todir;
    }

    /**
     * Called by Ant for each nested fileset element; files are processed in the order the filesets
     * were created.
     */
    public FileSet createFileSet() {
        FileSet fs = new FileSet();
        filesets.add(fs);
        return fs;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void execute() throws BuildException {
        if (name == null) throw new BuildException("The name attribute is required");
        if (shortName == null) shortName = name;
        int filesetCount = filesets.size();
        if (filesetCount == 0) throw new BuildException("At least one nested fileset element is require");
        for (int i = 0; i < filesetCount; i++) {
            FileSet fileset = (FileSet)filesets.get(i);
            DirectoryScanner scanner = fileset.getDirectoryScanner(getProject());
            String[] files = scanner.getIncludedFiles();
            File dir = fileset.getDir(getProject());
            for (int j = 0; j < files.length; j++) {
                String file = files[j];
                File in = new File(dir, file);
                if (!in.isFile()) continue;
                File out;
                if (todir != null) {
                    out = new File(todir, file);
                    // An output newer than its input counts as up to date and is skipped.
                    if (out.isFile() && out.lastModified() > in.lastModified()) continue;
                } else {
                    // Here out is the same File object as in, which process compares by reference
                    // to decide whether to write.
                    out = in;
                }
                try {
                    process(in, out);
                } catch (IOException e) {
                    throw new BuildException(e);
                }
            }
        }
    }

    private void process(File inFile, File outFile) throws IOException {
        boolean changed = false;
        byte[] data = read(inFile);
        if (inFile.getName().endsWith(".class")) {
            ClassFile cf;
            try {
                cf = new ClassFile(data, debug);
            } catch (Exception e) {
                throw new BuildException("Invalid class file: " + inFile + "\n" + e, e);
            }
            String s = cf.getSourceFileAttribute();
            // Lengths are compared in chars. With an existing "Foo.java" (8 chars), a 14-char name
            // is too long, so shortName is used if it has at most 8 chars; if shortName is longer
            // too, the entry is left alone.
            if (s != null && s.length() >= shortName.length()) {
                if (name.length() <= s.length()) {
                    cf.setSourceFileAttribute(name);
                } else {
                    cf.setSourceFileAttribute(shortName);
                }
            }
            // classes without a SourceFile attribute are left unchanged
            changed = s != null && !s.equals(cf.getSourceFileAttribute());
        }
        // In place, the file is rewritten only when the name changed; a copy under todir is always
        // written.
        if (outFile != inFile || changed) {
            outFile.getParentFile().mkdirs();
            FileOutputStream fileOut = new FileOutputStream(outFile);
            try {
                fileOut.write(data);
            } finally {
                fileOut.close();
            }
        }
    }

    /**
     * Loads the whole file into memory; read returns -1 at end of file, which ends the loop.
     */
    private byte[] read(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            for (; ; ) {
                int c = in.read(buf);
                if (c <= 0) break;
                out.write(buf, 0, c);
            }
        } finally {
            in.close();
        }
        out.close();
        return out.toByteArray();
    }

}
