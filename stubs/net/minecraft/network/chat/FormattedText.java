// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.FormattedText: text that can be wrapped; here just its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
