/*
 * Stand-in for the signing server (a device-backed server that cannot be had here). It holds RSA
 * keys made at start, all in box 0, key index = position of the name on the command line, and
 * answers what VsSigner asks, framed as FWSocketCasper frames it (4-byte big-endian length, then
 * the body).
 *
 *   java standin.signingserver.SigningServer PORT NAME [NAME ...]
 */
package standin.signingserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import standin.Framing;

public class SigningServer implements Runnable
{
    /** Operations, as VsSigner numbers them. */
    static final short ENCR_BLOCK = 1, SIGN_CERT = 2, SIGN_CRL = 3, GET_KEYNAME = 11, GET_KEYINDEX = 12,
        RANDOM_BYTES = 21, HASH_LIST = 22, RSA_KEYPAIR = 23;

    /** Return codes: 0 = done. */
    static final int RC_OK = 0, RC_UNKNOWN_OPERATION = 1, RC_UNKNOWN_KEY = 2, RC_INVALID_FLAG = 3,
        RC_INVALID_MESSAGE = 4;

    /** The digests a signature is made with; the request's flag picks one. */
    static final String[] HASHES = { "SHA256", "SHA384", "SHA512" };

    private final String[] names;
    private final KeyPair[] keys;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    public SigningServer(int port, String[] keyNames) throws Exception
    {
        names = keyNames;
        keys = new KeyPair[names.length];
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        for (int i = 0; i < names.length; i++)
            keys[i] = gen.generateKeyPair();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public PublicKey getPublicKey(String name)
    {
        int i = indexOf(name);
        return (i < 0) ? null : keys[i].getPublic();
    }

    public void start()
    {
        Framing.daemon(this, "signing-server");
    }

    public void close() throws IOException
    {
        server.close();
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try
            {
                final Socket s = server.accept();
                Framing.daemon(new Runnable()
                {
                    public void run()
                    {
                        Framing.serve(s, new Framing.Answer()
                        {
                            public byte[] answer(byte[] request) { return SigningServer.this.answer(request); }
                        }, "signing server");
                    }
                }, "signing-server");
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private int indexOf(String name)
    {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return i;
        return -1;
    }

    private static byte[] response(short op, int rc, byte[] data)
    {
        ByteBuffer b = ByteBuffer.allocate(12 + ((data == null) ? 0 : data.length));
        b.putShort(0, op).putInt(4, rc);
        if (data != null)
        {
            b.putInt(8, data.length);
            b.position(12);
            b.put(data);
        }
        return (data == null) ? java.util.Arrays.copyOf(b.array(), 8) : b.array();
    }

    /** Computes the answer to one request. */
    byte[] answer(byte[] request)
    {
        ByteBuffer req = ByteBuffer.wrap(request);
        if (request.length < 8)
            return response((short) 0, RC_INVALID_MESSAGE, null);
        short op = req.getShort(0);
        try
        {
            if (op == GET_KEYINDEX)
            {
                int len = (request.length >= 12) ? req.getInt(8) : 0;
                if (len < 0 || 12 + len > request.length)
                    return response(op, RC_INVALID_MESSAGE, null);
                int k = indexOf(new String(request, 12, len, "UTF-8"));
                if (k < 0)
                    return response(op, RC_UNKNOWN_KEY, null);
                ByteBuffer b = ByteBuffer.allocate(16);
                b.putShort(0, op).putInt(4, RC_OK).putShort(8, (short) 0).putShort(10, (short) k);
                b.putShort(12, (short) ((RSAPublicKey) keys[k].getPublic()).getModulus().bitLength());
                b.put(14, (byte) 1).put(15, (byte) 1);
                return b.array();
            }
            if (request.length < 16)
                return response(op, RC_INVALID_MESSAGE, null);
            int flag = req.getInt(8);
            int len = req.getInt(12);
            if (len < 0 || 16 + len > request.length)
                return response(op, RC_INVALID_MESSAGE, null);
            byte[] msg = java.util.Arrays.copyOfRange(request, 16, 16 + len);
            switch (op)
            {
            case RANDOM_BYTES:
                if (flag < 0 || flag > 65536)
                    return response(op, RC_INVALID_FLAG, null);
                byte[] r = new byte[flag];
                random.nextBytes(r);
                return response(op, RC_OK, r);
            case HASH_LIST:
                return response(op, RC_OK, String.join(",", HASHES).getBytes("UTF-8"));
            case RSA_KEYPAIR:
                if (flag < 512 || flag > 8192)
                    return response(op, RC_INVALID_FLAG, null);
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(flag, random);
                KeyPair kp = gen.generateKeyPair();
                byte[] pub = kp.getPublic().getEncoded(), prv = kp.getPrivate().getEncoded();
                ByteBuffer b = ByteBuffer.allocate(8 + pub.length + prv.length);
                b.putInt(pub.length).put(pub).putInt(prv.length).put(prv);
                return response(op, RC_OK, b.array());
            case ENCR_BLOCK:
            case SIGN_CERT:
            case SIGN_CRL:
            case GET_KEYNAME:
                break;
            default:
                return response(op, RC_UNKNOWN_OPERATION, null);
            }
            int box = req.getShort(2), k = req.getShort(4);
            if (box != 0 || k < 0 || k >= keys.length)
                return response(op, RC_UNKNOWN_KEY, null);
            if (op == GET_KEYNAME)
                return response(op, RC_OK, names[k].getBytes("UTF-8"));
            if (op == ENCR_BLOCK)
            {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, keys[k].getPrivate());
                return response(op, RC_OK, c.doFinal(msg));
            }
            if (flag < 0 || flag >= HASHES.length)
                return response(op, RC_INVALID_FLAG, null);
            Signature sig = Signature.getInstance(HASHES[flag] + "withRSA");
            sig.initSign(keys[k].getPrivate());
            sig.update(msg);
            return response(op, RC_OK, sig.sign());
        }
        catch (Exception e)
        {
            return response(op, RC_INVALID_MESSAGE, null);
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: SigningServer PORT NAME [NAME ...]");
            System.exit(2);
        }
        String[] names = new String[args.length - 1];
        System.arraycopy(args, 1, names, 0, names.length);
        SigningServer s = new SigningServer(Integer.parseInt(args[0]), names);
        System.out.println("signing server listening on " + s.getPort() + " with keys " + String.join(", ", names));
        s.run();
    }
}
