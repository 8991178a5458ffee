package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers for one HTTP exchange configured by app properties. initLanguage or init must set
 * midlet before any other call.
 */
public class ServerLink
{
	private static MIDlet midlet;
	private static String language = "";

    public static void initLanguage(MIDlet midlet)
    {
        ServerLink.midlet = midlet;
        // A missing property becomes the empty string, so language is never null after this.
        language = midlet.getAppProperty("UNITYLANGUAGE");
        if(language != null)
            language = language.trim();
        else
            language = "";
    }

    public static void init(MIDlet midlet, String s)
    {
        ServerLink.midlet = midlet;
        language = s;
    }

    public static HttpConnection openEntryConnection()
    {
        try
        {
            // A missing UNITYENTRYPOINT makes trim throw NullPointerException, which is rethrown
            // unchecked.
            String s = midlet.getAppProperty("UNITYENTRYPOINT").trim();
            return (HttpConnection)Connector.open(s);
        }
        catch(Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    public static DataOutputStream openPostStream(HttpConnection httpconnection, int i)
    {
        try
        {
            httpconnection.setRequestMethod("POST");
            String s = midlet.getAppProperty("UNITYCONTENTTYPE");
            if(s == null)
                s = "*/*";
            else
            {
                s = s.trim();
                if("NONE".equals(s))
                    s = null;
            }
            if(s != null)
                httpconnection.setRequestProperty("content-type", s);
            httpconnection.setRequestProperty("accept", "*/*");
            DataOutputStream dataoutputstream = new DataOutputStream(((OutputConnection) (httpconnection)).openOutputStream());
            String s1;
            // UNITYUSERTAG names the property that holds the user id. The default is UNITYUSERID.
            if(midlet.getAppProperty("UNITYUSERTAG") != null)
                s1 = midlet.getAppProperty("UNITYUSERTAG").trim();
            else
                s1 = "UNITYUSERID";
            // Request header order: 90001, user id, device id, game id (-1 if missing or
            // unparseable), language, 0, 1. Reordering changes the wire format.
            dataoutputstream.writeInt(90001);
            dataoutputstream.writeUTF(midlet.getAppProperty(s1).trim());
            dataoutputstream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            dataoutputstream.writeInt(readGameId());
            dataoutputstream.writeUTF(language);
            dataoutputstream.writeInt(0);
            dataoutputstream.writeInt(1);
            return dataoutputstream;
        }
        catch(Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    public static DataInputStream openResponseStream(HttpConnection httpconnection)
    {
        try
        {
            DataInputStream datainputstream = null;
            int i = 0;
            try
            {
                // A failed response-code read or a non-200 status yields null instead of throwing.
                i = httpconnection.getResponseCode();
            }
            catch(IOException ioexception)
            {
                return null;
            }
            if(i != 200)
            {
                return null;
            }
            else
            {
                datainputstream = ((InputConnection) (httpconnection)).openDataInputStream();
                // Skips the response header (long, int, UTF, int), so the caller starts at the
                // body.
                datainputstream.readLong();
                datainputstream.readInt();
                datainputstream.readUTF();
                datainputstream.readInt();
                return datainputstream;
            }
        }
        catch(Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    private static int readGameId()
    {
        int i;
        try
        {
            String s = midlet.getAppProperty("UNITYGAMEID");
            if(s != null)
                i = Integer.parseInt(s.trim());
            else
                i = -1;
        }
        catch(Exception exception)
        {
            i = -1;
        }
        return i;
    }

    /**
     * Closes output, then input, then the connection. Close failures are ignored and any argument
     * may be null.
     */
    public static void closeAll(DataInputStream datainputstream, DataOutputStream dataoutputstream, HttpConnection httpconnection)
    {
        if(dataoutputstream != null)
            try
            {
                dataoutputstream.close();
            }
            catch(IOException e) { }
        if(datainputstream != null)
            try
            {
                datainputstream.close();
            }
            catch(IOException e) { }
        if(httpconnection != null)
            try
            {
                httpconnection.close();
            }
            catch(IOException e)
            {
                return;
            }
    }

    // Rethrows any exception, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T
    {
        // The cast to the type parameter is unchecked, so checked exceptions escape undeclared.
        // Callers write throw only to satisfy flow analysis.
        throw (T) throwable;
    }
}
