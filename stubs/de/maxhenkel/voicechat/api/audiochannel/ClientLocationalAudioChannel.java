// Stand-in for Simple Voice Chat's client locational audio channel, which can't be had here.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Position;

public interface ClientLocationalAudioChannel {

    void setLocation(Position position);

    void setDistance(float distance);

    void setCategory(String category);

    /** Plays one frame of 960 16-bit samples at 48 kHz. */
    void play(short[] frame);
}
