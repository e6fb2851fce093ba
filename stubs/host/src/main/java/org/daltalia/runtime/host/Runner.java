/*
 * Stand-in of the host program: the command line that starts it.
 * Usage: java -jar stubs/host/target/host.jar [--home DIR] list
 *        java -jar stubs/host/target/host.jar [--home DIR] COMPONENT [ARGUMENTS...]
 *        java -jar stubs/host/target/host.jar [--home DIR] content COMMAND [ARGUMENTS...]
 *        java -jar stubs/host/target/host.jar [--home DIR] serve
 * (see Host.run and Host.content for the arguments). Several commands joined by --then run in one
 * host; "serve" keeps the host running (for its scheduled work) until it is stopped. The home folder defaults to ./odf-home.
 */
package org.daltalia.runtime.host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

    private static void _run(Host host, List<String> command) throws Exception
    {
        String[] args = command.subList(1, command.size()).toArray(new String[0]);
        switch (command.get(0))
        {
            case "list":
                host.getContainer().getRoles().forEach(System.out::println);
                break;
            case "content":
                System.out.println(host.content(args));
                break;
            case "serve":
                System.out.println("The host runs until it is stopped");
                Thread.currentThread().join();
                break;
            default:
                System.out.println(host.run(command.get(0), args));
        }
        // An ODF export started in the background ends before the next command, or before the end
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().endsWith("ODFExportEngine"))
            {
                thread.join();
            }
        }
    }

    /**
     * Run the commands.
     * @param args [--home DIR] COMMAND [--then COMMAND...], a command being list, serve,
     *            content ARGUMENTS... or COMPONENT ARGUMENTS...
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
            System.err.println("Usage: host.jar [--home DIR] COMMAND [--then COMMAND...]; COMMAND: list | serve | content create|set|action ... | COMPONENT [name=value...] [--param name=value] [--src SRC] [--context JSON] [--call METHOD ARG...]");
            System.exit(2);
        }
        Host host = new Host(home);
        List<String> command = new ArrayList<>();
        for (String arg : Arrays.asList(args).subList(first, args.length))
        {
            if ("--then".equals(arg))
            {
                _run(host, command);
                command.clear();
            }
            else
            {
                command.add(arg);
            }
        }
        _run(host, command);
        host.getContainer().dispose();
        System.exit(0);
    }
}
