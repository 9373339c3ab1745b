/*
 * Runs Functest in a separate JVM whose working directory is a fresh temporary folder holding an
 * empty Keybag.txt, then checks its exit code and console output, and checks that the run wrote
 * one JSON record into the key bag that also appears in that output.
 */
package com.melrorix.skf.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;

public class FunctestTest {

    /**
     * Runs Functest.main as its own process, as the README's start command does, from a folder
     * holding an empty Keybag.txt.
     */
    @Test
    public void harnessRunsToItsEnd() throws Exception {
        Path dir = Files.createTempDirectory("functest");
        Path bag = Files.createFile(dir.resolve("Keybag.txt"));
        // Uses the running JDK's launcher and class path, exports one JDK-internal package to
        // unnamed modules, and passes the skf.lib system property as the sole program argument.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports=java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED",
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), Functest.class.getName(),
                System.getProperty("skf.lib")).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe,
        // and stderr is merged in, so one read holds everything.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the assertion message, so a non-zero exit prints the log.
        assertEquals(out, 0, p.waitFor());
        assertTrue(out.contains("SKF_Decrypt succeed! \n12345678123456781234567812345678"));
        assertTrue(out.contains("成功成功成功成功"));
        assertTrue(out.contains("SKF_DecryptUpdate 成功！ret=0"));
        String text = Files.readString(bag);
        // The match covers the whole file, so any whitespace or trailing newline fails it.
        assertTrue(text.matches("\\{\"signKey\":\"[A-Za-z0-9+/=]+\",\"envelopedBlob\":\"[A-Za-z0-9+/=]+\"}"));
        assertTrue(out.contains(text));
    }
}
