package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Talks to a server over HTTP, with every setting read from MIDlet app properties. init or
 * initLanguage must run first, because the static midlet is null until then. openEntryConnection
 * opens the entry URL. openPostStream sets POST and the headers, then writes a fixed prefix and
 * leaves the stream open for the body. openResponseStream returns null unless the status is 200,
 * and otherwise skips four response fields. closeAll closes output, input and connection, ignoring
 * IOExceptions, and failures elsewhere are rethrown unchecked.
 */
public class ServerLink
{
	private static MIDlet midlet;
	/**
	 * Stays empty until one of the init methods sets it.
	 */
	private static String language = "";

    public static void initLanguage(MIDlet midlet)
    {
        ServerLink.midlet = midlet;
        language = midlet.getAppProperty("UNITYLANGUAGE");
        // A missing property leaves the language as an empty string rather than null.
        if(language != null)
            language = language.trim();
        else
            language = "";
    }

    public static void init(MIDlet midlet, String lang)
    {
        ServerLink.midlet = midlet;
        language = lang;
    }

    public static HttpConnection openEntryConnection()
    {
        try
        {
            // A missing property makes trim throw NullPointerException, which is rethrown
            // unchanged.
            String url = midlet.getAppProperty("UNITYENTRYPOINT").trim();
            return (HttpConnection)Connector.open(url);
        }
        catch(Throwable throwable)
        {
            // rethrowUnchecked never returns; this throw only ends the branch.
            throw rethrowUnchecked(throwable);
        }
    }

    public static DataOutputStream openPostStream(HttpConnection connection, int kind)
    {
        try
        {
            connection.setRequestMethod("POST");
            String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
            if(contentType == null)
                contentType = "*/*";
            else
            {
                contentType = contentType.trim();
                if("NONE".equals(contentType))
                    contentType = null;
            }
            if(contentType != null)
                connection.setRequestProperty("content-type", contentType);
            connection.setRequestProperty("accept", "*/*");
            DataOutputStream out = new DataOutputStream(connection.openOutputStream());
            String userIdProperty;
            // UNITYUSERTAG names the property that holds the user id, and defaults to UNITYUSERID.
            if(midlet.getAppProperty("UNITYUSERTAG") != null)
                userIdProperty = midlet.getAppProperty("UNITYUSERTAG").trim();
            else
                userIdProperty = "UNITYUSERID";
            // The prefix order is 90001, user id as UTF, device id, game id, language as UTF, then
            // 0 and 1.
            out.writeInt(90001);
            out.writeUTF(midlet.getAppProperty(userIdProperty).trim());
            // A missing or non-numeric device id throws here, and the exception is rethrown.
            out.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            out.writeInt(readGameId());
            out.writeUTF(language);
            out.writeInt(0);
            out.writeInt(1);
            return out;
        }
        catch(Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    public static DataInputStream openResponseStream(HttpConnection connection)
    {
        try
        {
            DataInputStream in = null;
            int status = 0;
            try
            {
                // An IOException on reading the status counts as a failure and yields null, just
                // like any status other than 200.
                status = connection.getResponseCode();
            }
            catch(IOException e)
            {
                return null;
            }
            if(status != 200)
            {
                return null;
            }
            else
            {
                in = connection.openDataInputStream();
                // Skips a long, an int, a UTF string and an int, so the caller gets the stream
                // positioned at the payload.
                in.readLong();
                in.readInt();
                in.readUTF();
                in.readInt();
                return in;
            }
        }
        catch(Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }

    private static int readGameId()
    {
        int gameId;
        try
        {
            // Gives -1 when the property is absent or not a number.
            String value = midlet.getAppProperty("UNITYGAMEID");
            if(value != null)
                gameId = Integer.parseInt(value.trim());
            else
                gameId = -1;
        }
        catch(Exception exception)
        {
            gameId = -1;
        }
        return gameId;
    }

    public static void closeAll(DataInputStream in, DataOutputStream out, HttpConnection connection)
    {
        // Closes in order output, input, connection; null arguments are skipped and each
        // IOException is ignored.
        if(out != null)
            try
            {
                out.close();
            }
            catch(IOException e) { }
        if(in != null)
            try
            {
                in.close();
            }
            catch(IOException e) { }
        if(connection != null)
            try
            {
                connection.close();
            }
            catch(IOException e)
            {
                return;
            }
    }

    // Rethrows any exception, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T
    {
        // The cast to the type parameter is not checked at run time, so the original throwable,
        // checked or not, is thrown unchanged.
        throw (T) throwable;
    }
}
