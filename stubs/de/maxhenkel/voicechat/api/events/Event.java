// Stand-in for Simple Voice Chat's Event, which can't be had here.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
