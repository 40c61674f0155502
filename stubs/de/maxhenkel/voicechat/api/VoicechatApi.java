// Stand-in for Simple Voice Chat's API, which can't be had here.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
    Position createPosition(double x, double y, double z);
}
