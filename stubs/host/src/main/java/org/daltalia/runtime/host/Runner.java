/*
 * Stand-in of the host program: the command line that starts it.
 * Usage: java -jar stubs/host/target/host.jar [--home DIR] list
 *        java -jar stubs/host/target/host.jar [--home DIR] COMPONENT [ARGUMENTS...]
 *        java -jar stubs/host/target/host.jar [--home DIR] content COMMAND [ARGUMENTS...]
 * (see Host.run and Host.content for the arguments). The home folder defaults to ./odf-home.
 */
package org.daltalia.runtime.host;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the host and runs one component.
 */
public final class Runner
{
    // Kept so that its level stays: the repository's start and stop are no news
    private static final Logger _REPOSITORY_LOGGER = Logger.getLogger("org.apache.jackrabbit");

    private Runner()
    {
        // Static methods only
    }

    /**
     * Run the command.
     * @param args [--home DIR] list | COMPONENT [ARGUMENTS...]
     * @throws Exception if the run fails
     */
    public static void main(String[] args) throws Exception
    {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        _REPOSITORY_LOGGER.setLevel(Level.WARNING);
        int first = 0;
        File home = new File("odf-home");
        if (args.length > 1 && "--home".equals(args[0]))
        {
            home = new File(args[1]);
            first = 2;
        }
        if (args.length <= first)
        {
            System.err.println("Usage: host.jar [--home DIR] list | content create|set|action ... | COMPONENT [name=value...] [--param name=value] [--src SRC] [--context JSON] [--call METHOD ARG...]");
            System.exit(2);
        }
        Host host = new Host(home);
        if ("list".equals(args[first]))
        {
            host.getContainer().getRoles().forEach(System.out::println);
        }
        else if ("content".equals(args[first]))
        {
            System.out.println(host.content(Arrays.copyOfRange(args, first + 1, args.length)));
        }
        else
        {
            System.out.println(host.run(args[first], Arrays.copyOfRange(args, first + 1, args.length)));
        }
        host.getContainer().dispose();
        System.exit(0);
    }
}
