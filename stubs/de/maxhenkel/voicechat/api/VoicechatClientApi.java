// Stand-in for Simple Voice Chat's client API, which can't be had here.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.ClientLocationalAudioChannel;

import java.util.UUID;

public interface VoicechatClientApi extends VoicechatApi {
    ClientLocationalAudioChannel createLocationalAudioChannel(UUID id, Position position);
}
