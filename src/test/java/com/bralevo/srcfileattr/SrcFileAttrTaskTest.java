/*
 * Compiles small classes with the system javac into temporary folders, runs SrcFileAttrTask over
 * them through an Ant Project, and reads the SourceFile attribute back with ClassFile. The static
 * helpers compile, read, write and sourceFile are shared with ClassFileTest. run configures the
 * task through IntrospectionHelper and an optional nested fileset before execute, and runFailing
 * turns the expected BuildException into its message. The tests cover rewriting in place, copying
 * to todir, the shortname fallback, error messages and debug output.
 */
package com.bralevo.srcfileattr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.IntrospectionHelper;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Runs the task through Ant's Project, configured the way Ant configures it from a build file.
 */
public class SrcFileAttrTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compiles one class with javac (release 8) into dir; option is -g or -g:none.
     */
    static File compile(File dir, String option, String pkg, String cls, String body)
            throws IOException {
        // The source goes beside dir rather than inside it and is deleted after compiling, so the
        // task's fileset sees only compiler output.
        File src = new File(dir.getParentFile(), cls + ".java");
        write(src, ("package " + pkg + "; public class " + cls + " { " + body + " }").getBytes("UTF-8"));
        // javac returns 0 on success; with -g it writes a SourceFile attribute, and with -g:none
        // it does not.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, new String[] {
            "--release", "8", option, "-d", dir.getPath(), src.getPath()});
        assertEquals(0, rc);
        src.delete();
        return new File(dir, pkg + "/" + cls + ".class");
    }

    static String sourceFile(File f) throws IOException {
        return new ClassFile(read(f), false).getSourceFileAttribute();
    }

    static byte[] read(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        byte[] data = new byte[(int) f.length()];
        int n = 0;
        while (n < data.length) n += in.read(data, n, data.length - n);
        in.close();
        return data;
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /**
     * attributes holds name, value pairs; dir, when not null, becomes a nested fileset.
     */
    private void run(String[] attributes, File dir) {
        Project project = new Project();
        project.init();
        SrcFileAttrTask task = new SrcFileAttrTask();
        task.setProject(project);
        IntrospectionHelper helper = IntrospectionHelper.getHelper(project, SrcFileAttrTask.class);
        for (int i = 0; i < attributes.length; i += 2) {
            // Going through the helper converts each string to the parameter type of the matching
            // setter, as happens when Ant reads a build file.
            helper.setAttribute(project, task, attributes[i], attributes[i + 1]);
        }
        if (dir != null) {
            // createElement adds the fileset to the task, so setting its dir afterwards changes
            // the same object the task scans.
            FileSet fs = (FileSet) helper.createElement(project, task, "fileset");
            fs.setDir(dir);
        }
        task.execute();
    }

    private String runFailing(String[] attributes, File dir) {
        try {
            run(attributes, dir);
        } catch (BuildException e) {
            return e.getMessage();
        }
        // Reached only when run returned normally; the return after fail is still needed because
        // the compiler does not know fail never returns.
        fail("no BuildException");
        return null;
    }

    @Test
    public void rewritesInPlace() throws IOException {
        File dir = tmp.newFolder("classes");
        File alpha = compile(dir, "-g", "p", "Alpha", "");
        File gamma = compile(dir, "-g", "q", "Gamma", "Runnable r = () -> {};");
        File none = compile(dir, "-g:none", "p", "NoDebug", "");
        File text = new File(dir, "notes.txt");
        write(text, "notes".getBytes("UTF-8"));
        byte[] noneBefore = read(none);
        // A fixed timestamp lets the test show that the class without a SourceFile attribute is
        // neither rewritten nor touched.
        none.setLastModified(1000000000000L);

        run(new String[] {"name", "X.java"}, dir);

        // X.java has 6 characters and is padded with " ---" to the 10 characters of Alpha.java and
        // Gamma.java.
        assertEquals("X.java ---", sourceFile(alpha));
        assertEquals("X.java ---", sourceFile(gamma));
        assertNull(sourceFile(none));
        assertTrue(Arrays.equals(noneBefore, read(none)));
        assertEquals(1000000000000L, none.lastModified());
        assertEquals("notes", new String(read(text), "UTF-8"));
    }

    @Test
    public void copiesToTodir() throws IOException {
        File dir = tmp.newFolder("classes");
        File out = tmp.newFolder("out");
        File alpha = compile(dir, "-g", "p", "Alpha", "");
        File gamma = compile(dir, "-g", "q", "Gamma", "");
        write(new File(dir, "notes.txt"), "notes".getBytes("UTF-8"));
        byte[] alphaBefore = read(alpha);
        File newer = new File(out, "q/Gamma.class");
        write(newer, "newer".getBytes("UTF-8"));
        // The destination is made 10 seconds newer than the source, and the last check expects it
        // to be kept rather than overwritten.
        newer.setLastModified(gamma.lastModified() + 10000);

        run(new String[] {"name", "X.java", "todir", out.getPath()}, dir);

        assertEquals("X.java ---", sourceFile(new File(out, "p/Alpha.class")));
        assertTrue(Arrays.equals(alphaBefore, read(alpha)));
        assertEquals("notes", new String(read(new File(out, "notes.txt")), "UTF-8"));
        assertEquals("newer", new String(read(newer), "UTF-8"));
    }

    @Test
    public void usesShortnameWhenNameDoesNotFit() throws IOException {
        File dir = tmp.newFolder("classes");
        File alpha = compile(dir, "-g", "p", "Alpha", "");
        File a = compile(dir, "-g", "p", "A", "");
        byte[] aBefore = read(a);

        run(new String[] {"name", "LongerName.java", "shortname", "Bb.java"}, dir);

        // LongerName.java has 15 characters, more than the 10 of Alpha.java, so Bb.java (7) is
        // used with " --" to fill 10; A.java has only 6, too short for either, so its bytes stay
        // the same.
        assertEquals("Bb.java --", sourceFile(alpha));
        assertTrue(Arrays.equals(aBefore, read(a)));
    }

    @Test
    public void reportsErrors() throws IOException {
        File dir = tmp.newFolder("classes");
        assertEquals("The name attribute is required", runFailing(new String[0], dir));
        assertEquals("At least one nested fileset element is require",
                runFailing(new String[] {"name", "X.java"}, null));
        write(new File(dir, "Bad.class"), "not a class".getBytes("UTF-8"));
        String message = runFailing(new String[] {"name", "X.java"}, dir);
        assertTrue(message, message.startsWith("Invalid class file: "));
        // The message names the expected magic value and the wrong bytes read from the file.
        assertTrue(message, message.indexOf("Magic 0xCAFEBABE bad: 6e6f7420") > 0);
    }

    @Test
    public void debugPrintsPoolFieldsAndMethods() throws IOException {
        File dir = tmp.newFolder("classes");
        compile(dir, "-g", "p", "Alpha", "int count;");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured for the debug dump and restored in finally, so later tests
        // print normally even if run throws.
        System.setOut(new PrintStream(printed, true));
        try {
            run(new String[] {"name", "X.java", "debug", "true"}, dir);
        } finally {
            System.setOut(stdout);
        }
        String s = printed.toString();
        assertTrue(s, s.indexOf("] = Utf8 Alpha.java") > 0);
        assertTrue(s, s.indexOf("fields[0] = count") > 0);
        assertTrue(s, s.indexOf("methods[0] = <init>") > 0);
    }
}
