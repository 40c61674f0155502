// Stand-in for Simple Voice Chat's Position, which can't be had here.
package de.maxhenkel.voicechat.api;

public interface Position {

    double getX();

    double getY();

    double getZ();
}
