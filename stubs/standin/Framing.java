/*
 * Part of the stand-in servers (signing server, QM): serves one connection whose messages are
 * framed as FWSocketCasper frames them (4-byte big-endian length, then the body).
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public final class Framing
{
    /** Computes the answer to one request. */
    public interface Answer
    {
        byte[] answer(byte[] request) throws IOException;
    }

    private Framing()
    {
    }

    /** Answers requests until the client closes, then closes the socket. */
    public static void serve(Socket s, Answer a, String server)
    {
        try
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            for (;;)
            {
                byte[] req = new byte[in.readInt()];
                in.readFully(req);
                byte[] rsp = a.answer(req);
                out.writeInt(rsp.length);
                out.write(rsp);
                out.flush();
            }
        }
        catch (EOFException e)
        {
            // client closed
        }
        catch (IOException e)
        {
            System.err.println(server + ": " + e);
        }
        finally
        {
            try { s.close(); } catch (IOException e) {}
        }
    }

    /** Runs r on a daemon thread. */
    public static void daemon(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
