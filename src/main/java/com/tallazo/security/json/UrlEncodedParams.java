/*
 * Sends the parameters as the key=value&... text from RequestParams.toString, encoded with the
 * given charset.
 */
package com.tallazo.security.json;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class UrlEncodedParams extends RequestParams {
    @Override
    public void writeBody(OutputStream os, Charset charset) throws IOException {
        byte[] dataBytes = this.toString().getBytes(charset);

        os.write(dataBytes);
        os.flush();
        // Closes the output stream, so nothing more can be written to the body after this call.
        os.close();
    }
}
