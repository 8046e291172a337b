// Stand-in for Minecraft's OpenAL Channel: no sound card here, so it holds no OpenAL source.
package com.mojang.blaze3d.audio;

public class Channel {
}
