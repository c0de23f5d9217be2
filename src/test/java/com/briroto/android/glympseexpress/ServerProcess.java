package com.briroto.android.glympseexpress;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;

/**
 * Runs the product server's stand-in (stubs/com/briroto/server) in a JVM of its own while the
 * tests of this JVM run: surefire registers it as a listener, and Start uses it too. Each test
 * class runs in a fresh JVM, so each starts with a fresh server. The server's log goes to
 * target/stand-in-server.log.
 */
public class ServerProcess extends RunListener
{
    /**
     * Set in testRunStarted. testRunFinished relies on that having run.
     */
    private Process m_process;

    @Override
    public void testRunStarted(Description description) throws Exception
    {
        // Uses the java of the JVM running the tests, so nothing is needed on PATH.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The classpath is relative, so the tests must run from the module directory.
        m_process = new ProcessBuilder(java, "-cp", "target/classes", "com.briroto.server.StandInServer")
            .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/stand-in-server.log")))
            .start();
        // The server says it listens, or ends (its port taken) without a word.
        if (null == new BufferedReader(new InputStreamReader(m_process.getInputStream())).readLine())
        {
            // readLine blocks until the server's first line or until it exits; null means it
            // exited.
            throw new IllegalStateException("The stand-in server did not start: see target/stand-in-server.log");
        }
    }

    @Override
    public void testRunFinished(Result result) throws Exception
    {
        // The server stops when its standard input ends.
        m_process.getOutputStream().close();
        // Waiting lets the server exit and free its port before the next JVM starts another one.
        m_process.waitFor();
    }
}
