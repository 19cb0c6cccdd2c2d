/*
 * Passes a stream through unchanged, except that the first occurrence of the key's bytes is
 * replaced by the value's bytes. A byte equal to the key's first byte starts a look-ahead into
 * sequenceBuffer. injectElement then hands out the buffered bytes, or the replacement on a full
 * match, one per call. Once the replacement has been emitted, both read methods delegate straight
 * to the wrapped stream.
 */
package com.sysalin.library.read;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HeadInjectingStream extends FilterInputStream {
    private byte [] key;
    private byte [] replaceBytes;
    private byte [] sampleWindow;
    private byte [] sequenceBuffer;
    private int buffersize;
    private int bufferPos;
    /**
     * True while sampleWindow points at the replacement rather than at buffered input.
     */
    private boolean injecting;
    private boolean passthrough;
    
    public HeadInjectingStream(InputStream inp, String key, String value) {
        super (inp);
        this.key = key.getBytes();
        this.replaceBytes = value.getBytes();
        this.sampleWindow = null;
        this.sequenceBuffer = new byte[this.key.length];
        buffersize = 0;
        bufferPos = 0;
        injecting = false;
        passthrough = false;
    }

    public int read() throws IOException {
        int ret = -1;

        if (passthrough) {
            ret = super.read();
        } else if (bufferPos < buffersize) {
            ret = injectElement();
        } else {
            int byte_read = super.read();
            if (byte_read == -1) {
                ret = -1;
            } else {
                if (byte_read == key[0]) {
                    // we are going to drop into the buffering mode to read a bunch of elements and match them against our pattern
                    buffersize = 1;
                    sampleWindow = sequenceBuffer;
                    sampleWindow[buffersize - 1] = (byte) byte_read;
                    // Stops at the first mismatching byte or at end of input; the mismatching byte
                    // stays in the buffer so it is still returned.
                    for (int i = 1; i < key.length; i++) {
                        byte_read = super.read();
                        if (byte_read == -1) {
                            // the partial match is replayed like any other
                            break;
                        }
                        sampleWindow[buffersize++] = (byte) byte_read;
                        if (byte_read != key[i]) {
                            // no match, can return the first matching element and then continue with buffer
                            break;
                        }
                    }
                    // A full buffer alone is not a match, because the loop stores the last byte
                    // before comparing it. For key "</head>" and input "</headX" the buffer holds
                    // seven bytes ending in X, so all seven are replayed.
                    if (buffersize == key.length && sampleWindow[buffersize - 1] == key[key.length - 1]) {
                        injecting = true;
                        sampleWindow = replaceBytes;
                        buffersize = replaceBytes.length;
                        // An empty replacement has nothing to hand out, so the key is dropped and
                        // the next input byte is returned at once.
                        if (buffersize == 0) {
                            injecting = false;
                            passthrough = true;
                            return super.read();
                        }
                    }
                    ret = injectElement();
                } else {
                    ret = byte_read;
                }
            }
        }    
        return ret;
    }
    private int injectElement() {
        byte ret = sampleWindow[bufferPos++];
        // Resetting both indexes lets the next read() scan again; if the drained buffer was the
        // replacement, scanning ends for good.
        if (bufferPos >= buffersize) {
            bufferPos = buffersize = 0;
            if (injecting) {
                injecting = false;
                passthrough = true;
            }
        }
        
        return ret;
    }


    /**
     * Goes byte by byte through read() until passthrough is reached, so matching also applies to
     * bulk reads.
     */
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int ret = -1;
        if (passthrough) {
            ret = super.read(buffer, offset, count);
        } else {
            ret = 0;
            for (int i = 0; i < count; i++) {
                int byt = read();
                if (byt == -1) {
                    // end of stream before anything was read
                    if (ret == 0) {
                        ret = -1;
                    }
                    break;
                } else {
                    buffer[offset + i] = (byte) byt; 
                    ret++;
                }
            }
        }
        return ret;
    }
}
