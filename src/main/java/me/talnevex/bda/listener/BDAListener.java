/*
 * Empty script type BDAListener, constructible from scripts, with no fields or methods.
 */
package me.talnevex.bda.listener;

import me.talnevex.api.annotation.BotifyConstructor;
import me.talnevex.api.annotation.BotifyType;

@BotifyType(name = "BDAListener")
public final class BDAListener {
    @BotifyConstructor
    public BDAListener() {}
}
