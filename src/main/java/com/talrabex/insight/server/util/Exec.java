package com.talrabex.insight.server.util;

import com.talrabex.insight.server.Debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Exec class executes specified command_line.  When it detects an Exception,
 * an error message is saved in errorString instance variable. Standard output is saved in
 * outputString instance variable.  Each line in standard output is delimited by "\n".
 * Users can retrieve values of output instance variables by using getOutputString() and getErrorString().
 */

public class Exec
{
    // --- public non static data members ---------------------------------------------
    public  String      outputString = "";
    public  String      errorString  = "";

    // --- protected non static data members ------------------------------------------
    protected int exitValue = -1;

    // --- public non static methods --------------------------------------------------
    public String getOutputString(){
        return outputString;
    }

    public String getErrorString(){
        return errorString;
    }

    /**
     * Executes specified command.  When it detects an Exception, an error message
     * is saved in errorString instance variable.  Standard error output of the command
     * is saved in errorString as well.
     * @param command The command to be executed.
     * @return true if no error message was set in errorString instance variable,
     * false otherwise.
     */
    public boolean exec(String command) {
        try {
            return exec(Runtime.getRuntime().exec(command));
        }
        catch (Exception e) {
            errorString = e.getMessage();
        }
        return (errorString==null);
    }

    /**
     * Executes specified command, given as the program followed by its arguments, each passed
     * to the program as one argument.  When it detects an Exception, an error message
     * is saved in errorString instance variable.  Standard error output of the command
     * is saved in errorString as well.
     * @param cmdarray The program and its arguments.
     * @return true if no error message was set in errorString instance variable,
     * false otherwise.
     */
    public boolean exec(String[] cmdarray) {
        try {
            return exec(Runtime.getRuntime().exec(cmdarray));
        }
        catch (Exception e) {
            errorString = e.getMessage();
        }
        return (errorString==null);
    }

    /**
     * Runs a started process to completion. It returns true only when nothing was written to
     * standard error and no exception occurred, whatever the exit value.
     */
    private boolean exec(Process p) {
        try {
            ReadStream stdStream = new ReadStream(p.getInputStream());
            ReadStream errStream = new ReadStream(p.getErrorStream());
            Thread stdThread = new Thread(stdStream);
            Thread errThread = new Thread(errStream);

            // Both pipes are drained on their own threads before waitFor. A child that fills an
            // unread pipe buffer blocks, and waitFor would then never return.
            stdThread.start();
            errThread.start();
            stdThread.join();
            errThread.join();
            outputString = stdStream.getResult();
            // This replaces any earlier value, so a previous run's error does not carry over. It
            // is null when the command wrote nothing to standard error.
            errorString = errStream.getResult();
            int returnValue = p.waitFor();
            // Recorded for logging only, so a non-zero exit with an empty standard error still
            // yields true.
            exitValue = p.exitValue();

            debugOut("return value: "+returnValue);
            debugOut("exit value: "+exitValue);
        }catch (InterruptedException ie) {
            errorString = ie.toString();
            p.destroy();
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            errorString = e.getMessage();
        }
        return (errorString==null);
    }

    // --- protected non static methods -----------------------------------------------
    protected void debugOut(String s) {
        Debug.debugOut("Exec: "+s);
    }

    /**
     * Inner class so it can log through the enclosing debugOut. There is one instance per stream,
     * read by one thread.
     */
    class ReadStream implements Runnable {
        // --- protected non static data members ----------------------------------------
        protected InputStream is = null;
        protected String result = null;

        // --- constructors, initializers, and finalizer -------------------------------
        public ReadStream(InputStream is) {
            this.is = is;
        }

        // --- public non static methods ------------------------------------------------
        public void run() {
            if(is == null)
                return;

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader commandResult = new BufferedReader(isr);
            String s = null;
            try {
                while ((s=commandResult.readLine()) != null) {
                    // result stays null until the first line arrives, and every line gets its own
                    // "\n", so lines "a" and "b" give "a\nb\n".
                    result = (result == null ?
                        s + "\n" :
                        result + s + "\n");
                    debugOut("readStream(InputStream): " + s);
                }
            }catch (Exception e) {
                // A read failure replaces the text collected so far with the exception message.
                result = e.getMessage();
            }finally {
                try {
                    if (commandResult != null)
                        commandResult.close();
                    if (isr != null)
                        isr.close();
                    if (is != null)
                        is.close();
                }catch (Exception e) {
                    result += e.getMessage();
                }
            }
        }

        public String getResult(){
            return result;
        }
    }
}
