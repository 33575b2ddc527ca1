/*
 * Stand-in for the QM query server (the server the library talks to cannot be had here). Its data
 * lives in an embedded H2 database; it runs named SQL templates for VsQm, framed as FWSocketCasper
 * frames it (4-byte big-endian length, then the body). A request is an NVPString text; an answer
 * is the binary dictionary that TDictionary.toVsProp reads.
 *
 *   java standin.qm.QmServer PORT TEMPLATES.properties SCRIPT.sql
 *
 * TEMPLATES.properties maps a template name to one SQL statement whose :name parameters are bound
 * from the request's values; SCRIPT.sql runs once at start.
 */
package standin.qm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.fentelor.db.qm.VsQmException;

import standin.Framing;

public class QmServer implements Runnable
{
    /** Dictionary value types; any type other than string and integer is read as binary. */
    static final short STRING = 1, INTEGER = 3, ARRAY = 6, BINARY = 7;

    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final String url;
    private final Properties templates;
    private final ServerSocket server;

    /**
     * @param port the port to listen on, 0 for any free one
     * @param templates template name to SQL statement
     * @param script SQL run once at start, statements separated by ';' at line ends
     */
    public QmServer(int port, Properties templates, String script) throws IOException, SQLException
    {
        this.templates = templates;
        url = "jdbc:h2:mem:qm" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
        Connection c = DriverManager.getConnection(url);
        Statement st = c.createStatement();
        String[] parts = script.split(";\\s*(\\r?\\n|$)");
        for (int i = 0; i < parts.length; i++)
            if (parts[i].trim().length() > 0)
                st.execute(parts[i]);
        c.close();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public void start()
    {
        daemon(this);
    }

    public void close() throws IOException
    {
        server.close();
    }

    static void daemon(Runnable r)
    {
        Framing.daemon(r, "qm-server");
    }

    public void run()
    {
        accept(server, null);
    }

    /** Serves each connection to the socket; a null session gives each one a session of its own. */
    private void accept(ServerSocket ss, final Session shared)
    {
        while (!ss.isClosed())
        {
            try
            {
                final Socket s = ss.accept();
                daemon(new Runnable()
                {
                    public void run()
                    {
                        Session session = shared;
                        try
                        {
                            if (session == null)
                                session = new Session(DriverManager.getConnection(url));
                            serve(s, session);
                        }
                        catch (SQLException e)
                        {
                            System.err.println("qm server: " + e);
                        }
                        finally
                        {
                            if (shared == null && session != null)
                                session.end();
                        }
                    }
                });
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private void serve(Socket s, final Session session)
    {
        Framing.serve(s, new Framing.Answer()
        {
            public byte[] answer(byte[] request) throws IOException
            {
                synchronized (session)
                {
                    return QmServer.this.answer(parse(new String(request, "UTF-8")), session);
                }
            }
        }, "qm server");
    }

    /** One client's database connection and open transaction, shared by its transaction id. */
    private class Session
    {
        final Connection db;
        ServerSocket txnSocket;

        Session(Connection db) throws SQLException
        {
            this.db = db;
            db.setAutoCommit(false);
        }

        /** Work still open when the client leaves is rolled back. */
        synchronized void end()
        {
            try
            {
                if (txnSocket != null)
                    txnSocket.close();
                db.rollback();
                db.close();
            }
            catch (Exception e)
            {
                System.err.println("qm server: " + e);
            }
        }
    }

    /** Reads "name?value%" pairs; '\%' stands for '%' and "[x64]" marks a Base64 binary value. */
    static Map parse(String nvp)
    {
        Map pairs = new HashMap();
        StringBuffer item = new StringBuffer();
        for (int i = 0; i < nvp.length(); i++)
        {
            char ch = nvp.charAt(i);
            if (ch == '\\' && i + 1 < nvp.length() && nvp.charAt(i + 1) == '%')
            {
                item.append('%');
                i++;
            }
            else if (ch == '%')
            {
                int q = item.indexOf("?");
                if (q >= 0)
                {
                    String value = item.substring(q + 1);
                    pairs.put(item.substring(0, q), value.startsWith("[x64]")
                        ? (Object) Base64.getDecoder().decode(value.substring(5)) : value);
                }
                item.setLength(0);
            }
            else
                item.append(ch);
        }
        return pairs;
    }

    private byte[] answer(Map req, Session session)
    {
        String op = String.valueOf(req.get("QM_OPERATION"));
        try
        {
            if (op.equals("commit"))
            {
                session.db.commit();
                return dictionary(0, "", "", "", "", null, 0);
            }
            if (op.equals("rollback"))
            {
                session.db.rollback();
                return dictionary(0, "", "", "", "", null, 0);
            }
            if (op.equals("transid"))
            {
                if (session.txnSocket == null)
                {
                    session.txnSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                    final Session s = session;
                    daemon(new Runnable()
                    {
                        public void run() { accept(s.txnSocket, s); }
                    });
                }
                return dictionary(0, "", "localhost:" + session.txnSocket.getLocalPort(), "", "", null, 0);
            }
            if (!op.equals("update") && !op.equals("update_commit"))
                return error(VsQmException.eQM_NO_SUPPORT, "Unknown operation " + op);
            Object name = req.get("Template");
            if (name == null || name.toString().length() == 0)
                return error(VsQmException.eQM_QUERY_TEMPLATE_NOT_SUPPLIED, "Template is missing");
            String sql = templates.getProperty(name.toString());
            if (sql == null)
                return error(VsQmException.eQM_QUERY_TEMPLATE_OPENING_ERROR, "Unknown template " + name);
            byte[] rsp = execute(sql, req, session.db);
            if (op.equals("update_commit"))
                session.db.commit();
            return rsp;
        }
        catch (Exception e)
        {
            return error(VsQmException.eQM_INTERNAL_ERROR, e.getMessage());
        }
    }

    private static byte[] error(int status, String message)
    {
        try
        {
            return dictionary(status, message, "", "", "", null, 0);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one template: its :name parameters become '?' bound from the request, never pasted. */
    private static byte[] execute(String sql, Map req, Connection db) throws SQLException, IOException
    {
        StringBuffer jdbc = new StringBuffer();
        List names = new ArrayList();
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++)
        {
            char ch = sql.charAt(i);
            if (ch == '\'')
                quoted = !quoted;
            if (!quoted && ch == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1)))
            {
                int j = i + 1;
                while (j < sql.length() && Character.isJavaIdentifierPart(sql.charAt(j)))
                    j++;
                names.add(sql.substring(i + 1, j));
                jdbc.append('?');
                i = j - 1;
            }
            else
                jdbc.append(ch);
        }
        PreparedStatement ps = db.prepareStatement(jdbc.toString());
        try
        {
            for (int i = 0; i < names.size(); i++)
            {
                Object v = req.get(names.get(i));
                if (v instanceof byte[])
                    ps.setBytes(i + 1, (byte[]) v);
                else
                    ps.setObject(i + 1, v);
            }
            if (!ps.execute())
                return dictionary(0, ps.getUpdateCount() + " rows", "", "", "", null, 0);
            return page(ps.getResultSet(), req);
        }
        finally
        {
            ps.close();
        }
    }

    /** Answers the rows from qmRowOffset on, at most QM_MAXROWS of them. */
    private static byte[] page(ResultSet rs, Map req) throws SQLException, IOException
    {
        int offset = number(req.get("qmRowOffset"), 0);
        int max = number(req.get("QM_MAXROWS"), Integer.MAX_VALUE);
        if (max <= 0)
            max = Integer.MAX_VALUE;
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        String[] names = new String[cols];
        short[] types = new short[cols];
        for (int c = 0; c < cols; c++)
        {
            names[c] = md.getColumnLabel(c + 1);
            int type = md.getColumnType(c + 1);
            types[c] = (type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER) ? INTEGER
                : (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY
                    || type == Types.BLOB) ? BINARY : STRING;
        }
        List rows = new ArrayList();
        boolean more = false;
        for (int row = 0; rs.next(); row++)
        {
            if (row < offset)
                continue;
            if (rows.size() == max)
            {
                more = true;
                break;
            }
            Object[] values = new Object[cols];
            for (int c = 0; c < cols; c++)
            {
                if (types[c] == INTEGER)
                    values[c] = (rs.getObject(c + 1) == null) ? null : Integer.valueOf(rs.getInt(c + 1));
                else
                    values[c] = (types[c] == BINARY) ? (Object) rs.getBytes(c + 1) : rs.getString(c + 1);
            }
            rows.add(values);
        }
        int n = rows.size();
        String nextOffset = more ? String.valueOf(offset + n) : "";
        if (n == 0)
            return dictionary(0, "", nextOffset, "", "", null, 0);
        Object[][] table = (Object[][]) rows.toArray(new Object[n][]);
        return dictionary(0, "", nextOffset, (n == 1) ? "" : String.valueOf(offset + 1 + n),
            String.valueOf(offset + 1), new Object[] { names, types, table }, n);
    }

    private static int number(Object v, int dflt)
    {
        try
        {
            return (v == null || v.toString().length() == 0) ? dflt : Integer.parseInt(v.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }

    private static void str(DataOutputStream out, String s) throws IOException
    {
        if (s == null || s.length() == 0)
        {
            out.writeInt(0);
            return;
        }
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length + 1);
        out.write(b);
        out.write(0);
    }

    private static void value(DataOutputStream out, short type, Object v) throws IOException
    {
        if (type == INTEGER)
        {
            if (v == null)
                out.writeInt(0);
            else
            {
                out.writeInt(4);
                out.writeInt(((Integer) v).intValue());
            }
        }
        else if (type == STRING)
            str(out, (String) v);
        else
        {
            byte[] b = (byte[]) v;
            out.writeInt((b == null) ? 0 : b.length);
            if (b != null)
                out.write(b);
        }
    }

    /**
     * Writes a binary dictionary as TDictionary reads it: the header, then one entry a column,
     * single values for one row and an array a column for several.
     *
     * @param columns { String[] names, short[] types, Object[][] rows }, or null for no entry
     */
    static byte[] dictionary(int status, String message, String rowOffset, String nextRow, String startRow,
                             Object[] columns, int rowCount) throws IOException
    {
        String[] names = (columns == null) ? new String[0] : (String[]) columns[0];
        short[] types = (columns == null) ? null : (short[]) columns[1];
        Object[][] rows = (columns == null) ? null : (Object[][]) columns[2];

        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream eo = new DataOutputStream(entries);
        for (int c = 0; c < names.length; c++)
        {
            ByteArrayOutputStream one = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(one);
            str(o, names[c]);
            if (rowCount == 1)
            {
                o.writeShort(types[c]);
                o.writeShort(types[c]);
                value(o, types[c], rows[0][c]);
            }
            else
            {
                o.writeShort(ARRAY);
                o.writeShort(0);
                str(o, names[c]);
                o.writeShort(0);
                o.writeInt(0);
                o.writeInt(rowCount);
                for (int r = 0; r < rowCount; r++)
                {
                    o.writeShort(types[c]);
                    value(o, types[c], rows[r][c]);
                }
            }
            eo.writeInt(one.size());
            one.writeTo(entries);
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bo = new DataOutputStream(body);
        bo.writeInt(status);
        str(bo, message);
        str(bo, rowOffset);
        str(bo, nextRow);
        str(bo, startRow);
        bo.writeInt(0);
        bo.writeInt(names.length);
        bo.writeInt(names.length * rowCount);
        bo.writeInt(0);
        if (names.length > 0)
        {
            bo.writeInt(8 + entries.size());
            bo.writeInt(names.length);
            entries.writeTo(body);
        }

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        new DataOutputStream(all).writeInt(body.size());
        body.writeTo(all);
        return all.toByteArray();
    }

    static String read(String file) throws IOException
    {
        return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 3)
        {
            System.err.println("usage: QmServer PORT TEMPLATES.properties SCRIPT.sql");
            System.exit(2);
        }
        Properties templates = new Properties();
        InputStream in = new FileInputStream(args[1]);
        templates.load(in);
        in.close();
        QmServer s = new QmServer(Integer.parseInt(args[0]), templates, read(args[2]));
        System.out.println("qm server listening on " + s.getPort() + " with " + templates.size() + " templates");
        s.run();
    }
}
