// Stand-in for Simple Voice Chat's ClientVoicechatConnectionEvent, which can't be had here.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public interface ClientVoicechatConnectionEvent extends Event {

    boolean isConnected();

    VoicechatClientApi getVoicechat();
}
