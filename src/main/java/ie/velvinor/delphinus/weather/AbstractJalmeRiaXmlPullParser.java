package ie.velvinor.delphinus.weather;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractJalmeRiaXmlPullParser<T> {

    // We don't use namespaces
    protected static final String ns = null;

    protected String readTagText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        String contents = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tagName);

        return contents;
    }

    // Extracts the text value of the current tag.
    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        int next = parser.next();

        if (next == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }


    /**
     * Retrieves the XML content of the specified file through the provided FTPClient.
     *
     * @param fileResource
     *            the name of the file to be fetched
     * @param ftpClient
     *            the FTP client
     * @return The object returned by {@link #parse(InputStream) parse}.
     */
    public T read(String fileResource, FTPClient ftpClient) {
        T result = null;
        boolean commandComplete = false;

        try {
            InputStream bodyStream = ftpClient.retrieveFileStream(fileResource);
            if (bodyStream != null) {
                commandComplete = true;
            }
            result = parseFileStream(bodyStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // finish the transfer, or abort it when no data stream was opened
            if (commandComplete) {
                try {
                    ftpClient.completePendingCommand();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ftpClient.abort();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Parses the specified file stream using {@link #parse(InputStream) parse}.
     *
     * @param bodyStream
     *            the file stream
     *
     * @return The object returned by {@link #parse(InputStream) parse}, or {@code null} if
     *         the stream is {@code null} or could not be parsed
     */
    private T parseFileStream(InputStream bodyStream) {
        if (bodyStream == null) {
            return null;
        }

        T result = null;
        try {
            try {
                result = parse(bodyStream);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (bodyStream != null) {
                try {
                    bodyStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Parses the specified {@link InputStream}.
     *
     * @param bodyStream
     *            the stream to parse
     *
     * @return the parsed object
     *
     * @throws IOException
     *             if an IO exception happens
     */
    protected abstract T parse(InputStream bodyStream) throws XmlPullParserException, IOException;

}
