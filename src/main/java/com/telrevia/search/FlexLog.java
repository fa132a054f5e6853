/*
 * Sends the search's messages to one shared logger; info and log are the same call at INFO, error
 * and exception go out at SEVERE.
 */
package com.telrevia.search;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The search's log, through java.util.logging as "HCRSearch"
 */
public class FlexLog
{
    private static Logger logger = Logger.getLogger("HCRSearch");

    public static void setup()
    {
        // Until setup runs, the logger's level is inherited from its parent logger's
        // configuration.
        logger.setLevel(Level.INFO);
    }

    public static void info(String msg)
    {
        logger.info(msg);
    }

    public static void log(String msg)
    {
        logger.info(msg);
    }

    public static void error(String msg)
    {
        logger.severe(msg);
    }

    public static void exception(Exception e)
    {
        // Passing e as the Throwable lets handlers print its stack trace.
        logger.log(Level.SEVERE, e.toString(), e);
    }
}
