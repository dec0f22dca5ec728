/*
 * Runs a line-based telnet front end for DebugManager on its own thread. The constructor binds a
 * server socket at the first free port from the requested one upward. run then serves one
 * connection per runOnce call, either once or endlessly depending on singleRun. Each session
 * optionally checks a password, then registers its socket stream with DebugManager so command
 * output reaches the client. It feeds each line read to DebugManager.exec until exec reports the
 * end or the connection reaches end of stream. The in, outSocket and echoMode fields hold the
 * state of the single current session.
 */
package sellatix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

public class DebugTelnetd extends Thread {
    private BufferedReader in;
    private PrintStream outSocket;
    private ServerSocket serverSocket;
    private int dbgPort;
    private DebugManager dbm;
    /**
     * True when each received character is written back to the client; read checks it for every
     * character.
     */
    private boolean echoMode;
    private static final String TOGGLE_ECHO = "~echo";
    private String password;
    /**
     * When true, run stops after the first session and closes the server socket.
     */
    private boolean singleRun;


    /**
     * Defaults to single-session mode.
     */
    public DebugTelnetd(KDebug dbgSession, int port, String pwd) {
        this(dbgSession, port, pwd, true);
    }

    public DebugTelnetd(KDebug dbgSession, int port, String pwd, boolean singleRun) {
        super("DebugTelnetd");
        this.singleRun = singleRun;
        password = pwd;
        dbm = DebugManager.instance();
        // Without a session, messages about port binding go to the DebugManager root handle.
        if (dbgSession == null)
            dbgSession = dbm.getRoot();
        // Tries ports upward one at a time, so a busy 5000 leads to 5001. Any IOException, not
        // only BindException, moves on to the next port, and the loop stops at the first
        // successful bind.
        while (port < 65535) {
            try {
                serverSocket = new ServerSocket(port);
                break;
            } catch (BindException e) {
                dbgSession.finer("BindException in DebugTelnetd() " +  e);
            } catch (IOException e) {
                dbgSession.finer("IOException in DebugTelnetd() " + e);
            }
            port++;
            dbgSession.display("Port already in use, checking next port " + port + "...");
            System.err.println("Port already in use, checking next port " + port + "...");
        }

        dbgSession.display("DebugTelnetd:  port is " + port);
        System.err.println("DebugTelnetd:  port is " + port);
        dbgPort = port;

        this.setName("DebugTelnetd port " + port);
    }


    public int getDebugPort() {
        return dbgPort;
    }


    public void run() {
        for (;;) {
            runOnce();
            // With singleRun false this loop never exits, so the socket close below only runs
            // after a single session.
            if (singleRun)
                break;
        }

        try {if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {e.printStackTrace();}

        System.err.println("DebugTelnetd: remote debugging disabled @ port " + dbgPort);
    }


    public void runOnce() {
        Socket acceptedSocket = null;
        try {
            boolean done =  false;
            // Blocks until a client connects.
            acceptedSocket = serverSocket.accept();
            in = new BufferedReader(new InputStreamReader(acceptedSocket.getInputStream()));
            outSocket = new PrintStream(acceptedSocket.getOutputStream(), true);

            if (password != null) {
                outSocket.println("Please enter password:  ");
                // Echo is switched off while the password is typed so it is not sent back to the
                // client, then the previous setting is restored.
                boolean echo = echoMode;
                echoMode = false;
                String entered = read();
                echoMode = echo;
                // A wrong password sets done, which skips registration and the command loop and
                // goes straight to cleanup.
                if (!entered.equals(password)) {
                    outSocket.println("Incorrect password");
                    done = true;
                }
            }

            if (!done) {
                outSocket.println("CTC Debug front-end");
                // every session starts with echo on, whatever the last session left
                echoMode = false;
                // Toggling from false turns echo on and tells the client how to switch it.
                toggleEcho();
                // From here on, DebugManager output, starting with its banner and prompt, goes to
                // this client as well as to any other registered stream.
                dbm.addPrintStream(outSocket);
            }

            while (!done) {
                try {
                    String line = read();
                    if (line.equalsIgnoreCase(TOGGLE_ECHO)) {
                        toggleEcho();
                        // Executing an empty line makes DebugManager print a fresh prompt without
                        // running a command.
                        dbm.exec("");
                    } else {
                        // exec returns true for quit, bye or exit, which ends the session.
                        done = dbm.exec(line);
                    }
                } catch (IOException e) {
                    // read throws IOException at end of stream, so a disconnect ends the loop.
                    done = true;
                } catch (Exception e) {
                    // Any other failure is reported to the client, and the session keeps reading.
                    outSocket.print("Exception occurred: " + e);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (outSocket != null) {
                // The stream is unregistered before it is closed so DebugManager stops writing to
                // a closed socket.
                dbm.removePrintStream(outSocket);
                outSocket.flush();
                outSocket.close();
                outSocket = null;
            }

            try {if(in != null) in.close();
            } catch (IOException e) {e.printStackTrace();}

            try {if (acceptedSocket != null) acceptedSocket.close();
            } catch (IOException e) {e.printStackTrace();}
        }
    }


    /**
     * Collects characters up to a line feed. Carriage returns are dropped and a backspace removes
     * the last kept character, so "ab", backspace, "c", CR, LF yields "ac". When echoMode is on,
     * each character is echoed before this handling, control characters included.
     */
    private String read() throws Exception {
        StringBuffer str = new StringBuffer();
        int c;
        do {
            c = in.read();
            if (c == -1) throw new IOException("EOF");
            if (echoMode) {
                outSocket.print((char)c);
            }
            switch (c) {
                case 10:
                    return str.toString();
                case 13:
                    // Ignore
                    break;
                case 8:
                    // Handles backspace
                    if (str.length() > 0) str = str.deleteCharAt(str.length()-1);
                    break;
                default:
                    str.append((char)c);
            }
        } while (true);
    }


    /**
     * Flips echo and reports the new state on the current session's stream, so outSocket must
     * already be open.
     */
    private void toggleEcho() {
        echoMode = !echoMode;
        outSocket.println("Echo=" + echoMode + " To toggle echo mode, type \"" + TOGGLE_ECHO + "\"");
    }
}
