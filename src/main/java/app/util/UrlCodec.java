package app.util;

import app.error.WrappedCodecException;
import com.google.common.escape.Escaper;
import com.google.common.net.PercentEscaper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public abstract class UrlCodec {
    /**
     * REPORT makes malformed bytes throw CharacterCodingException instead of being replaced. A
     * decoder keeps state while it decodes, so decodeUtf8 lets one thread use it at a time.
     */
    private static final CharsetDecoder utf8Decoder = Charset.forName("UTF-8").newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT);

    /**
     * The listed characters are left as they are; all others are percent-encoded.
     */
    private static final Escaper uriEscaper = new PercentEscaper("-_.!~*'()@:$&,;=[]/", false);

    public static synchronized String decodeUtf8(final ByteBuffer buf) throws CharacterCodingException {
        return utf8Decoder.decode(buf).toString();
    }

    public static String escape(final String s) {
        return uriEscaper.escape(s);
    }

    /**
     * URLDecoder also turns '+' into a space.
     */
    public static String decodeUrl(final String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only wraps the checked exception.
            throw new WrappedCodecException(e);
        }
    }
}
