package LOL_141.sbw_addition.client.api;

import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Pluggable audio stream handler for URLs.
 */
public interface IAudioStreamHandler {

    /**
     * Whether this handler can decode the stream at the given URL.
     */
    boolean canHandle(URL url);

    /**
     * Open an audio stream from the URL.
     */
    AudioInputStream handle(URL url) throws UnsupportedAudioFileException, IOException;

    /**
     * Open an audio stream from the URL at the given start offset; by default the offset is ignored.
     */
    default AudioInputStream handle(URL url, long startOffset) throws UnsupportedAudioFileException, IOException {
        // The offset is dropped here, so handlers that can start mid-stream must override this
        // overload.
        return handle(url);
    }

    default int getPriority() {
        return 0;
    }
}
