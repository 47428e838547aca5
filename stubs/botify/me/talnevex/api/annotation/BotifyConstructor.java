// Stand-in for the Botify runtime: marks what registerClass exposes.
package me.talnevex.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BotifyConstructor {}
